/*
 * Each run builds and shows a new cancelable dialog on controller.mainActivity with the code in
 * its message, so it must run on that activity's UI thread while the activity is showing. The OK
 * button's listener is made from dialogId.
 */
package app.tasks;

import android.app.AlertDialog;

import app.camera2.CameraController;
import app.camera2.DialogDismissListener;

/** Shows a legacy camera error code in a dialog; dialogId picks the OK button's listener. */
public final class ErrorMessageTask implements Runnable {
    public final int code;
    public final int dialogId;
    public final CameraController controller;

    public ErrorMessageTask(int code, int dialogId, CameraController controller) {
        this.code = code;
        this.dialogId = dialogId;
        this.controller = controller;
    }

    @Override
    public void run() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(controller.mainActivity);
        dialog.setMessage("Camera error (code " + code + ")");
        dialog.setCancelable(true);
        dialog.setPositiveButton("OK", new DialogDismissListener(dialogId));
        dialog.create().show();
    }
}
