/*
 * Stand-in for the vivo OriginUI dialog builder (com.originui.widget.dialog.u) of the game
 * assistant: it builds the direct-charge confirm dialog.
 */
package com.originui.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;

public class u {
    private final Context context;
    private final DialogInterface.OnClickListener listener;

    public u(Context context, DialogInterface.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public VDialog create() {
        return new VDialog(context, listener);
    }
}
