/*
 * Click handler that dismisses its dialog and then finishes the owning editor without opening the
 * save dialog.
 */
package com.prinotra.android.PhotoME;

import android.app.Dialog;
import android.view.View;

final class SaveChangesNoListener
    implements View.OnClickListener
{

    public final void onClick(View view)
    {
        dialog.dismiss();
        owner.finish();
    }

    final PhotoEditor owner;
    final Dialog dialog;

    SaveChangesNoListener(PhotoEditor photoeditor, Dialog dialog)
    {
        owner = photoeditor;
        this.dialog = dialog;
    }
}
