package net.velrato.PicturePortalFree;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import net.velrato.PicturePortalBase.PicturePortalFile;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Portal files for the tests, in the run's external storage. */
public class TestPortals {
	public static File dir() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), PicturePortalFile.DIRECTORY);
		dir.mkdirs();
		return dir;
	}

	public static Bitmap picture(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/** Writes id.pp named name with the given number of pictures, and returns its file. */
	public static File create(String id, String name, int pictures) {
		dir();
		PicturePortalFile.createFile(id + ".pp", name, picture(64, 48, Color.RED));
		for (int i = 1; i < pictures; i++) {
			PicturePortalFile.appendFile(id + ".pp", picture(64, 48, i % 2 == 0 ? Color.BLUE : Color.GREEN));
		}
		return new File(dir(), id + ".pp");
	}
}
