/*
 * Runs the owner's skew or slim edit on a rectangle off the UI thread, then on success pulls the
 * changed pixels back from native. onPreExecute shows the loading dialog, and onPostExecute hides
 * it and either marks the photo dirty, redraws and sets the undo button's active background, or
 * shows an error toast.
 */
package com.prinotra.android.PhotoME;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.Toast;

final class SkewSlimTask extends AsyncTask<Void, Void, Boolean>
{

    private boolean applySlim()
    {
        try
        {
            // The smoothing flag is passed to native code as 1 or 0.
            int smooth = PhotoEditor.smoothEnabled ? 1 : 0;
            // When skewSlim reports failure, no pixels are pulled and the task reports false.
            if(!owner.skewSlim(rect, mode, amount, smooth))
                return false;
            owner.pullPixelsFromNative(2);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    protected final Boolean doInBackground(Void... params)
    {
        return applySlim();
    }

    protected final void onPostExecute(Boolean applied)
    {
        super.onPostExecute(applied);
        owner.hideLoadingDialog();
        // False comes from either a failed skewSlim or an exception in applySlim.
        if(applied)
        {
            owner.isDirty = true;
            owner.editorView.invalidate();
            owner.undoButton.setBackgroundResource(R.drawable.btn_undo_state);
        } else
        {
            Toast.makeText(PhotoEditor.instance, "Error occurred! ", Toast.LENGTH_LONG).show();
        }
    }

    protected final void onPreExecute()
    {
        super.onPreExecute();
        owner.showLoadingDialog();
    }

    final PhotoEditor owner;
    final Rect rect;
    final int mode;
    final float amount;

    SkewSlimTask(PhotoEditor photoeditor, Rect rect, int mode, float amount)
    {
        owner = photoeditor;
        this.rect = rect;
        this.mode = mode;
        this.amount = amount;
    }

}
