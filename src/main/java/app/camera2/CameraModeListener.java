/*
 * Forwards a white balance choice to whichever camera backend the activity's controller holds. The
 * checked id is read from the activity's own radio group, not from the callback arguments.
 */
package app.camera2;

import android.widget.RadioGroup;

import com.caldedor.camflip.MainActivity;

// Applies the white balance option chosen in the radio group to the active camera.
public final class CameraModeListener implements RadioGroup.OnCheckedChangeListener {
    public final MainActivity activity;

    public CameraModeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        MainActivity activity = this.activity;
        util.NullChecks.checkNotNullParameter(activity, "this$0");
        app.camera.CameraController cameraController = activity.cameraController;
        util.NullChecks.checkNotNull(cameraController);
        RadioGroup whiteBalanceGroup = activity.whiteBalanceGroup;
        util.NullChecks.checkNotNull(whiteBalanceGroup);
        int checkedRadioButtonId = whiteBalanceGroup.getCheckedRadioButtonId();
        // A non-null service takes priority, and the delegate is used only when service is null.
        // The legacy path gets a zero-based index and the camera2 path gets the raw id, so checked
        // id 3 becomes index 2 or mode 3.
        CameraController legacy = (CameraController) cameraController.service;
        if (legacy != null) {
            legacy.setWhiteBalanceIndex(checkedRadioButtonId - 1);
            return;
        }
        CameraController2 camera2 = (CameraController2) cameraController.delegate;
        util.NullChecks.checkNotNull(camera2);
        camera2.setWhiteBalanceMode(checkedRadioButtonId);
    }
}
