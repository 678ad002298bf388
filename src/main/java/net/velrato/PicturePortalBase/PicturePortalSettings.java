/*
 * Settings screen that hosts the portal list fragment. Picking a portal saves its id as
 * "wallpaper_portal" in the private "net.velrato.PicturePortal" preferences and then leaves the
 * screen.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

public class PicturePortalSettings extends AppCompatActivity {

    PortalListFragment.PortalListListener on_list_listener = new PortalListFragment.PortalListListener() {

        @Override
        public void onListSelect(String portal_id) {
            SharedPreferences prefs = getSharedPreferences(
                    "net.velrato.PicturePortal", Context.MODE_PRIVATE);
            // apply() writes in the background, so onBackPressed can close the screen at once.
            prefs.edit().putString("wallpaper_portal", portal_id).apply();
            onBackPressed();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout);

        FragmentManager fm = getSupportFragmentManager();

        setTitle(R.string.wallpaper_settings_select);

        // settings_layout must contain a PortalListFragment with id portal_list; otherwise the
        // setListener call fails on null.
        PortalListFragment portal_list_fragment =
                (PortalListFragment) fm.findFragmentById(R.id.portal_list);
        portal_list_fragment.setListener(on_list_listener);
    }
}
