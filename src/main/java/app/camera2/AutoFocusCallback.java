/*
 * Finishes a tap-to-focus cycle from camera2 capture callbacks. Mode 0 does the work, and any
 * other mode only forwards completions. A completed frame counts only while the controller's
 * afTriggered flag is set and the request carries the "FOCUS_TAG" tag. Once autofocus reports a
 * locked state, the callback stops the repeating request, clears the flag, idles the trigger and
 * retags the builder "OFF". It then picks an autofocus setup by outcome, posts a CameraTask to the
 * main thread and restarts the repeating request.
 */
package app.camera2;

import android.graphics.PointF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;

// Capture callback that finishes a tap-to-focus request once autofocus locks or fails.
public final class AutoFocusCallback extends CameraCaptureSession.CaptureCallback {
    /**
     * Selects the behaviour: 0 handles tap-to-focus results, and any other value only forwards
     * completions and clears afTriggered on every failure.
     */
    public final int mode;
    /**
     * Controller whose afTriggered flag, capture session, request builder, focus point and camera
     * handler are read and changed here.
     */
    public final CameraController2 camera;

    public AutoFocusCallback(CameraController2 camera, int mode) {
        this.mode = mode;
        this.camera = camera;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        switch (this.mode) {
            case 0:
                util.NullChecks.checkNotNullParameter(session, "session");
                util.NullChecks.checkNotNullParameter(request, "request");
                util.NullChecks.checkNotNullParameter(result, "result");
                super.onCaptureCompleted(session, request, result);
                CameraController2 camera2 = this.camera;
                // Both conditions gate the work. After one locked result the flag is cleared and
                // the builder is retagged "OFF", so later frames from the restarted repeating
                // request fall through to the return below.
                if (camera2.afTriggered && util.NullChecks.areEqual(request.getTag(), "FOCUS_TAG")) {
                    Integer num = result.get(CaptureResult.CONTROL_AF_STATE);
                    // 4: focused and locked, 5: not focused but locked
                    if ((num != null && num.intValue() == 4) || Integer.valueOf(5).equals(result.get(CaptureResult.CONTROL_AF_STATE))) {
                        CameraCaptureSession captureSession = this.camera.captureSession;
                        if (captureSession != null) {
                            try {
                                // Stops the current repeating request before the builder is
                                // changed; a new one is built from the updated builder at the end.
                                captureSession.stopRepeating();
                            } catch (CameraAccessException e) {
                                // sneakyThrow never returns, so the throw keyword only satisfies
                                // the compiler. The checked CameraAccessException leaves this
                                // callback unwrapped.
                                throw sneakyThrow(e);
                            }
                        }
                        CameraController2 camera3 = this.camera;
                        camera3.afTriggered = false;
                        CaptureRequest.Builder builder = camera3.requestBuilder;
                        if (builder != null) {
                            // The second set overwrites this one, so the repeating request ends
                            // up holding 0 (idle) and does not cancel autofocus on every frame.
                            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, 2);
                        }
                        CaptureRequest.Builder builder2 = this.camera.requestBuilder;
                        if (builder2 != null) {
                            builder2.set(CaptureRequest.CONTROL_AF_TRIGGER, 0);
                        }
                        CaptureRequest.Builder builder3 = this.camera.requestBuilder;
                        if (builder3 != null) {
                            builder3.setTag("OFF");
                        }
                        // With focus locked (4), autofocus mode 0 (off) takes the autofocus
                        // routine out of the repeating request, and CameraTask 5 is posted to the
                        // main thread.
                        Integer num2 = result.get(CaptureResult.CONTROL_AF_STATE);
                        if (num2 != null && num2.intValue() == 4) {
                            CaptureRequest.Builder builder4 = this.camera.requestBuilder;
                            if (builder4 != null) {
                                builder4.set(CaptureRequest.CONTROL_AF_MODE, 0);
                            }
                            new Handler(Looper.getMainLooper()).post(new CameraTask(this.camera, 5));
                        } else {
                            Integer num3 = result.get(CaptureResult.CONTROL_AF_STATE);
                            if (num3 != null && num3.intValue() == 5) {
                                // Not focused (5): the focus point is reset to (0, 0) and the
                                // autofocus region is widened to the whole active array at weight
                                // 1000, the highest MeteringRectangle accepts. Then mode 4
                                // (continuous picture) is set and CameraTask 6 is posted.
                                this.camera.focusPoint = new PointF(0.0f, 0.0f);
                                MeteringRectangle meteringRectangle = new MeteringRectangle(this.camera.activeArraySize, 1000);
                                CaptureRequest.Builder builder5 = this.camera.requestBuilder;
                                if (builder5 != null) {
                                    builder5.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{meteringRectangle});
                                }
                                CaptureRequest.Builder builder6 = this.camera.requestBuilder;
                                if (builder6 != null) {
                                    builder6.set(CaptureRequest.CONTROL_AF_MODE, 4);
                                }
                                new Handler(Looper.getMainLooper()).post(new CameraTask(this.camera, 6));
                            }
                        }
                        // Restarts the preview from the updated builder. A null builder goes to
                        // checkNotNull, and any exception from building or starting the request is
                        // posted to the main thread as an ErrorDialogTask instead of being thrown.
                        try {
                            CameraCaptureSession captureSession2 = this.camera.captureSession;
                            if (captureSession2 != null) {
                                CaptureRequest.Builder builder7 = this.camera.requestBuilder;
                                CaptureRequest build = builder7 != null ? builder7.build() : null;
                                util.NullChecks.checkNotNull(build);
                                CameraController2 camera4 = this.camera;
                                captureSession2.setRepeatingRequest(build, camera4.focusCallback, camera4.cameraHandler);
                                return;
                            }
                            // With no session, the repeating request stays stopped.
                            return;
                        } catch (Exception e) {
                            new Handler(Looper.getMainLooper()).post(new ErrorDialogTask(e, this.camera, 2));
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                super.onCaptureCompleted(session, request, result);
                return;
        }
    }

    @Override
    public final void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        switch (this.mode) {
            case 0:
                util.NullChecks.checkNotNullParameter(session, "session");
                util.NullChecks.checkNotNullParameter(request, "request");
                util.NullChecks.checkNotNullParameter(failure, "failure");
                super.onCaptureFailed(session, request, failure);
                CameraController2 camera = this.camera;
                // A failed tagged frame while the flag is set ends the focus attempt: the flag is
                // cleared so later frames are ignored, and CameraTask 4 is posted.
                if (camera.afTriggered && util.NullChecks.areEqual(request.getTag(), "FOCUS_TAG")) {
                    this.camera.afTriggered = false;
                    new Handler(Looper.getMainLooper()).post(new CameraTask(this.camera, 4));
                    return;
                }
                return;
            default:
                util.NullChecks.checkNotNullParameter(session, "session");
                util.NullChecks.checkNotNullParameter(request, "request");
                util.NullChecks.checkNotNullParameter(failure, "failure");
                super.onCaptureFailed(session, request, failure);
                // Other modes clear the flag on any failure, without checking the tag.
                this.camera.afTriggered = false;
                return;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
