/*
 * Click handler that only dismisses the dialog it was given, leaving the editor open.
 */
package com.prinotra.android.PhotoME;

import android.app.Dialog;
import android.view.View;

final class SaveChangesCancelListener
    implements View.OnClickListener
{

    public final void onClick(View view)
    {
        dialog.dismiss();
    }

    final PhotoEditor owner;
    final Dialog dialog;

    SaveChangesCancelListener(PhotoEditor photoeditor, Dialog dialog)
    {
        owner = photoeditor;
        this.dialog = dialog;
    }
}
