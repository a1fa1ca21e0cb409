package app.tasks;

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
        androidx.fragment.app.l_2 dialog = new androidx.fragment.app.l_2(controller.mainActivity);
        dialog.h("Camera error (code " + code + ")");
        dialog.g();
        dialog.j("OK", new DialogDismissListener(dialogId));
        dialog.a().show();
    }
}
