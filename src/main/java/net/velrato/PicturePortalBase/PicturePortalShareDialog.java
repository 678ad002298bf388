/*
 * A dialog fragment that runs one of three background jobs while showing a progress bar: uploading
 * a portal, downloading one, or encoding one to video. The host creates it with an int "type"
 * argument, which only picks the title, and then calls one start method; that method stores the
 * AsyncTask in task and the callback in listener. Each task feeds 0–100 progress into the bar
 * found in onCreateView. When it finishes, it calls the matching listener method, clears task and
 * dismisses the dialog. Cancelling stops the task and dismisses without calling the listener,
 * because a cancelled AsyncTask skips onPostExecute.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;

public class PicturePortalShareDialog extends DialogFragment {
	/**
	 * Values for the "type" argument read in onCreateView; any value other than DOWNLOAD_DIALOG or
	 * UPLOAD_DIALOG gets the video title.
	 */
	public static final int UPLOAD_DIALOG = 0;
	public static final int DOWNLOAD_DIALOG = 1;
	public static final int CONVERT_TO_VIDEO = 2;

	/**
	 * The upload and download callbacks also fire on failure, with a null argument.
	 */
	public interface PicturePortalShareListener {
		public void onUploadSuccess(String http_link);
		public void onDownloadSuccess(String portal_id);
		public void onConvertVideoSuccess(String link);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	        Bundle savedInstanceState) {        
        View view = inflater.inflate(R.layout.share_dialog_layout, container);

		// getArguments() must hold a "type" int, so the fragment has to be given arguments before
		// it is shown.
		Bundle args = getArguments();
        if( args.getInt("type") == DOWNLOAD_DIALOG ) {
            getDialog().setTitle(getResources().getString(R.string.download_portal_text));
        } else if( args.getInt("type") == UPLOAD_DIALOG ) {
            getDialog().setTitle(getResources().getString(R.string.upload_portal_text));
        } else {
            getDialog().setTitle(getResources().getString(R.string.converting_to_video_text));
        }
        
        progress = (ProgressBar)view.findViewById(R.id.share_dialoag_progress);
        Button cancel_button = (Button)view.findViewById(R.id.share_cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clicked_view) {
				// cancel(true) interrupts the worker thread, and AsyncTask then skips
				// onPostExecute, so no listener callback follows a cancel.
				if( task != null ) {
					task.cancel(true);
		            task = null;
		        }
		        
		        dismiss();
			}
        });
        
        return view;
    }
	
	private ProgressBar progress;
	private PicturePortalShareListener listener = null;
	/**
	 * The running job, or null when idle; it is reset on finish or cancel so a later cancel does
	 * nothing.
	 */
	private AsyncTask<String, Float, String> task = null;
	
	private class UploadPortalTask extends AsyncTask<String, Float, String> {
		protected String doInBackground(String... files) {
			HttpResponse http_response = null;
			String result_str = null;
			// HTTP progress arrives on the worker thread, and publishProgress moves it to the main
			// thread for onProgressUpdate.
			HttpProgressWrapper.ProgressListener listener = new HttpProgressWrapper.ProgressListener() {
				public void progress(float percent) {
					publishProgress(percent);
				}
			};

			try {
                // Network and protocol errors are logged, and the task ends with a null result
                // instead of throwing.
                http_response = PicturePortalFile.postHttp(files[1], files[0], listener);
			} catch( ClientProtocolException e) {
				Log.d(PicturePortalShareDialog.class.getName(), "UploadProtalTask - doInBackground() " + e);
			} catch(IOException e) {
				Log.d(PicturePortalShareDialog.class.getName(), "UploadProtalTask - doInBackground() " + e);
			}

			if( http_response == null ) {
				return result_str;
			}

			Log.d(PicturePortalShareDialog.class.getName(), "UploadProtalTask - doInBackground() Response Code: " + http_response.getStatusLine().getStatusCode());
            // Only a 200 response has its body read; any other status leaves result_str null.
            if( http_response.getStatusLine().getStatusCode() == 200 ){
                try {
                    result_str = EntityUtils.toString(http_response.getEntity());
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

			return result_str;
	    }

	    protected void onProgressUpdate(Float... progress_values) {
	        // The float percent is rounded for the ProgressBar, so 37.6 shows as 38.
	        progress.setProgress(Math.round(progress_values[0]));
	    }

	    protected void onPostExecute(String response) {
			Log.d(PicturePortalShareDialog.class.getName(), "UploadProtalTask - onPostExecute() " + response);
			// Called with a null response when the request failed or the status was not 200.
			listener.onUploadSuccess(response);
	    	task = null;
			// The task can finish after the host has saved its state; plain dismiss() would throw
			// then, so the state-loss variant is used.
			dismissAllowingStateLoss();
	    }
	}
	
	private class DownloadPortalTask extends AsyncTask<String, Float, String> {
		protected String doInBackground(String... files) {
			String result_str = null;
			HttpProgressWrapper.ProgressListener listener = new HttpProgressWrapper.ProgressListener() {
				public void progress(float percent) {
					publishProgress(percent);
				}
			};

			try {
				// files[0] is the http_server string passed to startPortalDownload.
				result_str = PicturePortalFile.getHttp(files[0], listener);
			} catch (ClientProtocolException e) {
				Log.d(PicturePortalShareDialog.class.getName(), "DownloadProtalTask - doInBackground() " + e);
			} catch(IOException e) {
				Log.d(PicturePortalShareDialog.class.getName(), "DownloadProtalTask - doInBackground() " + e);
			}
			
			return result_str;
	    }

	    protected void onProgressUpdate(Float... progress_values) {
	        progress.setProgress(Math.round(progress_values[0]));
	    }

	    protected void onPostExecute(String response) {
			Log.d(PicturePortalShareDialog.class.getName(), "DownloadProtalTask - onPostExecute() " + response);
			listener.onDownloadSuccess(response);
	        task = null;
	        dismissAllowingStateLoss();
	    }
	}
	
	public void startPortalUpload(PicturePortalShareListener new_listener, String portal_id) {
    	task = new UploadPortalTask();
		// The listener is cast to Context to read the upload server from the app's private
		// preferences, so it must be a Context such as the host Activity. The default server is
		// used when none is stored.
		task.execute(portal_id, ((Context) new_listener).getSharedPreferences("net.velrato.PicturePortal", Context.MODE_PRIVATE).getString("upload_server", PicturePortalFile.DEFAULT_POST_SERVER));
    	// The listener is set after execute, which still works because onPostExecute runs on the
    	// main thread only after this call returns.
    	listener = new_listener;
	}
	
	public void startPortalDownload(PicturePortalShareListener new_listener, String http_server) {
		task = new DownloadPortalTask();
		task.execute(http_server);
		listener = new_listener;
	}
	
	public void startConvertToVideo(PicturePortalShareListener new_listener, String portal_id) {
		task = new ConvertToVideo();
		listener = new_listener;
		// The listener is set before execute because doInBackground reads it as the Context for
		// the encoder.
		task.execute(portal_id);
	}
	
    /**
     * Does the same as the cancel button in onCreateView.
     */
    public void onCancel(View view) {
        if( task != null ) {
            task.cancel(true);
            task = null;
        }
        
        dismiss();
    }
    

    private class ConvertToVideo extends AsyncTask<String, Float, String> {
		protected String doInBackground(String... files) {
            VidEncoder vid_encoder = new VidEncoder();
            String video_path = null;

			try {
				video_path = vid_encoder.prepare((Context) listener, files[0]);

				// Encodes a fixed 30 frames, draining encoder output before each render. Progress
				// is 100*(frame+1)/30: frame 0 gives 3.33 and frame 29 gives 100.
				for(int frame = 0; frame < 30; frame++ ) {
					vid_encoder.drain(false);
					vid_encoder.renderFrame(frame);
					publishProgress(100.0f * (frame + 1) / 30);
				}
				
				Log.d( PicturePortalShareDialog.class.getName(), "drain final frame" );
				// true here is the end-of-stream drain that flushes the last encoded output.
				vid_encoder.drain(true);
				Log.d( PicturePortalShareDialog.class.getName(), "done" );				
			} finally {
				Log.d( PicturePortalShareDialog.class.getName(), "releasing" );
				vid_encoder.release();
				Log.d( PicturePortalShareDialog.class.getName(), "release done" );
			}		
			// Reaches here only without an exception, so success always reports the video's path.
			return video_path;
	    }

	    protected void onProgressUpdate(Float... progress_values) {
	        progress.setProgress(Math.round(progress_values[0]));
	    }

	    protected void onPostExecute(String response) {
			listener.onConvertVideoSuccess(response);
	    	task = null;
			dismissAllowingStateLoss();
	    }
	}
}
