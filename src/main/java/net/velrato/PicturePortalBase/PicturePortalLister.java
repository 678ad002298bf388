/*
 * Runs the portal list screen: a list fragment reports selections through onListSelect, which
 * stores the chosen portal id and shows it in the preview surface, while toolbar handlers start
 * the add, edit, share, convert-to-video, delete and set-wallpaper flows for that id. Add and
 * download results, dialog callbacks and onResume all end by reloading the list, either
 * reselecting a portal that still exists on disk or passing null. A step-by-step help hint is kept
 * as an int in shared preferences, advanced by each toolbar action in a fixed order and redrawn by
 * setHelpVisibility. Portal ids are file names without the ".pp" suffix, which is added wherever
 * files are touched.
 */
package net.velrato.PicturePortalBase;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PicturePortalLister extends AppCompatActivity
						 implements PortalListFragment.PortalListListener,
						 			PicturePortalShareDialog.PicturePortalShareListener,
						 			DeleteDialog.DeleteDialogListener{

	/**
	 * Name of the private preferences file holding both the help step under LISTER_HELP_ID and the
	 * portal chosen for the wallpaper under "wallpaper_portal".
	 */
	public static final String SHARED_PREFS_NAME = "net.velrato.PicturePortal";
	public static final String LISTER_HELP_ID = "lister_help_id";

	/**
	 * Help steps advance NOT_SET, NEW, EDIT, SHARE, WALLPAPER, then NONE; each step moves forward
	 * only when the matching toolbar action runs while that step is current.
	 */
	public static final int LISTER_HELP_ID_NOT_SET = -2;
	public static final int LISTER_HELP_ID_NONE = -1;
	public static final int LISTER_HELP_ID_NEW = 0;
	public static final int LISTER_HELP_ID_EDIT = 1;
	public static final int LISTER_HELP_ID_SHARE = 2;
	public static final int LISTER_HELP_ID_WALLPAPER = 3;

	public static final boolean CHECK_FOR_LICENSE = false;

	/**
	 * Request code passed to startActivityForResult in onNewPortal and matched again in
	 * onActivityResult.
	 */
	public static final int ADD_IMAGE = 3;

	/**
	 * Id of the portal currently shown in the preview, without the ".pp" suffix; null means
	 * nothing is selected, and every toolbar action checks it first.
	 */
	protected String selected_portal_id = null;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.portal_lister_layout );

		FragmentManager fm = getSupportFragmentManager();

		setTitle( "" );

		PortalListFragment portal_list = ( PortalListFragment ) fm.findFragmentById( R.id.portal_list );
		portal_list.setListener( this );

		Intent intent = getIntent();
		// A VIEW intent carries a shared portal link; the data string plus ".pp" becomes the file
		// to download, and the outcome comes back through onDownloadSuccess.
		if ( Intent.ACTION_VIEW.equals( intent.getAction() ) ) {
			Log.d( PicturePortalLister.class.getName(), "PicturePortalLister - onCreate(): This is a VIEW action" );

			// Display the share portal dialog if we got here from a URL intent...
			String data = intent.getDataString() + ".pp";
			Log.d( PicturePortalLister.class.getName(), "PicturePortalLister - onCreate(): Data= " + data );

			PicturePortalShareDialog share_portal_dialog = new PicturePortalShareDialog();

			// Dialog type 1: download
			Bundle args = new Bundle();
			args.putInt( "type", PicturePortalShareDialog.DOWNLOAD_DIALOG );
			share_portal_dialog.setArguments( args );
			share_portal_dialog.show( fm, "share_portal_dialog" );

			share_portal_dialog.startPortalDownload( this, data );
		}

		// Display a play button that starts the preview activity...
		LinearLayout play_circle_layout = ( LinearLayout ) findViewById( R.id.play_circle_layout );
		// The whole play layout is clickable, but nothing happens until a portal has been
		// selected.
		play_circle_layout.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View view ) {
				// Play the portal in full screen...
				if ( selected_portal_id != null ) {
					Intent intent = new Intent( PicturePortalLister.this, PicturePortalPreview.class );
					intent.putExtra( "portal_id", selected_portal_id );
					// DEFAULT_IMAGE_QUALITY is passed to the full-screen preview. The PREVIEW_IMAGE_QUALITY
					// given to the in-list preview is a separate setting.
					intent.putExtra( "image_quality", PicturePortalImage.DEFAULT_IMAGE_QUALITY );
					startActivity( intent );
				}
			}
		} );
	}

	@Override
	public void onListSelect( String portal_id ) {
		Log.d( PicturePortalLister.class.getName(), "PicturePortalLister - onListSelect(" + portal_id + ")" );
		if ( portal_id == null ) {
			selected_portal_id = portal_id;

			PreviewSurfaceView preview_surface_view = ( PreviewSurfaceView ) findViewById( R.id.portal_preview );
			preview_surface_view.setPortal( portal_id, PicturePortalImage.PREVIEW_IMAGE_QUALITY, false );
		} else if ( selected_portal_id == null || selected_portal_id.compareTo( portal_id ) != 0 ) {
			selected_portal_id = portal_id;

			PreviewSurfaceView preview_surface_view = ( PreviewSurfaceView ) findViewById( R.id.portal_preview );
			preview_surface_view.setPortal( portal_id, PicturePortalImage.PREVIEW_IMAGE_QUALITY, false );

			setPlayVisibility( true );
		}
	}

	@Override
	public void onActivityResult( int request_code, int result_code, Intent data ) {
		if ( request_code == ADD_IMAGE ) {
			// RESULT_ADD_ERROR means the add activity failed...
			if ( result_code == PicturePortalAddActivity.RESULT_ADD_ERROR )
				Toast.makeText( getApplicationContext(), getApplicationContext().getString( R.string.add_image_error ), Toast.LENGTH_LONG ).show();

			else if ( result_code == RESULT_OK ) {
				Log.d( PicturePortalLister.class.getName(), "PicturePortalLister - Return from intent success!!" );

				// Check if we got a portal file ID back...
				String new_portal_id = null;
				// The add activity returns the new file's id under "portal_filename"; if that file
				// is found on disk the list reloads with it selected, otherwise the list reloads
				// with no selection.
				Bundle extras = data.getExtras();
				if ( extras != null ) {
					new_portal_id = extras.getString( "portal_filename" );
					Log.d( PicturePortalLister.class.getName(), "PicturePortalLister - new_protal_id= " + new_portal_id );
				}
				if ( ( new_portal_id != null ) && hasPortalID( new_portal_id ) ) {
					PortalListFragment portal_list = ( PortalListFragment ) getSupportFragmentManager().findFragmentById( R.id.portal_list );
					portal_list.reload( new_portal_id );
				} else {
					// Re-load the portal list to reflect the new portal...
					PortalListFragment portal_list = ( PortalListFragment ) getSupportFragmentManager().findFragmentById( R.id.portal_list );
					portal_list.reload( null );
				}
			}
		}
	}

	@Override
	public void onPause() {
		// The preview surface is paused before the superclass so its drawing stops while the
		// activity is still in a known state.
		PreviewSurfaceView preview_surface_view = ( PreviewSurfaceView ) findViewById( R.id.portal_preview );
		preview_surface_view.onPause();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// On return from the edit or other activities the selected portal may have been renamed or
		// deleted, so existence is checked before reloading it into the preview.
		if ( selected_portal_id != null ) {
			if ( hasPortalID( selected_portal_id ) ) {
				PreviewSurfaceView preview_surface_view = ( PreviewSurfaceView ) findViewById( R.id.portal_preview );
				preview_surface_view.setPortal( selected_portal_id, PicturePortalImage.PREVIEW_IMAGE_QUALITY, false );

				// Tell the wallpaper service to re-load if we are currently using the previewed portal...
				SharedPreferences prefs = getSharedPreferences( PicturePortalLister.SHARED_PREFS_NAME, MODE_PRIVATE );

				String prefs_id = prefs.getString( "wallpaper_portal", "" );
				// Writing a blank value and then the id again makes the key actually change, so a
				// preference change listener fires even though the final value matches the stored
				// one.
				if ( prefs_id.compareTo( selected_portal_id ) == 0 ) {
					prefs.edit().putString( "wallpaper_portal", "" ).apply();
					prefs.edit().putString( "wallpaper_portal", selected_portal_id ).apply();
				}

				// Re-load the portal list to reflect the new portal name...
				PortalListFragment portal_list = ( PortalListFragment ) getSupportFragmentManager().findFragmentById( R.id.portal_list );
				portal_list.reload( selected_portal_id );
			} else {
				// Re-load the portal list to reflect the removed portal...
				PortalListFragment portal_list = ( PortalListFragment ) getSupportFragmentManager().findFragmentById( R.id.portal_list );
				// The selected file no longer exists, so the list reloads with no selection.
				portal_list.reload( null );
			}
		}

		PreviewSurfaceView preview_surface_view = ( PreviewSurfaceView ) findViewById( R.id.portal_preview );
		preview_surface_view.onResume();

		setHelpVisibility();
	}

	@Override
	public void onWindowFocusChanged( boolean has_focus ) {
		super.onWindowFocusChanged( has_focus );

		// Help hints are placed from button positions and widths, which are only valid after
		// layout, so they are recomputed once the window gains focus.
		setHelpVisibility();
	}

	public void onNewPortal( View v ) {
		// Nothing happens without external storage, where portal files live.
		if ( PicturePortalFile.hasExternalStorage() ) {
			Intent intent = new Intent( this, PicturePortalAddActivity.class );
			startActivityForResult( intent, ADD_IMAGE );

			SharedPreferences prefs = getSharedPreferences( PicturePortalLister.SHARED_PREFS_NAME, MODE_PRIVATE );

			// Update the help text...
			int help_id = prefs.getInt( LISTER_HELP_ID, LISTER_HELP_ID_NONE );
			// Starting an add moves the hint from NEW to EDIT; any other step is left unchanged.
			if ( help_id == LISTER_HELP_ID_NEW ) {
				prefs.edit().putInt( LISTER_HELP_ID, LISTER_HELP_ID_EDIT ).apply();
			}
		}
	}

	public void onDeletePortal( View v ) {
		if ( selected_portal_id == null ) {
			Toast toast = Toast.makeText( this, R.string.select_portal_text, Toast.LENGTH_LONG );
			toast.show();
		} else {
			// See if the user really wants to do this...
			FragmentManager fm = getSupportFragmentManager();
			DeleteDialog delete_dialog = new DeleteDialog();
			delete_dialog.show( fm, "delete_portal_dialog" );
			// The listener is attached after show(); the confirmation comes back as
			// onDeleteDialog, which deletes the current selection.
			delete_dialog.setDeleteListener( this );
		}
	}

	public void onSetWallpaper( View v ) {
		setWallpaper();
	}

	protected void setWallpaper() {
		if ( selected_portal_id == null ) {
			Toast toast = Toast.makeText( this, R.string.select_portal_text, Toast.LENGTH_LONG );
			toast.show();
		} else {
			// Record the portal ID in the shared prefs...
			SharedPreferences prefs = getSharedPreferences( PicturePortalLister.SHARED_PREFS_NAME, MODE_PRIVATE );
			// The id is saved before checking the active wallpaper, so whichever way the branch
			// goes, the wallpaper setting holds the current selection.
			prefs.edit().putString( "wallpaper_portal", selected_portal_id ).apply();

			WallpaperManager wallpaper_manager = WallpaperManager.getInstance( getApplicationContext() );

			// If the Picture Portal wallpaper is already set, then just report that it's been set...
			WallpaperInfo info = wallpaper_manager.getWallpaperInfo();

			// The live wallpaper counts as set only when the active wallpaper's service name
			// equals this app's wallpaper class name; otherwise the system live wallpaper chooser
			// is opened for the user to pick it.
			if ( ( info != null ) && ( info.getServiceName().contentEquals( PicturePortalWallpaper.class.getName() ) ) ) {
				Toast toast = Toast.makeText( this, R.string.wallpaper_set, Toast.LENGTH_LONG );
				toast.show();
			} else {
				Toast toast = Toast.makeText( this, R.string.select_wallpaper, Toast.LENGTH_LONG );
				toast.show();
				Intent intent = new Intent( );
				intent.setAction( WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER );
				startActivity( intent );
			}

			// Update the help text...
			int help_id = prefs.getInt( LISTER_HELP_ID, LISTER_HELP_ID_NONE );
			// Final hint step; clearing it to NONE and redrawing at once removes the last visible
			// hint.
			if ( help_id == LISTER_HELP_ID_WALLPAPER ) {
				prefs.edit().putInt( LISTER_HELP_ID, LISTER_HELP_ID_NONE ).apply();
				setHelpVisibility();
			}
		}
	}

	public void onSharePortal( View v ) {
		if ( selected_portal_id == null ) {
			Toast toast = Toast.makeText( this, R.string.select_portal_text, Toast.LENGTH_LONG );
			toast.show();
		} else {
			Log.d( PicturePortalLister.class.getName(), "PicturePortalLister - onSharePortal(" + selected_portal_id + ")" );

			FragmentManager fm = getSupportFragmentManager();

			PicturePortalShareDialog share_portal_dialog = new PicturePortalShareDialog();

			// Dialog type 0: upload
			Bundle args = new Bundle();
			args.putInt( "type", PicturePortalShareDialog.UPLOAD_DIALOG );
			share_portal_dialog.setArguments( args );
			share_portal_dialog.show( fm, "share_portal_dialog" );

			// The dialog is shown before the upload starts; the result arrives in onUploadSuccess
			// with a share key or null.
			share_portal_dialog.startPortalUpload( this, selected_portal_id );

			SharedPreferences prefs = getSharedPreferences( PicturePortalLister.SHARED_PREFS_NAME, MODE_PRIVATE );

			// Update the help text...
			int help_id = prefs.getInt( LISTER_HELP_ID, LISTER_HELP_ID_NONE );
			// Sharing moves the hint from SHARE to WALLPAPER.
			if ( help_id == LISTER_HELP_ID_SHARE ) {
				prefs.edit().putInt( LISTER_HELP_ID, LISTER_HELP_ID_WALLPAPER ).apply();
			}
		}
	}

	public void onEditPortal( View v ) {
		if ( selected_portal_id != null ) {
			Intent intent = new Intent( this, PicturePortalLiveEdit.class );

			intent.putExtra( "portal_id", selected_portal_id );
			startActivity( intent );

			SharedPreferences prefs = getSharedPreferences( PicturePortalLister.SHARED_PREFS_NAME, MODE_PRIVATE );

			// Update the help text...
			int help_id = prefs.getInt( LISTER_HELP_ID, LISTER_HELP_ID_NONE );
			// Opening the editor moves the hint from EDIT to SHARE.
			if ( help_id == LISTER_HELP_ID_EDIT ) {
				prefs.edit().putInt( LISTER_HELP_ID, LISTER_HELP_ID_SHARE ).apply();
			}
		} else {
			Toast toast = Toast.makeText( this, R.string.select_portal_text, Toast.LENGTH_LONG );
			toast.show();
		}
	}

	public void onConvertToVideo( View v ) {
		if ( selected_portal_id == null ) {
			Toast toast = Toast.makeText( this, R.string.select_portal_text, Toast.LENGTH_LONG );
			toast.show();
		} else {
			Log.d( PicturePortalLister.class.getName(), "PicturePortalLister - onConvertToVideo" );

			FragmentManager fm = getSupportFragmentManager();

			PicturePortalShareDialog share_portal_dialog = new PicturePortalShareDialog();

			// Dialog type 2: convert to video
			Bundle args = new Bundle();
			args.putInt( "type", PicturePortalShareDialog.CONVERT_TO_VIDEO );
			share_portal_dialog.setArguments( args );
			share_portal_dialog.show( fm, "share_portal_dialog" );

			// Same dialog class as upload and download, chosen by the "type" argument; a finished
			// video is reported through onConvertVideoSuccess.
			share_portal_dialog.startConvertToVideo( this, selected_portal_id );
		}
	}

	@Override
	public void onUploadSuccess( String share_key ) {
		// A non-null key means the upload worked, and a share link built from it is offered
		// through the system chooser; null means it failed and an alert is shown instead.
		if ( share_key != null ) {
			String shareBody = "Check out my Picture Portal: share.example/Portals/" + share_key;
			Intent sharingIntent = new Intent( Intent.ACTION_SEND );
			sharingIntent.setType( "text/plain" );
			sharingIntent.putExtra( Intent.EXTRA_SUBJECT, "Picture Portal Share" );
			sharingIntent.putExtra( Intent.EXTRA_TEXT, shareBody );

			startActivity( Intent.createChooser( sharingIntent, getResources().getString( R.string.share_using_text) ) );
		} else {
			AlertDialog.Builder alert_builder;

			// On Lollipop and later the alert uses the Material dialog theme; older versions get
			// the default builder theme.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
				alert_builder = new AlertDialog.Builder( this, android.R.style.Theme_Material_Dialog_Alert );
			else
				alert_builder = new AlertDialog.Builder( this );

			alert_builder.setTitle( R.string.upload_portal_text )
						 .setMessage( R.string.upload_portal_fail )
						 .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int which ) {
								// dismiss the dialog
							}
						 } )
						 .setIcon( android.R.drawable.ic_dialog_alert )
						 .show();
		}
	}

	@Override
	public void onDownloadSuccess( String filename ) {
		// Same rule as after an add: select the downloaded file if it is present, otherwise reload
		// with no selection.
		if ( ( filename != null ) && hasPortalID( filename ) ) {
			// Re-load the portal list to reflect the new portal...
			PortalListFragment portal_list = ( PortalListFragment ) getSupportFragmentManager().findFragmentById( R.id.portal_list );
			portal_list.reload( filename );
		} else {
			// Re-load the portal list to reflect the new portal...
			PortalListFragment portal_list = ( PortalListFragment ) getSupportFragmentManager().findFragmentById( R.id.portal_list );
			portal_list.reload( null );
		}
	}

	@Override
	public void onConvertVideoSuccess( String filename ) {
		Toast.makeText( this, getString( R.string.video_saved_text, filename ), Toast.LENGTH_LONG ).show();
	}

	/**
	 * The file name is the selected id plus ".pp"; after deletion the list reloads with no
	 * selection.
	 */
	@Override
	public void onDeleteDialog() {
		// Delete the file...
		PicturePortalFile.deleteFile( selected_portal_id + ".pp" );

		// Re-load the portal list...
		PortalListFragment portal_list = ( PortalListFragment ) getSupportFragmentManager().findFragmentById( R.id.portal_list );
		portal_list.reload( null );
	}

	/**
	 * True when a portal file named id plus ".pp" exists, found by a linear exact-match scan; for
	 * example "beach" matches only a file_name of "beach.pp".
	 */
	private boolean hasPortalID( String id ) {
		ArrayList<PicturePortalFile.PortalFileID> filenames = PicturePortalFile.getPortalFileIDs();

		id += ".pp";

		for ( int i = 0; i < filenames.size(); i++ ) {
			if ( filenames.get( i ).file_name.compareTo( id ) == 0 )
				return true;
		}

		return false;
	}

	private void startFadeAnimation() {
		// Shows the play circle and fades it out, hiding it with GONE when the animation ends so
		// it no longer takes up layout space.
		Animation animation_fade_out = AnimationUtils.loadAnimation( this, R.anim.fadeout );

		final ImageView play_circle = ( ImageView ) findViewById( R.id.play_circle );
		play_circle.setVisibility( View.VISIBLE );
		play_circle.startAnimation( animation_fade_out );
		animation_fade_out.setAnimationListener( new Animation.AnimationListener(){
			@Override
			public void onAnimationStart( Animation animation ) {
			}

			@Override
			public void onAnimationRepeat( Animation animation ) {
			}

			@Override
			public void onAnimationEnd( Animation animation ){
				play_circle.setVisibility( View.GONE );
			}
		} );
	}

	/**
	 * Reads the stored step, hides all four hints, then shows and positions only the one for that
	 * step; NONE shows nothing.
	 */
	protected void setHelpVisibility() {
		SharedPreferences prefs = getSharedPreferences( PicturePortalLister.SHARED_PREFS_NAME, MODE_PRIVATE );

		// The default NOT_SET marks a first run. The step is stored as NEW, but the local value
		// stays NOT_SET, so no hint shows until the next call, such as the following focus change.
		int help_id = prefs.getInt( LISTER_HELP_ID, LISTER_HELP_ID_NOT_SET );
		if ( help_id == LISTER_HELP_ID_NOT_SET ) {
			prefs.edit().putInt( LISTER_HELP_ID, LISTER_HELP_ID_NEW ).apply();
		}

		findViewById( R.id.new_portal_help ).setVisibility( View.INVISIBLE );
		findViewById( R.id.edit_portal_help ).setVisibility( View.INVISIBLE );
		findViewById( R.id.share_portal_help ).setVisibility( View.INVISIBLE );
		findViewById( R.id.set_wallpaper_help ).setVisibility( View.INVISIBLE );

		// The four checks are separate ifs, but help_id holds one value, so at most one hint is
		// shown.
		if ( help_id == LISTER_HELP_ID_NEW ) {
			findViewById( R.id.new_portal_help ).setVisibility( View.VISIBLE );
		} if ( help_id == LISTER_HELP_ID_EDIT ) {
			findViewById( R.id.edit_portal_help ).setVisibility( View.VISIBLE );

			int[] location = new int[2];
			ImageButton edit_portal_button = ( ImageButton ) findViewById( R.id.edit_portal_button );
			TextView edit_portal_help = ( TextView ) findViewById( R.id.edit_portal_help );
			edit_portal_button.getLocationOnScreen( location );
			FrameLayout.LayoutParams edit_params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
			// Centers the hint under its button: with the button at x=300 and 100 wide and the
			// hint 200 wide, the left margin is 300 - 100 + 50 = 250. Before layout the widths are
			// 0, so only the button's x is used.
			int offset = location[0] - edit_portal_help.getWidth() / 2 + edit_portal_button.getWidth() / 2;
			edit_params.setMargins( offset, 0, 0, 0 );
			edit_portal_help.setLayoutParams( edit_params );
		} if ( help_id == LISTER_HELP_ID_SHARE ) {
			findViewById( R.id.share_portal_help ).setVisibility( View.VISIBLE );

			int[] location = new int[2];
			ImageButton share_portal_button = ( ImageButton ) findViewById( R.id.share_portal_button );
			TextView share_portal_help = ( TextView ) findViewById( R.id.share_portal_help );
			share_portal_button.getLocationOnScreen( location );
			FrameLayout.LayoutParams share_params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
			// Same centering as the edit hint, using the share button.
			int offset = location[0] - share_portal_help.getWidth() / 2 + share_portal_button.getWidth() / 2;
			share_params.setMargins( offset, 0, 0, 0 );
			share_portal_help.setLayoutParams( share_params );
		} if ( help_id == LISTER_HELP_ID_WALLPAPER ) {
			findViewById( R.id.set_wallpaper_help ).setVisibility( View.VISIBLE );

			int[] location = new int[2];
			ImageButton set_wallpaper_button = ( ImageButton ) findViewById( R.id.set_wallpaper_button );
			TextView set_wallpaper_help = ( TextView ) findViewById( R.id.set_wallpaper_help );
			set_wallpaper_button.getLocationOnScreen( location );
			FrameLayout.LayoutParams wallpaper_params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
			// Same centering again, using the wallpaper button.
			int offset = location[0] - set_wallpaper_help.getWidth() / 2 + set_wallpaper_button.getWidth() / 2;
			wallpaper_params.setMargins( offset, 0, 0, 0 );
			set_wallpaper_help.setLayoutParams( wallpaper_params );
		}
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden play circle takes no space in the preview layout.
	 */
	private void setPlayVisibility( boolean visible ) {
		// Set the preview play circle icon to visible...
		ImageView play_circle = ( ImageView ) findViewById( R.id.play_circle );
		if ( visible )
			play_circle.setVisibility( View.VISIBLE );
		else
			play_circle.setVisibility( View.GONE );
	}
}
