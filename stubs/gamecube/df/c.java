/*
 * Stand-in for the game assistant's direct-charge controller (df.c). p0 asks to turn direct
 * charge on or off and logs what it was asked under the tag "gamecube"; the global controller (h)
 * asks the user first with the stock confirm dialog, whose confirm button (d) turns it on. p0 and
 * d.onClick run through the libxposed stand-in so that the module's hooks see them.
 */
package df;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.originui.widget.dialog.u;
import com.vivo.common.a;
import com.vivo.gameassistant.utils.l;

import io.github.libxposed.api.XposedModule;

public class c {
    /** Told the outcome of a request. */
    public interface b {
        void a(boolean open);
    }

    final Context context;
    boolean h;
    private boolean open;

    public c(Context context) {
        this(context, a.q().h1());
    }

    public c(Context context, boolean global) {
        this.context = context;
        h = global;
    }

    public boolean isOpen() {
        return open;
    }

    public void p0(boolean on, b callback) {
        XposedModule.call(c.class, "p0", this, () -> {
            Log.i("gamecube", "p0(" + on + ") asked of the " + (h ? "global" : "in-game")
                    + " controller");
            if (on && h && !open) l.o(new u(context, new d(this)), 0).show();
            else set(on, callback);
            return null;
        }, on, callback);
    }

    void set(boolean on, b callback) {
        Log.i("gamecube", "direct charge " + (on ? "on" : "off"));
        open = on;
        if (callback != null) callback.a(on);
    }

    /** The confirm dialog's listener. */
    public static class d implements DialogInterface.OnClickListener {
        final c a;

        d(c controller) {
            a = controller;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            XposedModule.call(d.class, "onClick", this, () -> {
                if (which == DialogInterface.BUTTON_POSITIVE) a.set(true, null);
                dialog.dismiss();
                return null;
            }, dialog, which);
        }
    }
}
