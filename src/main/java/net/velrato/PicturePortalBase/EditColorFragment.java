package net.velrato.PicturePortalBase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

/**
 * The controller for the fragment shown on color picker activation. Performs callback
 * messages to the listener.
 */
public class EditColorFragment extends Fragment
{
    // Mask for a single 8 bit color channel.
    public static final int COLOR_MASK = 255;

    /**
     * The listener for color changes.
     */
    public interface EditColorListener
    {
        /**
         * Message to notify the listener about a new color value.
         * @param new_color is the new color.
         */
        void onColorChange(int new_color);
    }

    /**
     * The listener for color changes.
     */
    private EditColorListener listener = null;

    /**
     * Android call on fragment creation - installs listeners and initializes handles.
     * @param inflater is used to spawn the fragment.
     * @param parent is the parent that will take the fragment (the main layout).
     * @param saved_instance gives potentially saved instance (of this very view).
     * @return the inflated fragment view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved_instance)
    {
        View ret_val = inflater.inflate(R.layout.edit_color_layout, parent, false);

        SeekBar.OnSeekBarChangeListener color_change_listener = new SeekBar.OnSeekBarChangeListener()
        {
            // Combines the three seek bar values to an opaque color and notifies the listener.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The progress argument is ignored and all three bars are read again, so one
                // listener serves every bar.
                if (listener != null)
                {
                    // Alpha is fixed at 0xFF, so the result is always opaque; the seek bar values
                    // fill red, green and blue at bits 16, 8 and 0.
                    int color = 0xFF000000;
                    // The progress value is not masked, so the seek bar max must stay within 255
                    // or it will spill into the next channel.
                    color |= (((SeekBar) getView().findViewById(R.id.red_seek_bar)).getProgress() << 16);
                    color |= (((SeekBar) getView().findViewById(R.id.green_seek_bar)).getProgress() << 8);
                    color |= (((SeekBar) getView().findViewById(R.id.blue_seek_bar)).getProgress());
                    listener.onColorChange(color);
                }
            }

            // This method is deliberately empty since only the change of progress
            // is of interest.
            @Override
            public void onStartTrackingTouch(SeekBar bar)
            {
            }

            // This method is deliberately empty since only the change of progress
            // is of interest.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        };

        Bundle arguments = getArguments();
        // Requires arguments to be set with a "color" int; getInt returns 0 when the key is
        // missing, which gives black here.
        int color = arguments.getInt("color");

        SeekBar seek_bar = (SeekBar) ret_val.findViewById(R.id.red_seek_bar);
        // For 0xFF336699 the red, green and blue bars are set to 0x33, 0x66 and 0x99.
        seek_bar.setProgress((color >> 16) & COLOR_MASK);
        // The listeners are attached after the initial progress is set, so creating the view does
        // not notify the listener.
        seek_bar.setOnSeekBarChangeListener(color_change_listener);

        seek_bar = (SeekBar) ret_val.findViewById(R.id.green_seek_bar);
        seek_bar.setProgress((color >> 8) & COLOR_MASK);
        seek_bar.setOnSeekBarChangeListener(color_change_listener);

        seek_bar = (SeekBar) ret_val.findViewById(R.id.blue_seek_bar);
        seek_bar.setProgress(color & COLOR_MASK);
        seek_bar.setOnSeekBarChangeListener(color_change_listener);

        return ret_val;
    }

    /**
     * Sets the message target.
     * @param new_listener is the new listener to be set.
     */
    public void setListener(EditColorListener new_listener)
    {
        listener = new_listener;
    }

    /**
     * Call this function to set the current color values on the seek bars.
     * @param color is the color to be set in tool.
     */
    public void setColor(int color)
    {
        // Requires the fragment view to exist, meaning onCreateView has already run; each
        // setProgress call also fires the change listener.
        SeekBar seek_bar = (SeekBar) getView().findViewById(R.id.red_seek_bar);
        seek_bar.setProgress((color >> 16) & COLOR_MASK);

        seek_bar = (SeekBar) getView().findViewById(R.id.green_seek_bar);
        seek_bar.setProgress((color >> 8) & COLOR_MASK);

        seek_bar = (SeekBar) getView().findViewById(R.id.blue_seek_bar);
        seek_bar.setProgress(color & COLOR_MASK);
    }
}
