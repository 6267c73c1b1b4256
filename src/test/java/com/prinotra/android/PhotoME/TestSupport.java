package com.prinotra.android.PhotoME;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.SysHelper;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import stub.StubServer;

/** What the tests share: the main looper's turns, the stand-in server, the login dialog, the gallery, the editor. */
final class TestSupport {

	// the main looper runs what is due
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	// the main looper's clock moves on by ms and what is due runs, then the background threads get 20 ms
	static void step(int ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(20);
	}

	static void waitFor(Callable<Boolean> done) throws Exception { waitFor(done, 0); }

	// steps (each moving the clock by ms) until done holds, 500 at the most
	static void waitFor(Callable<Boolean> done, int ms) throws Exception {
		boolean ok = done.call();
		for (int i = 0; i < 500 && !ok; i++) {
			step(ms);
			ok = done.call();
		}
		assertTrue(ok);
	}

	static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void click(Activity act, int id) { act.findViewById(id).performClick(); idle(); }

	static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	// the window laid out at the screen's size
	static View layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(AppMain.screenWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(AppMain.screenHeight, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, AppMain.screenWidth, AppMain.screenHeight);
		return root;
	}

	/** A test's temporary folder, in whose data/ the stand-in server can serve a copy of its data; stopped at the end. */
	static class ServerFolder extends TemporaryFolder {
		private StubServer server;

		// starts the server on the copy; waits while another test holds the port
		File startServer() throws Exception {
			Path src = Paths.get("stubs/server/data"), data = newFolder("data").toPath();
			try (Stream<Path> files = Files.walk(src)) {
				for (Path p : (Iterable<Path>) files.skip(1)::iterator) Files.copy(p, data.resolve(src.relativize(p).toString()));
			}
			for (int i = 0; server == null; i++) {
				try {
					server = StubServer.start(8765, data.toFile());
				} catch (BindException e) {
					if (i > 100) throw e;
					Thread.sleep(300);
				}
			}
			return data.toFile();
		}

		// the last post of that type the server got
		Map<String, String> posted(String type) {
			Map<String, String> last = null;
			for (Map<String, String> p : server.posts()) if (type.equals(p.get("type"))) last = p;
			return last;
		}

		@Override protected void after() {
			if (server != null) server.stop();
			super.after();
		}
	}

	// taps the button and answers the login dialog it opens as ann
	static void signIn(View button, String password) {
		button.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etUser)).setText("ann");
		((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
		dialog.findViewById(R.id.btOK).performClick();
	}

	// The device gallery: albums, each its name then its photo files (the first is its thumbnail). The
	// album query is the one with GROUP BY in its selection; an album's photos are asked by bucket id.
	static void registerGallery(String[]... albums) {
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(proj);
				for (int a = 0; a < albums.length; a++) {
					for (int i = 1; i < albums[a].length; i++) {
						if (sel != null && sel.contains("GROUP BY")) {
							if (i == 1) c.addRow(new Object[] { a + 7, albums[a][0], albums[a][1] });
						} else if (sel == null || args[0].equals(String.valueOf(a + 7))) {
							c.addRow(sel == null ? new Object[] { albums[a][i] } : new Object[] { a * 100 + i, albums[a][i], a + 7 });
						}
					}
				}
				return c;
			}
			@Override public String getType(Uri uri) { return null; }
			@Override public Uri insert(Uri uri, ContentValues v) { return null; }
			@Override public int delete(Uri uri, String s, String[] a) { return 0; }
			@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	// AppMain's Edit Photo button, followed into the editor
	static Intent editIntent() {
		AppMain main = Robolectric.buildActivity(AppMain.class).setup().get();
		main.findViewById(R.id.btEditPhoto).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotoEditor.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	// saved as a PNG of that name in the app's folder: its path
	static String savePhoto(String name, Bitmap bmp) {
		BitmapHelper.saveBitmapPNG(bmp, SysHelper.appFolder + name, 100);
		return SysHelper.appFolder + name;
	}

	// the editor through AppMain, on that photo saved under that name, once it shows it
	static PhotoEditor openEditor(String name, Bitmap photo) throws Exception {
		Intent intent = editIntent();
		PhotoEditor pe = Robolectric.buildActivity(PhotoEditor.class, intent.putExtra("PhotoFile", savePhoto(name, photo))).setup().get();
		waitFor(() -> pe.photoBitmap != null);
		return pe;
	}

	// the editor on a new 40x30 photo of four coloured quarters (red, green, blue, white)
	static PhotoEditor open(String name) throws Exception { return openEditor(name, quarters(Color.RED)); }

	// a 40x30 photo of four coloured quarters, the first one given
	static Bitmap quarters(int first) {
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		int[] colors = { first, Color.GREEN, Color.BLUE, Color.WHITE };
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++)
				bmp.setPixel(x, y, colors[(x < 20 ? 0 : 1) + (y < 15 ? 0 : 2)]);
		return bmp;
	}

	// the beauty bar's Auto-Retouch, once it has changed the photo
	static void autoRetouch(PhotoEditor pe) throws Exception {
		int[] before = pixels(pe.photoBitmap);
		pe.findViewById(R.id.vBeautify).performClick();
		pe.findViewById(R.id.vBeAuto).performClick();
		waitFor(() -> !Arrays.equals(before, pixels(pe.photoBitmap)));
	}

	static int[] pixels(Bitmap bmp) {
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return px;
	}

	// the engine's buffer b, row by row as the editor reads it
	static int[] engine(int b, int w, int h) {
		int[] px = new int[w * h], row = new int[w];
		for (int y = 0; y < h; y++) {
			NativeFunc.getPhotoRowPixels(b, y, row);
			System.arraycopy(row, 0, px, y * w, w);
		}
		return px;
	}
}
