/*
 * Stand-in for the vivo OriginUI dialog (com.originui.widget.dialog.VDialog): the game assistant's
 * confirm dialog for direct charge, with a confirm and a cancel button.
 */
package com.originui.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class VDialog extends AlertDialog {
    VDialog(Context context, DialogInterface.OnClickListener listener) {
        super(context);
        setTitle("Turn on direct charge?");
        setButton(BUTTON_POSITIVE, "Turn on", listener);
        setButton(BUTTON_NEGATIVE, "Cancel", listener);
    }
}
