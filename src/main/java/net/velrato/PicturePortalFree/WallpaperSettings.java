/*
 * A settings screen that reuses the parent settings screen and reveals the upgrade info layout
 * whenever the status is anything other than 2.
 */
package net.velrato.PicturePortalFree;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import net.velrato.PicturePortalBase.PicturePortalSettings;

public class WallpaperSettings extends PicturePortalSettings {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PicturePortalStatus status = new PicturePortalStatus(this);
        // The layout is looked up after super.onCreate, which is expected to have set the content
        // view containing it.
        if (status.getStatus() != 2) {
            LinearLayout upgrade_info_layout = (LinearLayout) findViewById(R.id.upgrade_info_layout);
            upgrade_info_layout.setVisibility(View.VISIBLE);
        }
    }
}
