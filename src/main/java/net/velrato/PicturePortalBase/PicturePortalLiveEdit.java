/*
 * Drives the live editing screen for one portal file. A preview surface owns an EditStepper, and
 * this activity forwards everything to that stepper: touch gestures from the LiveEditView, picks
 * from the lower frame or colour fragment, and the options and delete dialogs. The stepper is
 * fetched from the preview in onCreate, in onResume and after every reload. It is set to null in
 * onPause after savePortalChanges writes every portal back to the ".pp" file, so most handlers
 * check it for null. A first-run help tour is kept as one integer in shared preferences; each
 * matching user action advances it one step, and setHelpVisibility then shows the hint for the new
 * step.
 */
package net.velrato.PicturePortalBase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Acts as the listener for the edit view, both lower fragments and both dialogs, so every edit
 * reaches the stepper through this one object.
 */
public class PicturePortalLiveEdit extends AppCompatActivity implements LiveEditView.MotionListener, EditFrameFragment.EditFrameListener, EditColorFragment.EditColorListener, EditSettingsFragment.EditSettingsListener, DeleteDialog.DeleteDialogListener, OptionsDialog.OptionsDialogListener {
    /**
     * Request code passed to startActivityForResult by onAddPortal and matched again in
     * onActivityResult.
     */
    static public int ADD_IMAGE = 1;
    /**
     * These values are stored in bottom_mode to record which fragment fills lower_fragment, so the
     * arrow handlers know which fragment type to cast the found fragment to.
     */
    static public int BOTTOM_MODE_FRAME = 0;
    static public int BOTTOM_MODE_COLOR = 1;
    /**
     * Preference key holding the help tour step. The tour runs DRAG, DRAG_WAIT, SCALE, SCALE_WAIT,
     * ROTATE, ROTATE_WAIT, NEXT, PREV, FRAME, COLOR, ADD and ends at NONE. Each handler moves on
     * only when the stored value equals its own step, so out-of-order taps leave it unchanged.
     */
    public static final String LIVE_EDIT_HELP_ID = "live_edit_help_id";
    /**
     * Used as a default only by setHelpVisibility, to detect a first run. Every other reader
     * defaults to NONE, so those readers never advance a tour that has not started.
     */
    public static final int LIVE_EDIT_HELP_ID_NOT_SET = -2;
    public static final int LIVE_EDIT_HELP_ID_NONE = -1;
    public static final int LIVE_EDIT_HELP_ID_PREV = 0;
    public static final int LIVE_EDIT_HELP_ID_ADD = 1;
    public static final int LIVE_EDIT_HELP_ID_FRAME = 2;
    public static final int LIVE_EDIT_HELP_ID_COLOR = 3;
    public static final int LIVE_EDIT_HELP_ID_NEXT = 4;
    public static final int LIVE_EDIT_HELP_ID_DRAG = 5;
    /**
     * No hint is shown for the WAIT steps because setHelpVisibility has no branch for them; they
     * mark a gesture in progress, and the matching End callback moves on to the next gesture.
     */
    public static final int LIVE_EDIT_HELP_ID_DRAG_WAIT = 6;
    public static final int LIVE_EDIT_HELP_ID_SCALE = 7;
    public static final int LIVE_EDIT_HELP_ID_SCALE_WAIT = 8;
    public static final int LIVE_EDIT_HELP_ID_ROTATE = 9;
    public static final int LIVE_EDIT_HELP_ID_ROTATE_WAIT = 10;

    /**
     * Owned by the preview surface. It is null between onPause and onResume and after the last
     * image is deleted.
     */
    protected EditStepper stepper;
    /**
     * Base name of the portal file; ".pp" is appended whenever the file itself is saved or
     * deleted.
     */
    protected String portal_id;

