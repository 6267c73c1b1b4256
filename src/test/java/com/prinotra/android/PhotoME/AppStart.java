package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs AppMain under Robolectric and writes a screenshot of its window to
 * target/screens/AppMain.png. Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(AppMain.class).setup().get();
		screenshot(activity, "AppMain");
	}

	/** Draws the window's decor view into a PNG under target/screens/. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = TestSupport.layout(activity);
		Bitmap bmp = Bitmap.createBitmap(AppMain.screenWidth, AppMain.screenHeight, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
		return file;
	}
}
