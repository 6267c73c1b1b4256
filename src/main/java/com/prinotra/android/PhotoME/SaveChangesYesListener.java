/*
 * Click handler that dismisses its dialog and then asks the owner to show its save dialog with
 * argument 1.
 */
package com.prinotra.android.PhotoME;

import android.app.Dialog;
import android.view.View;

final class SaveChangesYesListener
    implements View.OnClickListener
{

    public final void onClick(View view)
    {
        dialog.dismiss();
        owner.showSaveDialog(1);
    }

    final PhotoEditor owner;
    final Dialog dialog;

    SaveChangesYesListener(PhotoEditor photoeditor, Dialog dialog)
    {
        owner = photoeditor;
        this.dialog = dialog;
    }
}
