/*
 * A dialog that offers a premium upgrade. Each of its three buttons closes it. The wallpaper and
 * upgrade buttons first call an optional callback that the host sets through the two setters.
 * Boolean arguments passed to the fragment choose which of the optional views are shown.
 */
package net.velrato.PicturePortalFree;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class UpgradePremiumDialog extends DialogFragment {


    /**
     * Callback for the set-wallpaper button. It is called just before the dialog dismisses itself.
     */
    public interface onWallpaperListener {
        public void onWallpaper();
    }


    /**
     * Stays null unless setOnWallpaperListener is called, and then the wallpaper button only
     * dismisses the dialog.
     */
    protected onWallpaperListener wallpaper_listener;


    public interface onUpgradePremiumListener {
        public void onUpgradePremium();
    }


    /**
     * Stays null unless setOnUpgradePremiumListener is called, and then the upgrade button only
     * closes the dialog.
     */
    protected onUpgradePremiumListener premium_listener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.upgrade_premium_dialog_layout, container);
        getDialog().setTitle(R.string.upgrade_premium_dialog_title);

        view.findViewById(R.id.cancel_upgrade_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            }
        );

        view.findViewById(R.id.set_wallpaper_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback runs before dismiss(), so the host acts while the dialog is
                    // still attached.
                    if (wallpaper_listener != null) {
                        wallpaper_listener.onWallpaper();
                    }
                    dismiss();
                }
            }
        );

        view.findViewById(R.id.upgrade_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (premium_listener != null) {
                        premium_listener.onUpgradePremium();
                    }
                    dismiss();
                }
            }
        );

        Bundle args = getArguments();
        // With no arguments, every view keeps the visibility the layout gives it.
        if (args != null) {
            // "wallpaper" takes precedence: if both flags are true, only the wallpaper views
            // change, and picture_limit is left as the layout sets it.
            boolean wallpaper = args.getBoolean("wallpaper", false);
            if (wallpaper) {
                view.findViewById(R.id.wallpaper_reset).setVisibility(View.VISIBLE);
                // In wallpaper mode the cancel button is hidden, so the dialog can be closed only
                // through the wallpaper or upgrade button.
                view.findViewById(R.id.cancel_upgrade_button).setVisibility(View.GONE);
                view.findViewById(R.id.set_wallpaper_button).setVisibility(View.VISIBLE);
            } else {
                boolean pictures = args.getBoolean("pictures", false);
                if (pictures) {
                    view.findViewById(R.id.picture_limit).setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }


    public void setOnWallpaperListener(onWallpaperListener listener) {
        wallpaper_listener = listener;
    }


    public void setOnUpgradePremiumListener(onUpgradePremiumListener listener) {
        premium_listener = listener;
    }

}
