/*
 * Click listener for dialog buttons that cancels the dialog it is attached to. The which argument
 * is ignored, and the id, set once in the constructor, only selects a switch branch.
 */
package app.camera2;

import android.content.DialogInterface;

// Closes the dialog; id tells which dialog button it belongs to.
public final class DialogDismissListener implements DialogInterface.OnClickListener {
    /**
     * Set by the creator; CameraMessageTask passes 1 for its error dialog's OK button.
     */
    public final int id;

    public DialogDismissListener(int id) {
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Every branch cancels the dialog. Id 11 and any unlisted id take the default branch.
        switch (this.id) {
            case 0:
                // Unlike dismiss, cancel also runs any OnCancelListener registered on the dialog
                // before closing it.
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
                dialogInterface.cancel();
                return;
            }
            case 5: {
                dialogInterface.cancel();
                return;
            }
            case 6: {
                dialogInterface.cancel();
                return;
            }
            case 7: {
                dialogInterface.cancel();
                return;
            }
            case 8: {
                dialogInterface.cancel();
                return;
            }
            case 9: {
                dialogInterface.cancel();
                return;
            }
            case 10: {
                dialogInterface.cancel();
                return;
            }
            case 12: {
                dialogInterface.cancel();
                return;
            }
            case 13: {
                dialogInterface.cancel();
                return;
            }
            case 14: {
                dialogInterface.cancel();
                return;
            }
            case 15: {
                dialogInterface.cancel();
                return;
            }
            case 16: {
                dialogInterface.cancel();
                return;
            }
            default: {
                dialogInterface.cancel();
                return;
            }
        }
    }
}
