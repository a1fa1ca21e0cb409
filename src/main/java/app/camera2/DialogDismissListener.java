package app.camera2;

import android.content.DialogInterface;

import com.caldedor.camflip.MainActivity;

// Closes the dialog; id tells which dialog button it belongs to.
public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final int id;

    public DialogDismissListener(int id) {
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Every branch cancels the dialog. Id 11 and any unlisted id take the default branch, so
        // the ids differ only in which static field is read.
        switch (this.id) {
            case 0:
                dialogInterface.cancel();
                return;
            case 1:
                dialogInterface.cancel();
                return;
            case 2:
                dialogInterface.cancel();
                return;
            case 3:
                dialogInterface.cancel();
                return;
            case 4: {
                int state = CameraSessionCallback.initialState;
                dialogInterface.cancel();
                return;
            }
            case 5: {
                // defaultMode is assigned in a static block, so reading it here initializes
                // AutoFocusCallback if that has not happened yet.
                int mode = AutoFocusCallback.defaultMode;
                dialogInterface.cancel();
                return;
            }
            case 6: {
                int value = CameraOpenCallback.defaultValue;
                dialogInterface.cancel();
                return;
            }
            case 7: {
                int flag = MainActivity.DEFAULT_FLAG;
                dialogInterface.cancel();
                return;
            }
            case 8: {
                int flag = MainActivity.DEFAULT_FLAG;
                dialogInterface.cancel();
                return;
            }
            case 9: {
                int flag = MainActivity.DEFAULT_FLAG;
                dialogInterface.cancel();
                return;
            }
            case 10: {
                int flag = MainActivity.DEFAULT_FLAG;
                dialogInterface.cancel();
                return;
            }
            case 12: {
                int flag = MainActivity.DEFAULT_FLAG;
                dialogInterface.cancel();
                return;
            }
            case 13: {
                int flag = MainActivity.DEFAULT_FLAG;
                dialogInterface.cancel();
                return;
            }
            case 14: {
                int flag = MainActivity.DEFAULT_FLAG;
                dialogInterface.cancel();
                return;
            }
            case 15: {
                int flag = MainActivity.DEFAULT_FLAG;
                dialogInterface.cancel();
                return;
            }
            case 16: {
                int flag = MainActivity.DEFAULT_FLAG;
                dialogInterface.cancel();
                return;
            }
            default: {
                int flag = MainActivity.DEFAULT_FLAG;
                dialogInterface.cancel();
                return;
            }
        }
    }
}
