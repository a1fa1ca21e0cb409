package androidx.fragment.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** The app's alert builder: h sets the message, g makes it cancelable, j adds the positive button. */
public class l_2 {
    private final AlertDialog.Builder builder;

    public l_2(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public void h(CharSequence message) {
        builder.setMessage(message);
    }

    public void g() {
        builder.setCancelable(true);
    }

    public void j(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
    }

    public AlertDialog a() {
        return builder.create();
    }
}
