/*
 * Click handler that only dismisses its dialog; the owner is kept but not used in onClick.
 */
package com.prinotra.android.PhotoME;

import android.app.Dialog;
import android.view.View;

final class SaveChangesCloseListener
    implements View.OnClickListener
{

    public final void onClick(View view)
    {
        dialog.dismiss();
    }

    final PhotoEditor owner;
    final Dialog dialog;

    SaveChangesCloseListener(PhotoEditor photoeditor, Dialog dialog)
    {
        owner = photoeditor;
        this.dialog = dialog;
    }
}
