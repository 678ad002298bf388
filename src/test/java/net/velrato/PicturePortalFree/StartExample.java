package net.velrato.PicturePortalFree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The README's start example (not part of the test run): launches Lister as Android does, on two
 * sample portals, saves its screen as target/lister.png and prints the portal names it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		TestPortals.create("MyPortal1", "Sample portal", 1);
		TestPortals.create("MyPortal2", "Second sample", 2);
		Lister lister = ListerTest.start();

		View screen = lister.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/lister.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screen saved as target/lister.png; portals listed:");
		ListView list = (ListView) lister.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
		}
	}
}