    /**
     * Starts as FRAME because onCreate always installs an EditFrameFragment.
     */
    protected int bottom_mode = BOTTOM_MODE_FRAME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_edit_layout);

        final FragmentManager fm = getSupportFragmentManager();

        setTitle("");

        // The portal id comes from the launching intent, and everything below depends on it.
        portal_id = getIntent().getStringExtra("portal_id");

        ((PreviewSurfaceView)findViewById(R.id.portal_preview)).setPortal(portal_id, PicturePortalImage.PREVIEW_IMAGE_QUALITY, true);

        // The stepper is read only after setPortal, the same order used in onActivityResult and
        // onDeleteDialog.
        stepper = (EditStepper)((PreviewSurfaceView) findViewById(R.id.portal_preview)).getStepper();


        ((LiveEditView) findViewById(R.id.live_edit_view)).setListener(this);

        EditFrameFragment eff = new EditFrameFragment();
        Bundle args = new Bundle();
        // The frame fragment starts with index 0's mask and frame id, under the same "mask" and
        // "frame_id" keys that onEditFrame uses.
        args.putInt("mask", (int)stepper.getMask(0));
        args.putInt("frame_id", stepper.getFrameID(0));
        eff.setArguments(args);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.lower_fragment, eff);
        transaction.commit();

        // The listener is set on the fragment object directly after commit, rather than carried in
        // the arguments bundle.
        eff.setListener(this);


        ActionBar action_bar = getSupportActionBar();

        if(action_bar != null) {
            // If the stepper is null, the title stays as the empty string set above.
            if(stepper != null)
                action_bar.setTitle(stepper.getPortalName());

            action_bar.setHomeButtonEnabled(true);
            action_bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.live_edit_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();

        // The options dialog opens with the stepper's current speed, mode and name, and it reports
        // back through onOptionsDialog.
        if(i == R.id.edit_settings) {
            final FragmentManager fm = getSupportFragmentManager();

            OptionsDialog options_dialog = new OptionsDialog();
            Bundle args = new Bundle();
            args.putLong("speed", stepper.getOptionSpeed());
            args.putLong("mode", stepper.getOptionMode());
            args.putString("name", stepper.getPortalName());
            options_dialog.setArguments(args);

            options_dialog.show(fm, "edit_options_dialog");

            options_dialog.setListener(this);
        } else if(i == R.id.play) {
            // Play opens the full preview for the same portal id. This activity's onPause runs as
            // it goes to the background, and that call saves the edits to the file.
            Intent new_intent = new Intent(PicturePortalLiveEdit.this, PicturePortalPreview.class);
            new_intent.putExtra("portal_id", portal_id);
            new_intent.putExtra("image_quality", PicturePortalImage.DEFAULT_IMAGE_QUALITY);
            startActivity(new_intent);
        } else {
            // Any other item, including the home-as-up button enabled in onCreate, behaves like
            // Back.
            onBackPressed();
        }
        // Every item is reported as handled.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((PreviewSurfaceView)findViewById(R.id.portal_preview)).onPause();

        // Saving happens after the preview pauses and before the stepper reference is dropped.
        // Clearing the reference turns the gesture and dialog handlers into no-ops until onResume
        // fetches it again.
        savePortalChanges();
        stepper = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((PreviewSurfaceView)findViewById(R.id.portal_preview)).onResume();
        // The stepper is fetched again here because onPause cleared it.
        stepper = (EditStepper) ((PreviewSurfaceView) findViewById(R.id.portal_preview)).getStepper();

        setHelpVisibility();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from onAddPortal are handled. RESULT_ADD_ERROR shows the add-image error,
        // RESULT_OK reloads the portal so the new image appears, and any other result changes
        // nothing.
        if(requestCode == ADD_IMAGE) {
            if(resultCode == PicturePortalAddActivity.RESULT_ADD_ERROR) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.add_image_error), Toast.LENGTH_LONG).show();
            } else if (resultCode == RESULT_OK) {
                ((PreviewSurfaceView)findViewById(R.id.portal_preview)).setPortal(portal_id, PicturePortalImage.PREVIEW_IMAGE_QUALITY, true);

                // The stepper is read again after the reload, so the activity uses the one the
                // preview now holds.
                stepper = (EditStepper) ((PreviewSurfaceView) findViewById(R.id.portal_preview)).getStepper();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs the hint layout again once the window has focus. Before layout, getWidth returns 0,
        // and the hint margins would be computed from zero widths.
        setHelpVisibility();
    }

    /**
     * Runs the stepper forward with startRun(true), then shows index 1's values in the lower
     * fragment. onLastPortal runs it backwards and shows index 0's values instead.
     */
    public void onNextPortal(View view) {
        if(stepper != null) {
            stepper.startRun(true);

            final FragmentManager fm = getSupportFragmentManager();

            if(bottom_mode == BOTTOM_MODE_FRAME) {
                EditFrameFragment eff = (EditFrameFragment) fm.findFragmentById(R.id.lower_fragment);
                if(eff != null) {
                    eff.setMaskAndFrame((int)stepper.getMask(1), stepper.getFrameID(1));
                }
            } else if(bottom_mode == BOTTOM_MODE_COLOR) {
                EditColorFragment ecf = (EditColorFragment) fm.findFragmentById(R.id.lower_fragment);
                if(ecf != null) {
                    ecf.setColor(stepper.getColor(1));
                }
            }

            SharedPreferences prefs = getSharedPreferences("net.velrato.PicturePortal", MODE_PRIVATE);
            int help_id = prefs.getInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NONE);

            Log.d(PicturePortalLiveEdit.class.getName(), "onNextPortal() - help_id= " + help_id);
            // Step NEXT moves the tour to PREV.
            if(help_id == LIVE_EDIT_HELP_ID_NEXT) {
                prefs.edit().putInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_PREV).apply();
                setHelpVisibility();
            }
        }
    }

    /**
     * Starts the add-image activity, whose outcome arrives in onActivityResult under ADD_IMAGE.
     * ADD is the last tour step and sets NONE, which hides every hint.
     */
    public void onAddPortal(View view) {
        Intent new_intent = new Intent(PicturePortalLiveEdit.this, PicturePortalAddActivity.class);
        new_intent.putExtra("portal_id", portal_id);
        startActivityForResult(new_intent, ADD_IMAGE);

        SharedPreferences prefs = getSharedPreferences("net.velrato.PicturePortal", MODE_PRIVATE);
        int help_id = prefs.getInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NONE);

        if(help_id == LIVE_EDIT_HELP_ID_ADD) {
            prefs.edit().putInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NONE).apply();
            setHelpVisibility();
        }
    }

    public void onEditFrame(View view) {
        // Fragments are swapped only when the colour fragment is showing, so repeated taps keep
        // the current fragment and its state.
        if(bottom_mode != BOTTOM_MODE_FRAME) {
            EditFrameFragment eff = new EditFrameFragment();
            Bundle args = new Bundle();
            args.putInt("mask", (int)stepper.getMask(0));
            args.putInt("frame_id", stepper.getFrameID(0));
            eff.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.lower_fragment, eff);
            transaction.commit();

            eff.setListener(this);

            bottom_mode = BOTTOM_MODE_FRAME;
        }

        SharedPreferences prefs = getSharedPreferences("net.velrato.PicturePortal", MODE_PRIVATE);
        int help_id = prefs.getInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NONE);

        // Step FRAME moves the tour to COLOR.
        if(help_id == LIVE_EDIT_HELP_ID_FRAME) {
            prefs.edit().putInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_COLOR).apply();
            setHelpVisibility();
        }
    }

    /**
     * Mirror of onEditFrame for the colour fragment, seeded from index 0's colour. Step COLOR
     * moves the tour to ADD.
     */
    public void onEditColor(View view) {
        if(bottom_mode != BOTTOM_MODE_COLOR) {
            EditColorFragment ecf = new EditColorFragment();
            Bundle args = new Bundle();
            args.putInt("color", stepper.getColor(0));
            ecf.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.lower_fragment, ecf);
            transaction.commit();

            ecf.setListener(this);

            bottom_mode = BOTTOM_MODE_COLOR;
        }

        SharedPreferences prefs = getSharedPreferences("net.velrato.PicturePortal", MODE_PRIVATE);
        int help_id = prefs.getInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NONE);

        if(help_id == LIVE_EDIT_HELP_ID_COLOR) {
            prefs.edit().putInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_ADD).apply();
            setHelpVisibility();
        }
    }

    /**
     * With more than one image (portal_tracker.end > 1) the dialog gets mode 1; otherwise it gets
     * no arguments. onDeleteDialog repeats the same test to choose between removing one image and
     * deleting the whole file.
     */
    public void onDeletePicture(View view) {
        if(stepper != null) {
            final FragmentManager fm = getSupportFragmentManager();

            DeleteDialog delete_dialog = new DeleteDialog();
            if(stepper.portal_tracker.end > 1) {
                Bundle args = new Bundle();
                args.putInt("mode", 1);
                delete_dialog.setArguments(args);
            }

            delete_dialog.show(fm, "delete_portal_dialog");

            delete_dialog.setDeleteListener(this);
        }
    }

    /**
     * Runs the stepper backwards and shows index 0's values. Step PREV moves the tour to FRAME.
     */
    public void onLastPortal(View view) {
        if(stepper != null) {
            stepper.startRun(false);

            final FragmentManager fm = getSupportFragmentManager();

            if(bottom_mode == BOTTOM_MODE_FRAME) {
                EditFrameFragment eff = (EditFrameFragment) fm.findFragmentById(R.id.lower_fragment);
                if(eff != null) {
                    eff.setMaskAndFrame((int)stepper.getMask(0), stepper.getFrameID(0));
                }
            } else if(bottom_mode == BOTTOM_MODE_COLOR) {
                EditColorFragment ecf = (EditColorFragment) fm.findFragmentById(R.id.lower_fragment);
                if(ecf != null) {
                    ecf.setColor(stepper.getColor(0));
                }
            }

            SharedPreferences prefs = getSharedPreferences("net.velrato.PicturePortal", MODE_PRIVATE);
            int help_id = prefs.getInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NONE);

            if(help_id == LIVE_EDIT_HELP_ID_PREV) {
                prefs.edit().putInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_FRAME).apply();
                setHelpVisibility();
            }
        }
    }

    /**
     * Gesture callbacks come in Begin, change and End triples. Begin moves DRAG to DRAG_WAIT,
     * which hides the drag hint while the finger is down, and End then moves on to SCALE. So only
     * a full gesture started on the DRAG step advances the tour.
     */
    @Override
    public void onTranslateBegin() {
        Log.d(PicturePortalLiveEdit.class.getName(), "onTranslateBegin - was called");

        SharedPreferences prefs = getSharedPreferences("net.velrato.PicturePortal", MODE_PRIVATE);
        int help_id = prefs.getInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NONE);

        if(help_id == LIVE_EDIT_HELP_ID_DRAG) {
            prefs.edit().putInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_DRAG_WAIT).apply();
            setHelpVisibility();
        }
    }

    @Override
    public void onTranslate(float x, float y) {
        // Moves the image at index 0 by the x and y reported by LiveEditView.
        if(stepper != null)
            stepper.translate(0, x, y);
    }

    @Override
    public void onTranslateEnd() {
        SharedPreferences prefs = getSharedPreferences("net.velrato.PicturePortal", MODE_PRIVATE);
        int help_id = prefs.getInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NONE);

        if(help_id == LIVE_EDIT_HELP_ID_DRAG_WAIT) {
            prefs.edit().putInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_SCALE).apply();
            setHelpVisibility();
        }
    }

    @Override
    public void onScaleBegin() {
        SharedPreferences prefs = getSharedPreferences("net.velrato.PicturePortal", MODE_PRIVATE);
        int help_id = prefs.getInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NONE);

        // SCALE moves to SCALE_WAIT; onScaleEnd then moves the tour to ROTATE.
        if(help_id == LIVE_EDIT_HELP_ID_SCALE) {
            prefs.edit().putInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_SCALE_WAIT).apply();
            setHelpVisibility();
        }
    }

    @Override
    public void onScale(float scale_factor) {
        // The scale factor is passed straight to index 0.
        if(stepper != null)
            stepper.scale(0, scale_factor);
    }

    @Override
    public void onScaleEnd() {
        SharedPreferences prefs = getSharedPreferences("net.velrato.PicturePortal", MODE_PRIVATE);
        int help_id = prefs.getInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NONE);

        if(help_id == LIVE_EDIT_HELP_ID_SCALE_WAIT) {
            prefs.edit().putInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_ROTATE).apply();
            setHelpVisibility();
        }
    }

    @Override
    public void onRotateBegin() {
        SharedPreferences prefs = getSharedPreferences("net.velrato.PicturePortal", MODE_PRIVATE);
        int help_id = prefs.getInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NONE);

        // ROTATE moves to ROTATE_WAIT; onRotateEnd then moves the tour to NEXT, handing it to the
        // arrow buttons.
        if(help_id == LIVE_EDIT_HELP_ID_ROTATE) {
            prefs.edit().putInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_ROTATE_WAIT).apply();
            setHelpVisibility();
        }
    }

    @Override
    public void onRotate(float rotate_degrees) {
        if(stepper != null)
            stepper.rotate(0, rotate_degrees);
    }

    @Override
    public void onRotateEnd() {
        SharedPreferences prefs = getSharedPreferences("net.velrato.PicturePortal", MODE_PRIVATE);
        int help_id = prefs.getInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NONE);

        if(help_id == LIVE_EDIT_HELP_ID_ROTATE_WAIT) {
            prefs.edit().putInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NEXT).apply();
            setHelpVisibility();
        }
    }

    @Override
    public int getFrameID() {
        // Answers the frame fragment with index 1's frame id, or 0 when there is no stepper. Index
        // 1 is the same index onNextPortal shows.
        return stepper == null ? 0 : stepper.getFrameID(1);
    }

    @Override
    public long getMask() {
        return stepper == null ? 0 : stepper.getMask(1);
    }

    /**
     * Frame and mask changes are applied to index 0 while the preview is paused, then the preview
     * is resumed, so the surface restarts with the new value in place. Colour changes skip this
     * pause.
     */
    @Override
    public void onFrameClick(int frame_id) {
        if(stepper != null) {
            PreviewSurfaceView psv = (PreviewSurfaceView)findViewById(R.id.portal_preview);
            psv.onPause();
            stepper.setFrameID(0, frame_id);
            psv.onResume();
        }
    }

    @Override
    public void onMaskClick(long mask) {
        if(stepper != null) {
            PreviewSurfaceView psv = (PreviewSurfaceView)findViewById(R.id.portal_preview);
            psv.onPause();
            stepper.setMask(0, mask);
            psv.onResume();
        }
    }

    @Override
    public void onColorChange(int color) {
        if(stepper != null) {
            stepper.setColor(0, color);
        }
    }

    @Override
    public void onSpeedChange(long speed) {
        // Speed and mode are only held in the stepper here; they reach the file when
        // savePortalChanges runs.
        if(stepper != null) {
            stepper.setOptionSpeed(speed);
        }
    }

    @Override
    public void onModeChange(long mode) {
        Log.d(PicturePortalLiveEdit.class.getName(), "onModeChange() - Mode: " + mode);

        if(stepper != null) {
            stepper.setOptionMode(mode);
        }
    }

    /**
     * Rebuilds the whole file contents from the stepper: the options, one Portal per renderer in
     * renderer order, and the name. All of these are passed to updateAllPortals in one call.
     */
    private void savePortalChanges() {
        if(stepper != null) {
            PicturePortalFile.PortalOptions options = new PicturePortalFile.PortalOptions();

            options.mode = stepper.getOptionMode();
            options.speed = stepper.getOptionSpeed();

            ArrayList<PicturePortalFile.Portal> portals = new ArrayList<PicturePortalFile.Portal>();

            for(int i=0; i < stepper.portal_renderers.size(); ++i) {
                PicturePortalFile.Portal p = new PicturePortalFile.Portal(stepper.portal_renderers.get(i).portal);

                // Shift the offsets back into the stored coordinate range
                p.offset_x += 0.5f;
                // x is shifted by +0.5, and y is flipped and shifted. So an edited offset of
                // (0.25, 0.25) is stored as (0.75, 0.25), and (0, 0) is stored as (0.5, 0.5).
                p.offset_y =  0.5f - p.offset_y;

                portals.add(p);
            }

            PicturePortalFile.updateAllPortals(portal_id + ".pp", portals, stepper.getPortalName(), options);
        }
    }

    /**
     * With more than one image, it deletes the one at portal_tracker.getNext(1), reloads the
     * preview, takes the stepper again and re-attaches this listener to the LiveEditView. With one
     * image left, the whole ".pp" file is deleted and the activity finishes. The stepper is
     * cleared first so that savePortalChanges, called from onPause, does not write the file back.
     */
    @Override
    public void onDeleteDialog() {
        if(stepper != null) {
            if(stepper.portal_tracker.end > 1) {
                // The edits so far are saved first, since the reload below drops the stepper.
                savePortalChanges();
                PicturePortalFile.deleteImage(portal_id + ".pp", stepper.portal_tracker.getNext(1));

                ((PreviewSurfaceView)findViewById(R.id.portal_preview)).setPortal(portal_id, PicturePortalImage.PREVIEW_IMAGE_QUALITY, true);

                stepper = (EditStepper) ((PreviewSurfaceView) findViewById(R.id.portal_preview)).getStepper();

                ((LiveEditView) findViewById(R.id.live_edit_view)).setListener(this);
            } else {
                PicturePortalFile.deleteFile(portal_id + ".pp");

                stepper = null;
                finish();
            }
        }
    }

    @Override
    public void onOptionsDialog(String name, int mode, int speed) {
        // Applies the name, speed and mode together, then refreshes the action bar title from the
        // stepper.
        Log.d(PicturePortalLiveEdit.class.getName(), "onOptionsDialog() name=" + name + " mode=" + mode + " speed=" + speed);
        if(stepper != null) {
            stepper.setPortalName(name);
            stepper.setOptionSpeed(speed);
            stepper.setOptionMode(mode);

            ActionBar action_bar = getSupportActionBar();

            if(action_bar != null) {
                action_bar.setTitle(stepper.getPortalName());
            }
        }
    }

    /**
     * Hides every hint, then shows at most one for the stored step. DRAG, SCALE, ROTATE and PREV
     * are shown in place, while NEXT, ADD, FRAME and COLOR are moved under their buttons. The WAIT
     * steps and NONE show nothing.
     */
    protected void setHelpVisibility() {
        SharedPreferences prefs = getSharedPreferences("net.velrato.PicturePortal", MODE_PRIVATE);
        int help_id = prefs.getInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_NOT_SET);

        // On a first run it stores DRAG but keeps the local value NOT_SET, so this call shows no
        // hint. The drag hint appears on the next call, such as the one from onWindowFocusChanged.
        if(help_id == LIVE_EDIT_HELP_ID_NOT_SET) {
            prefs.edit().putInt(LIVE_EDIT_HELP_ID, LIVE_EDIT_HELP_ID_DRAG).apply();
        }

        Log.d(PicturePortalLiveEdit.class.getName(), "SetHelpVisibility() - help_id= " + help_id);

        findViewById(R.id.prev_picture_help).setVisibility(View.INVISIBLE);
        findViewById(R.id.next_picture_help).setVisibility(View.INVISIBLE);
        findViewById(R.id.add_picture_help).setVisibility(View.INVISIBLE);
        findViewById(R.id.edit_frame_help).setVisibility(View.INVISIBLE);
        findViewById(R.id.edit_color_help).setVisibility(View.INVISIBLE);
        findViewById(R.id.drag_help).setVisibility(View.INVISIBLE);
        findViewById(R.id.scale_help).setVisibility(View.INVISIBLE);
        findViewById(R.id.rotate_help).setVisibility(View.INVISIBLE);

        if(help_id == LIVE_EDIT_HELP_ID_PREV) {
            findViewById(R.id.prev_picture_help).setVisibility(View.VISIBLE);
        } else if(help_id == LIVE_EDIT_HELP_ID_NEXT) {
            int[] location = new int[2];
            ImageButton next_image_button = (ImageButton) findViewById(R.id.next_image_button);
            TextView next_picture_help = (TextView) findViewById(R.id.next_picture_help);
            next_picture_help.setVisibility(View.VISIBLE);

            next_image_button.getLocationOnScreen(location);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Aligns the right edges. For example, a button at x 900 with width 100 and a hint 300
            // wide gives 900 - 300 + 100 = 700. The hint then spans 700 to 1000, ending where the
            // button ends.
            int offset = location[0] - next_picture_help.getWidth() + next_image_button.getWidth();
            params.setMargins(offset, 0,0,0);

            // Gravity BOTTOM with only a left margin pins the hint to the bottom of its
            // FrameLayout at the computed x.
            params.gravity = Gravity.BOTTOM;

            next_picture_help.setLayoutParams(params);
        } else if (help_id == LIVE_EDIT_HELP_ID_ADD) {
            int[] location = new int[2];
            ImageButton add_portal_button = (ImageButton) findViewById(R.id.add_portal_button);
            TextView add_picture_help = (TextView) findViewById(R.id.add_picture_help);
            add_picture_help.setVisibility(View.VISIBLE);

            add_portal_button.getLocationOnScreen(location);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Aligns the left edges: the margin is the button's screen x.
            int offset = location[0];
            params.setMargins(offset, 0,0,0);

            params.gravity = Gravity.BOTTOM;

            add_picture_help.setLayoutParams(params);
        } else if(help_id == LIVE_EDIT_HELP_ID_FRAME) {
            int[] location = new int[2];
            ImageButton edit_frame_button = (ImageButton) findViewById(R.id.edit_frame_button);
            TextView edit_frame_help = (TextView) findViewById(R.id.edit_frame_help);
            edit_frame_help.setVisibility(View.VISIBLE);

            edit_frame_button.getLocationOnScreen(location);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Centres the hint over the button. For example, a button at 400 with width 100 and a
            // hint 200 wide gives 400 - 100 + 50 = 350, so both are centred at 450.
            int offset = location[0] - (edit_frame_help.getWidth()/2) + (edit_frame_button.getWidth()/2);
            params.setMargins(offset, 0,0,0);

            params.gravity = Gravity.BOTTOM;

            edit_frame_help.setLayoutParams(params);
        } else if(help_id == LIVE_EDIT_HELP_ID_COLOR) {
            int[] location = new int[2];
            ImageButton edit_color_button = (ImageButton) findViewById(R.id.edit_color_button);
            TextView edit_color_help = (TextView) findViewById(R.id.edit_color_help);
            edit_color_help.setVisibility(View.VISIBLE);

            edit_color_button.getLocationOnScreen(location);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Uses the same centring as the frame hint.
            int offset = location[0]  - (edit_color_help.getWidth()/2) + (edit_color_button.getWidth()/2);

            params.setMargins(offset, 0,0,0);

            params.gravity = Gravity.BOTTOM;

            edit_color_help.setLayoutParams(params);
        } else if(help_id == LIVE_EDIT_HELP_ID_DRAG) {
            findViewById(R.id.drag_help).setVisibility(View.VISIBLE);
        } else if(help_id == LIVE_EDIT_HELP_ID_SCALE) {
            findViewById(R.id.scale_help).setVisibility(View.VISIBLE);
        } else if(help_id == LIVE_EDIT_HELP_ID_ROTATE) {
            findViewById(R.id.rotate_help).setVisibility(View.VISIBLE);
        }
    }
}
