/*
 * Runs one UI action on the main activity, chosen by id. Id 0 writes a not-available notice into
 * the white balance title, and 1 and 2 show a focus result message and then call
 * scheduleDelayedTask. Ids 3 and 4 re-enable the switch-camera button, and any other id shows a
 * cancelable error dialog.
 */
package app.camera2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.caldedor.camflip.MainActivity;

// UI updates posted to the main thread by the camera controller; id selects the action.
public final class CameraMessageTask implements Runnable {
    /**
     * Values 0 to 4 have their own branch; every other value, including negatives, shows the error
     * dialog.
     */
    public final int id;
    public final CameraController target;

    public CameraMessageTask(CameraController target, int id) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void run() {
        int id = this.id;
        CameraController perf = this.target;
        switch (id) {
            case 0:
                util.NullChecks.checkNotNullParameter(perf, "this$0");
                MainActivity mainActivity = perf.mainActivity;
                TextView view = mainActivity.wbModeTitle;
                util.NullChecks.checkNotNull(view);
                // The \r\n breaks split the notice over three lines of the TextView.
                view.setText("White Balance Mode\r\nnot available on\r\nthis camera.");
                return;
            case 1:
                util.NullChecks.checkNotNullParameter(perf, "this$0");
                MainActivity mainActivity2 = perf.mainActivity;
                mainActivity2.showMessage("(focus set)");
                mainActivity2.scheduleDelayedTask();
                return;
            case 2:
                util.NullChecks.checkNotNullParameter(perf, "this$0");
                MainActivity mainActivity3 = perf.mainActivity;
                mainActivity3.showMessage("(focus failed)");
                mainActivity3.scheduleDelayedTask();
                return;
            case 3:
                util.NullChecks.checkNotNullParameter(perf, "this$0");
                View view2 = perf.mainActivity.switchCameraButton;
                // The button may be null, in which case nothing happens.
                if (view2 != null) {
                    view2.setEnabled(true);
                    return;
                }
                return;
            case 4:
                util.NullChecks.checkNotNullParameter(perf, "this$0");
                View view3 = perf.mainActivity.switchCameraButton;
                if (view3 != null) {
                    view3.setEnabled(true);
                    return;
                }
                return;
            default:
                util.NullChecks.checkNotNullParameter(perf, "this$0");
                AlertDialog.Builder dialog = new AlertDialog.Builder(perf.mainActivity);
                dialog.setMessage("Camera error caused by media server");
                dialog.setCancelable(true);
                // Listener id 1 only cancels the dialog when OK is pressed.
                dialog.setPositiveButton("OK", new DialogDismissListener(1));
                dialog.create().show();
                return;
        }
    }
}
