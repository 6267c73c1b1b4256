package com.prinotra.android.libapi;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Static bitmap helpers. Every decode returns a mutable ARGB_8888 bitmap, because the editors draw
 * on it, or null on failure. init must run before the Uri methods, which take no Context.
 */
public class BitmapHelper {
	private static String TAG = "BitmapHelper";
	private static Context context = null;

	public static void init(Context cxt) {
		context = cxt.getApplicationContext();
	}

	// reqW, reqH: the result fits inside them, keeping its aspect; 0 means no limit
	public static Bitmap decodeBitmapFromFile(final String path, int reqW, int reqH) {
		return decodeFitted(new Callable<InputStream>() {
			public InputStream call() throws Exception { return new FileInputStream(path); }
		}, reqW, reqH, path);
	}

	public static Bitmap decodeBitmapFromFile(String path, int inSampleSize) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			setDecodeOptions(opts, inSampleSize);
			return fitBitmap(BitmapFactory.decodeFile(path, opts), 0, 0);
		} catch (OutOfMemoryError | Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Bitmap decodeBitmapFromURI(final Uri uri, int reqW, int reqH) {
		return decodeFitted(new Callable<InputStream>() {
			public InputStream call() throws Exception { return context.getContentResolver().openInputStream(uri); }
		}, reqW, reqH, uri);
	}

	public static boolean isValidImage(String path) {
		if (path == null || !new File(path).isFile())
			return false;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return opts.outWidth > 0 && opts.outHeight > 0;
	}

	// A file Uri gives its path, a content Uri the MediaStore DATA column; null when unknown
	public static String getAbsolutePathFromUri(Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();

		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				path = cursor.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return path;
	}

	public static boolean isExistContentUri(Context cxt, File file) {
		return findImageId(cxt, file) >= 0;
	}

	// The MediaStore Uri of the file; the file is inserted when it has none yet
	public static Uri getImageContentUri(Context cxt, File file) {
		long id = findImageId(cxt, file);
		if (id >= 0)
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

		if (!file.exists())
			return null;
		// The store takes no path (DATA) since Android 10: it gets a name and type, then the bytes
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, opts.outMimeType);
		Uri uri = cxt.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null)
			return null;
		try (InputStream in = new FileInputStream(file); OutputStream out = cxt.getContentResolver().openOutputStream(uri)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
		} catch (Exception e) {
			e.printStackTrace();
			cxt.getContentResolver().delete(uri, null, null);
			return null;
		}
		return uri;
	}

	// In place: the bitmap must be mutable
	public static void flipBitmap(Bitmap bitmap, boolean horizontal) {
		if (bitmap == null || !bitmap.isMutable())
			return;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] row1 = new int[w];
		int[] row2 = new int[w];
		if (horizontal) {
			for (int y = 0; y < h; y++) {
				bitmap.getPixels(row1, 0, w, 0, y, w, 1);
				for (int x = 0; x < w; x++)
					row2[x] = row1[w - 1 - x];
				bitmap.setPixels(row2, 0, w, 0, y, w, 1);
			}
		} else {
			for (int y = 0; y < h / 2; y++) {
				bitmap.getPixels(row1, 0, w, 0, y, w, 1);
				bitmap.getPixels(row2, 0, w, 0, h - 1 - y, w, 1);
				bitmap.setPixels(row2, 0, w, 0, y, w, 1);
				bitmap.setPixels(row1, 0, w, 0, h - 1 - y, w, 1);
			}
		}
	}

	// A new bitmap: dir 1 mirrors left to right, any other value top to bottom
	public static Bitmap getFlipBitmap(Bitmap src, int dir) {
		try {
			int w = src.getWidth();
			int h = src.getHeight();
			Matrix matrix = new Matrix();
			if (dir == 1)
				matrix.setScale(-1, 1, w / 2f, h / 2f);
			else
				matrix.setScale(1, -1, w / 2f, h / 2f);

			Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			new Canvas(result).drawBitmap(src, matrix, null);
			return result;
		} catch (OutOfMemoryError | Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Bitmap getScaleBitmap(Bitmap src, int width, int height) {
		try {
			if (width <= 0 || height <= 0)
				return null;
			Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			new Canvas(result).drawBitmap(src, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
			return result;
		} catch (OutOfMemoryError | Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Drawable get9PatchDrawable(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		Resources res = (context == null) ? null : context.getResources();
		byte[] chunk = bitmap.getNinePatchChunk();
		if (chunk != null && NinePatch.isNinePatchChunk(chunk))
			return new NinePatchDrawable(res, bitmap, chunk, new Rect(), null);
		return new BitmapDrawable(res, bitmap);
	}

	// The result has the mask's size: src is stretched over it and the mask's alpha cuts it
	public static Bitmap getShapeBitmap(Bitmap src, Bitmap mask) {
		return cutBitmap(src, mask, false);
	}

	// As getShapeBitmap, but src is first cropped around its center to the mask's aspect (a square
	// with no mask), so a photo is not distorted
	public static Bitmap getShapeSquareBitmap(Bitmap src, Bitmap mask) {
		return cutBitmap(src, mask, true);
	}

	// A white glow around the bitmap's opaque outline; the result is larger by the glow on each side
	public static Bitmap getGlowingBorderBitmap(Bitmap src) {
		try {
			int glow = Math.max(2, Math.min(src.getWidth(), src.getHeight()) / 40);
			Bitmap result = Bitmap.createBitmap(src.getWidth() + glow * 2, src.getHeight() + glow * 2, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);

			Paint blurPaint = new Paint();
			blurPaint.setMaskFilter(new BlurMaskFilter(glow, BlurMaskFilter.Blur.OUTER));
			int[] offset = new int[2];
			Bitmap alpha = src.extractAlpha(blurPaint, offset);

			Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			glowPaint.setColor(Color.WHITE);
			canvas.drawBitmap(alpha, glow + offset[0], glow + offset[1], glowPaint);
			alpha.recycle();
			canvas.drawBitmap(src, glow, glow, null);
			return result;
		} catch (OutOfMemoryError | Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// The centered square of src cut to a circle, with a white border of the given width
	public static Bitmap getCircleBitmap(Bitmap src, float border) {
		return getRoundRectBitmap(src, -1, border);
	}

	// src with corners of the given radius, and a white border of the given width
	public static Bitmap getRoundedBitmap(Bitmap src, int radius, float border) {
		return getRoundRectBitmap(src, radius, border);
	}

	// The text in lines, centered on the box (stretched to fit the text when smaller)
	public static Bitmap text2Bitmap(String text, Typeface typeface, int color, Bitmap box, boolean shadow) {
		try {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTypeface(typeface);
			paint.setColor(color);
			paint.setTextSize(60);
			paint.setTextAlign(Paint.Align.CENTER);
			if (shadow)
				paint.setShadowLayer(4, 3, 3, Color.DKGRAY);

			String[] lines = text.split("\n");
			Paint.FontMetrics fm = paint.getFontMetrics();
			float lineHeight = fm.descent - fm.ascent;
			float textWidth = 0;
			for (String line : lines)
				textWidth = Math.max(textWidth, paint.measureText(line));

			int pad = 12;
			int w = (int) Math.ceil(textWidth) + pad * 2;
			int h = (int) Math.ceil(lineHeight * lines.length) + pad * 2;
			if (box != null) {
				w = Math.max(w, box.getWidth());
				h = Math.max(h, box.getHeight());
			}

			Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			if (box != null)
				canvas.drawBitmap(box, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));

			float y = (h - lineHeight * lines.length) / 2 - fm.ascent;
			for (String line : lines) {
				canvas.drawText(line, w / 2f, y, paint);
				y += lineHeight;
			}
			return result;
		} catch (OutOfMemoryError | Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean saveBitmapJPG(Bitmap bitmap, String path, int quality) {
		return saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG, quality);
	}

	public static boolean saveBitmapPNG(Bitmap bitmap, String path, int quality) {
		return saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG, quality);
	}

	private static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
		boolean ok = false;
		FileOutputStream out = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			ok = bitmap.compress(format, quality, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				ok = false;
			}
		}
		Log.d(TAG, "## saveBitmap " + path + " ok = " + ok);
		return ok;
	}

	// Reads the image that source opens twice, for its size and then for its pixels, to fit
	// reqW x reqH; name stands for it in the log
	private static Bitmap decodeFitted(Callable<InputStream> source, int reqW, int reqH, Object name) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			try (InputStream is = source.call()) {
				BitmapFactory.decodeStream(is, null, opts);
			}
			if (opts.outWidth <= 0 || opts.outHeight <= 0)
				return null;

			setDecodeOptions(opts, getSampleSize(opts.outWidth, opts.outHeight, reqW, reqH));
			try (InputStream is = source.call()) {
				return fitBitmap(BitmapFactory.decodeStream(is, null, opts), reqW, reqH);
			}
		} catch (OutOfMemoryError | Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "## decode failed: " + name);
		return null;
	}

	private static void setDecodeOptions(BitmapFactory.Options opts, int inSampleSize) {
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = inSampleSize;
		opts.inMutable = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	// The largest power of 2 that keeps the decoded size at or above the size that fits reqW x reqH
	private static int getSampleSize(int width, int height, int reqW, int reqH) {
		float scale = getFitScale(width, height, reqW, reqH);
		int sampleSize = 1;
		while (sampleSize * 2 * scale <= 1f)
			sampleSize *= 2;
		return sampleSize;
	}

	private static float getFitScale(int width, int height, int reqW, int reqH) {
		float scale = 1f;
		if (reqW > 0)
			scale = Math.min(scale, (float) reqW / width);
		if (reqH > 0)
			scale = Math.min(scale, (float) reqH / height);
		return scale;
	}

	// Scales a decoded bitmap down into reqW x reqH and makes it a mutable ARGB_8888 one
	private static Bitmap fitBitmap(Bitmap bitmap, int reqW, int reqH) {
		if (bitmap == null)
			return null;

		Bitmap result = bitmap;
		float scale = getFitScale(bitmap.getWidth(), bitmap.getHeight(), reqW, reqH);
		if (scale < 1f) {
			result = getScaleBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)));
		} else if (!bitmap.isMutable() || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
			result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		if (result != bitmap)
			bitmap.recycle();
		return result;
	}

	// The largest rect of w x h, centered, with the aspect aspectW : aspectH
	private static Rect getCropRect(int w, int h, int aspectW, int aspectH) {
		if ((long) w * aspectH > (long) h * aspectW) {
			int cw = (int) ((long) h * aspectW / aspectH);
			return new Rect((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
		} else {
			int ch = (int) ((long) w * aspectH / aspectW);
			return new Rect(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
		}
	}

	// src drawn over the mask's size (its own size with no mask), keeping only where the mask is
	// opaque; square first crops src around its center to the mask's aspect (or to a square)
	private static Bitmap cutBitmap(Bitmap src, Bitmap mask, boolean square) {
		try {
			Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
			if (square)
				srcRect = (mask == null) ? getCropRect(src.getWidth(), src.getHeight(), 1, 1) : getCropRect(src.getWidth(), src.getHeight(), mask.getWidth(), mask.getHeight());
			int w = (mask == null) ? srcRect.width() : mask.getWidth();
			int h = (mask == null) ? srcRect.height() : mask.getHeight();
			Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(src, srcRect, new Rect(0, 0, w, h), paint);
			if (mask != null) {
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				canvas.drawBitmap(mask, 0, 0, paint);
			}
			return result;
		} catch (OutOfMemoryError | Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// radius -1 cuts the centered square of src to a circle
	private static Bitmap getRoundRectBitmap(Bitmap src, float radius, float border) {
		try {
			Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
			if (radius < 0) {
				srcRect = getCropRect(src.getWidth(), src.getHeight(), 1, 1);
				radius = srcRect.width() / 2f;
			}
			int w = srcRect.width();
			int h = srcRect.height();
			Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			RectF rect = new RectF(0, 0, w, h);
			canvas.drawRoundRect(rect, radius, radius, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(src, srcRect, rect, paint);

			if (border > 0) {
				paint.setXfermode(null);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(border);
				paint.setColor(Color.WHITE);
				rect.inset(border / 2, border / 2);
				float r = Math.max(0, radius - border / 2);
				canvas.drawRoundRect(rect, r, r, paint);
			}
			return result;
		} catch (OutOfMemoryError | Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// The MediaStore id of the file, or -1
	private static long findImageId(Context cxt, File file) {
		long id = -1;
		Cursor cursor = null;
		try {
			cursor = cxt.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID },
					MediaStore.Images.Media.DATA + "=?", new String[] { file.getAbsolutePath() }, null);
			if (cursor != null && cursor.moveToFirst())
				id = cursor.getLong(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return id;
	}
}
