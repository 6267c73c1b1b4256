package com.prinotra.android.PhotoME;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.widget.Toast;

import com.prinotra.android.libapi.BitmapHelper;

/**
 * Commits the current editor mode to photoBitmap. Fill paints the whole photo, crop or resize
 * replaces it, and any other mode only reruns face detection. Every path that doesn't throw ends
 * by pushing pixels to native buffer 2.
 */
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
            if(owner.editorView.isCropMode())
            {
                Rect rect = new Rect(0, 0, owner.photoBitmap.getWidth(), owner.photoBitmap.getHeight());
                Canvas canvas = new Canvas(owner.photoBitmap);
                Matrix matrix = new Matrix();
                // The stroke width is in view units, so mapping it through the inverse view matrix
                // gives photo pixels. For example, at 2x zoom a 20 px stroke becomes 10. The old
                // width is restored afterwards.
                owner.editorView.getDisplayMatrix().invert(matrix);
                float f = owner.editorView.getToolValue();
                float f1 = matrix.mapRadius(f);
                owner.editorView.applyToolPoint(f1, -1F);
                canvas.drawRect(rect, owner.editorView.getToolPaint());
                owner.editorView.applyToolPoint(f, -1F);
            } else
            if(owner.editorView.isRotateMode() || owner.editorView.isFlipMode())
            {
                Bitmap bitmap = owner.photoBitmap;
                Rect rect1 = owner.editorView.getActionRect();
                Bitmap cropped;
                if(owner.editorView.isRotateMode())
                    cropped = PhotoEditor.getCropBitmap(owner.photoBitmap, rect1);
                else
                    cropped = BitmapHelper.getScaleBitmap(owner.photoBitmap, rect1.width(), rect1.height());
                // A null result leaves the photo unchanged, and pixels are still pushed.
                if(cropped != null)
                {
                    int j = cropped.getWidth();
                    int k;
                    // Resizes the native buffer to the new bitmap, then copies it one row at a
                    // time so only width ints are held at once.
                    NativeFunc.init(j, k = cropped.getHeight());
                    int pixels[] = new int[j];
                    for(int l = 0; l < k; l++)
                    {
                        cropped.getPixels(pixels, 0, j, 0, l, j, 1);
                        NativeFunc.setPhotoRowPixels(0, l, pixels);
                    }

                    // The owner is switched to the new bitmap before the old one is recycled, so
                    // it never points at a recycled bitmap.
                    owner.photoBitmap = cropped;
                    bitmap.recycle();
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
            // Out-of-memory is caught on its own so it gets its own message.
            e.printStackTrace();
            Toast.makeText(PhotoEditor.instance, "Out Of Memory!", 1).show();
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(PhotoEditor.instance, "Error occurred!", 1).show();
        }
        return;
    }
}
