/*
 * Stores the user's tier and a wall-time stamp in a single encrypted shared preference. The
 * constructor decrypts and parses the stored value, or writes the defaults (UNKNOWN, 0) when none
 * is stored or decryption returns null. Each setter saves at once. The plain text has the form
 * "status:premium;wall_time:0;".
 */
package net.velrato.PicturePortalFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.StringTokenizer;

public class PicturePortalStatus {
	private static final String TAG = "PicturePortalStatus";
	private static final String STATUS_PREF = "picture_portal_stats";
	private static final String KEYWORD_STATUS = "status";
	private static final String KEYWORD_FREE = "free";
	private static final String KEYWORD_PREMIUM = "premium";
	private static final String KEYWORD_UNKNOWN = "unknown";
	private static final String KEYWORD_WALL_TIME = "wall_time";
	
	private static final String seed = "DJZ12dhoae56bsep";
	
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_FREE = 1;
	public static final int STATUS_PREMIUM = 2;

	/**
	 * 86400 × 2 = 172800 seconds.
	 */
	private static final long SECONDS_IN_48_HOURS = 86400 * 2;
	
	int status = STATUS_UNKNOWN;
	Long wall_time = 0L;

	Context context = null;
	
	public PicturePortalStatus(Context ctx) {
		context = ctx.getApplicationContext();

		SharedPreferences prefs = context.getSharedPreferences("net.velrato.PicturePortal", Context.MODE_PRIVATE);
		String status_text = prefs.getString(STATUS_PREF, "");

		if (!status_text.isEmpty()) {
			Log.d(TAG, "status text:"+status_text);
			try {
				String decrypted = AESHelper.decrypt(seed, status_text);
				
				if (decrypted != null) {
					parseString(decrypted);
				}
				else {
					save();
				}
				
			} catch (Exception e) {
				// Catches any failure from decrypt or parsing, such as a non-numeric wall_time.
				// Fields already set before the failure keep those values and nothing is written
				// back.
				e.printStackTrace();
			}
		}
		else {
			save();
		}
	}
	
	private void save() {
		try {
			String encrypted = AESHelper.encrypt(seed, getString());
			SharedPreferences prefs = context.getSharedPreferences("net.velrato.PicturePortal", Context.MODE_PRIVATE);
			prefs.edit().putString(STATUS_PREF, encrypted).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Once the context is null, save throws inside its own try and the exception is caught, so a
	 * setter called after dispose changes only the in-memory field.
	 */
	public void dispose() {
		context = null;
	}
	
	public void setStatus(int new_status) {
		status = new_status;
		save();
	}
	
	public void setWallTimeNow() {
		wall_time = System.currentTimeMillis() / 1000L;
		save();
	}

	public int getStatus() {
		return status;
	}
	
	public boolean isWallTimeOver() {
		long now_secs = System.currentTimeMillis() / 1000L;
		// Measured in seconds; with the default wall_time of 0 this returns true.
		return (now_secs - wall_time) > SECONDS_IN_48_HOURS;
	}
	
	private String getString() {
		String status_str = KEYWORD_STATUS+":";
		switch (status) {
		case STATUS_FREE: status_str += KEYWORD_FREE; break;
		case STATUS_PREMIUM: status_str += KEYWORD_PREMIUM; break;
		default: status_str += KEYWORD_UNKNOWN; break;
		}
		// Example: STATUS_FREE with wall_time 1500 produces "status:free;wall_time:1500;"; any
		// other status value is written as "unknown".
		return status_str + ";" + KEYWORD_WALL_TIME + ":" + wall_time.toString()+";";
	}
	
	private void parseString(String s) {
		// Splits on both ':' and ';', so the tokens alternate keyword, value. The loop stops when
		// fewer than two tokens remain, dropping an unpaired last token, and unknown keywords are
		// skipped.
		StringTokenizer tokens = new StringTokenizer(s, ":;");
		while (tokens.countTokens() > 1) {
			String keyword = tokens.nextToken();
			String data = tokens.nextToken();
			
			if (keyword != null && data != null) {
				if (keyword.compareTo(KEYWORD_STATUS) == 0) {
					if (data.compareTo(KEYWORD_FREE) == 0) {
						status = STATUS_FREE;
					}
					else if (data.compareTo(KEYWORD_PREMIUM) == 0) {
						status = STATUS_PREMIUM;
					}
					else status = STATUS_UNKNOWN;
				}
				else if (keyword.compareTo(KEYWORD_WALL_TIME) == 0) {
					wall_time = Long.parseLong(data, 10);
				}
			}
		}
	}
}
