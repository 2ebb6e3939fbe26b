/*
 * Stand-in for the game assistant's dialog helper (com.vivo.gameassistant.utils.l): o builds the
 * stock dialog from its builder, through the libxposed stand-in so that the module's hook sees it.
 */
package com.vivo.gameassistant.utils;

import com.originui.widget.dialog.VDialog;
import com.originui.widget.dialog.u;

import io.github.libxposed.api.XposedModule;

public class l {
    public static VDialog o(u builder, int style) {
        return (VDialog) XposedModule.call(l.class, "o", null, builder::create, builder, style);
    }
}
