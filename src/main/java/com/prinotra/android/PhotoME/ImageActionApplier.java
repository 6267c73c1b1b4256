/*
 * Commits the editor view's current action to the owner's photo bitmap. In stroke mode it paints
 * the whole photo rectangle with the tool paint, converting the tool size from view to photo units
 * only for that draw. Crop or scale mode swaps in a new bitmap, copies it row by row into
 * NativeFunc and restarts face detection, and other modes only restart face detection. Unless
 * something throws, it ends by pushing pixels to native, and any error shows a toast instead of
 * propagating.
 */
package com.prinotra.android.PhotoME;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.widget.Toast;

import com.prinotra.android.libapi.BitmapHelper;

final class ImageActionApplier
    implements Runnable
{

    final PhotoEditor owner;

    ImageActionApplier(PhotoEditor photoeditor)
    {
        owner = photoeditor;
    }

    public final void run()
    {
        try
        {
            if(owner.editorView.isStrokeMode())
            {
                Rect rect = new Rect(0, 0, owner.photoBitmap.getWidth(), owner.photoBitmap.getHeight());
                Canvas canvas = new Canvas(owner.photoBitmap);
                Matrix matrix = new Matrix();
                // The inverted display matrix maps view units to photo units; with the photo shown
                // at 2x zoom, a 20 px tool becomes 10 photo px.
                owner.editorView.getDisplayMatrix().invert(matrix);
                float viewWidth = owner.editorView.getToolSize();
                float photoWidth = matrix.mapRadius(viewWidth);
                owner.editorView.setToolSize(photoWidth, -1F);
                canvas.drawRect(rect, owner.editorView.getToolPaint());
                // The view-sized tool width is restored so the view keeps drawing strokes at their
                // on-screen size.
                owner.editorView.setToolSize(viewWidth, -1F);
            } else
            if(owner.editorView.isCropMode() || owner.editorView.isScaleMode())
            {
                Bitmap oldBitmap = owner.photoBitmap;
                Rect actionRect = owner.editorView.getActionRect();
                Bitmap cropped;
                if(owner.editorView.isCropMode())
                    cropped = PhotoEditor.getCropBitmap(owner.photoBitmap, actionRect);
                else
                    cropped = BitmapHelper.getScaleBitmap(owner.photoBitmap, actionRect.width(), actionRect.height());
                // When no bitmap is produced the photo is left as it is, but pushPixelsToNative
                // still runs below.
                if(cropped != null)
                {
                    int width = cropped.getWidth();
                    int height = cropped.getHeight();
                    // Native buffers are sized to the new bitmap before any row is copied; one row
                    // buffer of width ints is reused for each of the height rows.
                    NativeFunc.init(width, height);
                    int pixels[] = new int[width];
                    for(int y = 0; y < height; y++)
                    {
                        cropped.getPixels(pixels, 0, width, 0, y, width, 1);
                        NativeFunc.setPhotoRowPixels(0, y, pixels);
                    }

                    owner.photoBitmap = cropped;
                    // The old bitmap is recycled only after photoBitmap points to its replacement.
                    oldBitmap.recycle();
                    owner.editorView.setBitmap(owner.photoBitmap);
                    owner.startFaceDetection(owner.photoBitmap);
                }
            } else
            {
                owner.startFaceDetection(owner.photoBitmap);
            }
            owner.pushPixelsToNative(2);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            // PhotoEditor.instance serves as the toast context because this runnable holds no
            // context of its own.
            Toast.makeText(PhotoEditor.instance, "Out Of Memory!", Toast.LENGTH_LONG).show();
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(PhotoEditor.instance, "Error occurred!", Toast.LENGTH_LONG).show();
        }
    }
}
