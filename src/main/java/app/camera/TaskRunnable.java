/*
 * Runs one of several small UI, storage and startup jobs chosen by a type code, so one Runnable
 * class can be posted with different target and argument pairs. Codes 3 and 4 fill a white-balance
 * radio group, from a Camera.Parameters-based controller or from a camera2 controller with numeric
 * mode codes. Code 5 shows a camera-connect error, and code 6 saves a bitmap as JPEG under
 * Pictures/CamFlip+, through MediaStore or a plain file depending on API level. The default case
 * shows a loaded image, or an error dialog, and then releases the camera. Code 0 runs a wrapped
 * task and reports completion to a lock, 1 applies a typeface, and 2 schedules profile
 * installation after a delay.
 */
package app.camera;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.os.HandlerCompat;
import androidx.profileinstaller.ProfileInstallerInitializer;

import app.camera2.CameraController;
import app.camera2.CameraController2;
import app.camera2.DelayedRunnable;
import app.camera2.DialogDismissListener;
import app.camera2.MediaScanListener;
import app.camera2.OrientationTracker;

import com.caldedor.camflip.MainActivity;
import com.caldedor.camflip.ZoomImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.Random;

import kotlin.collections.IntIterator;
import kotlin.jvm.internal.ArrayIteratorsKt;

import profile.ProfileInstallTask;
import util.ImageHolder;
import util.NullChecks;

/**
 * Dispatches on type, and each case casts target and argument to its own pair of classes, so the
 * constructor arguments must match the type code or run() throws ClassCastException. Every code
 * outside 0 to 6 runs the default case.
 */
public final class TaskRunnable implements Runnable {
    public final Object target;
    public final int type;
    public final Object argument;

    public TaskRunnable(Object target, int type, Object argument) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        Object argument = this.argument;
        Object target = this.target;
        switch (this.type) {
            case 0:
                TaskLock lock = (TaskLock) target;
                Runnable runnable = (Runnable) argument;
                // getClass() acts only as a null check: a null lock throws NullPointerException
                // before the try, so neither the task nor onTaskDone runs.
                lock.getClass();
                // The finally block calls onTaskDone even when the wrapped task throws; that
                // exception still propagates after it.
                try {
                    runnable.run();
                    return;
                } finally {
                    lock.onTaskDone();
                }
            case 1:
                ((NullChecks) target).applyTypeface((Typeface) argument);
                return;
            case 2:
                ProfileInstallerInitializer initializer = (ProfileInstallerInitializer) target;
                Context context = (Context) argument;
                initializer.getClass();
                // From API 28 the main-looper handler is asynchronous, so its messages are not
                // held behind sync barriers; older levels get a plain main-thread handler.
                Handler handler = Build.VERSION.SDK_INT >= 28
                        ? HandlerCompat.createAsync(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // Random extra delay on top of the fixed five seconds
                int delayJitter = new Random().nextInt(1000);
                // Example: a jitter of 437 posts the task 5437 ms later; the full range is 5000 to
                // 5999 ms, and ProfileInstallTask with code 0 then runs on the main thread.
                handler.postDelayed(new ProfileInstallTask(context, 0), delayJitter + 5000);
                return;
            case 3:
                CameraController cameraController = (CameraController) target;
                ViewGroup viewGroup = (RadioGroup) argument;
                NullChecks.checkParameterIsNotNull(cameraController, "this$0");
                NullChecks.checkParameterIsNotNull(viewGroup, "$rgWhiteBalance");
                Camera.Parameters parameters = cameraController.parameters;
                // A null parameters object yields a null current mode rather than an exception.
                String whiteBalance = parameters != null ? parameters.getWhiteBalance() : null;
                Iterator it = cameraController.whiteBalanceModes.iterator();
                // Ids start at 1 and follow list order, so a button's position in
                // whiteBalanceModes is always buttonId - 1.
                int buttonId = 1;
                while (it.hasNext()) {
                    String mode = (String) it.next();
                    AppCompatRadioButton radioButton = new AppCompatRadioButton(cameraController.mainActivity, null, 0);
                    radioButton.setText(mode);
                    radioButton.setTextColor(Color.WHITE);
                    radioButton.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    NullChecks.setButtonTint(radioButton, ColorStateList.valueOf(Color.WHITE));
                    radioButton.setId(buttonId);
                    // When a restore is pending, the saved index picks the button, e.g.
                    // pendingWhiteBalance 2 checks the third button with id 3; otherwise the
                    // button whose mode name equals the camera's current white balance is checked.
                    if (cameraController.needsRestore ? cameraController.pendingWhiteBalance == buttonId - 1 : NullChecks.areEqual(mode, whiteBalance)) {
                        radioButton.setChecked(true);
                    }
                    buttonId++;
                    viewGroup.addView(radioButton);
                }
                // The heading text is set only after every button has been added.
                TextView textView = cameraController.mainActivity.wbModeTitle;
                NullChecks.checkNotNull(textView);
                textView.setText("White Balance Mode");
                return;
            case 4:
                CameraController2 cameraController2 = (CameraController2) target;
                int[] modes = (int[]) argument;
                NullChecks.checkParameterIsNotNull(cameraController2, "this$0");
                ViewGroup viewGroup2 = cameraController2.radioGroup;
                NullChecks.checkNotNull(viewGroup2);
                // Old buttons are removed first, so running the job again rebuilds the list
                // instead of appending a second copy.
                viewGroup2.removeAllViews();
                // A null modes array gives no iterator; it reaches checkNotNull on the first pass,
                // before hasNext is ever called.
                IntIterator whiteBalanceIterator = modes != null ? ArrayIteratorsKt.iterator(modes) : null;
                while (true) {
                    NullChecks.checkNotNull(whiteBalanceIterator);
                    if (!whiteBalanceIterator.hasNext()) {
                        return;
                    }
                    int modeId = whiteBalanceIterator.nextInt();
                    String label;
                    // Codes 1 to 8 get a label; any other value, such as 0, hits continue and gets
                    // no button, so button ids need not be contiguous.
                    switch (modeId) {
                        case 1:
                            label = "Auto White Balance";
                            break;
                        case 2:
                            label = "Incandescent";
                            break;
                        case 3:
                            label = "Fluorescent";
                            break;
                        case 4:
                            label = "Warm Fluorescent";
                            break;
                        case 5:
                            label = "Daylight";
                            break;
                        case 6:
                            label = "Cloudy Daylight";
                            break;
                        case 7:
                            label = "Twilight";
                            break;
                        case 8:
                            label = "Shade";
                            break;
                        default:
                            continue;
                    }
                    AppCompatRadioButton radioButton2 = new AppCompatRadioButton(cameraController2.hostActivity, null, 0);
                    radioButton2.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    radioButton2.setText(label);
                    radioButton2.setTextColor(Color.WHITE);
                    radioButton2.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    NullChecks.setButtonTint(radioButton2, ColorStateList.valueOf(Color.WHITE));
                    // The id is the mode code itself, so the group's checked id equals the chosen
                    // code, e.g. the Daylight button has id 5.
                    radioButton2.setId(modeId);
                    // While needsRestore is set the code is compared with pendingWhiteBalance instead
                    // of whiteBalanceMode.
                    if (cameraController2.needsRestore ? modeId == cameraController2.pendingWhiteBalance : modeId == cameraController2.whiteBalanceMode) {
                        radioButton2.setChecked(true);
                    }
                    ViewGroup viewGroup3 = cameraController2.radioGroup;
                    NullChecks.checkNotNull(viewGroup3);
                    viewGroup3.addView(radioButton2);
                }
            case 5:
                CameraController2 errorController = (CameraController2) target;
                String errorMsg = (String) argument;
                NullChecks.checkParameterIsNotNull(errorController, "this$0");
                NullChecks.checkParameterIsNotNull(errorMsg, "$errorMsg");
                // The dialog is built on the camera2 controller's host activity and only offers an
                // OK button that dismisses it.
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(errorController.hostActivity);
                errorDialog.setMessage("Error when trying to connect camera - ".concat(errorMsg));
                errorDialog.setCancelable(true);
                errorDialog.setPositiveButton("OK", new DialogDismissListener(6));
                errorDialog.create().show();
                return;
            case 6:
                MainActivity mainActivity = (MainActivity) target;
                Bitmap bitmap = (Bitmap) argument;
                NullChecks.checkParameterIsNotNull(mainActivity, "this$0");
                NullChecks.checkParameterIsNotNull(bitmap, "$outputbitmap");
                // Only the last two digits of the millisecond clock are kept, 0 to 99, and %03d
                // pads them to three characters, e.g. 42 becomes 042.
                long millis = System.currentTimeMillis() % 100;
                StringBuilder sb = new StringBuilder();
                sb.append("IMG_");
                sb.append(String.valueOf(DateFormat.format("yyyyMMdd_kkmmss_", new Date())));
                String millisText = String.format("%03d", Arrays.copyOf(new Object[]{Long.valueOf(millis)}, 1));
                NullChecks.checkExpressionValueIsNotNull(millisText, "format(format, *args)");
                sb.append(millisText);
                sb.append(".jpg");
                // The result has the form IMG_yyyyMMdd_kkmmss_NNN.jpg, e.g. ending in _042.jpg;
                // two saves in the same second differ only by that suffix.
                String fileName = sb.toString();
                try {
                    int sdkInt = Build.VERSION.SDK_INT;
                    OutputStream outputStream;
                    String outPath;
                    // From API 29 the image is inserted through MediaStore with a relative path,
                    // so no directory is made here and outPath stays empty, since only the scan
                    // below API 29 reads it.
                    if (sdkInt >= 29) {
                        ContentResolver contentResolver = mainActivity.getContentResolver();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                        StringBuilder relativePath = new StringBuilder();
                        relativePath.append(Environment.DIRECTORY_PICTURES);
                        relativePath.append(File.separator);
                        relativePath.append("CamFlip+");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath.toString());
                        Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        Objects.requireNonNull(imageUri);
                        outputStream = contentResolver.openOutputStream(imageUri);
                        outPath = "";
                    } else {
                        StringBuilder dirPath = new StringBuilder();
                        dirPath.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString());
                        dirPath.append(File.separator);
                        dirPath.append("CamFlip+");
                        File directory = new File(dirPath.toString());
                        // If the directory cannot be made, the dialog is shown but the save goes
                        // on; opening the file in a missing directory then throws
                        // FileNotFoundException, reported by the first handler.
                        if (!directory.exists() && !directory.mkdirs()) {
                            AlertDialog.Builder dirErrorDialog = new AlertDialog.Builder(mainActivity);
                            StringBuilder dirMessage = new StringBuilder();
                            dirMessage.append("Error creating directory ");
                            dirMessage.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                            dirErrorDialog.setMessage(dirMessage.toString());
                            dirErrorDialog.setCancelable(true);
                            dirErrorDialog.setPositiveButton("OK", new DialogDismissListener(12));
                            dirErrorDialog.create().show();
                        }
                        File outFile = new File(directory, fileName);
                        String outFilePath = outFile.toString();
                        NullChecks.checkExpressionValueIsNotNull(outFilePath, "outFile.toString()");
                        outputStream = new FileOutputStream(outFile);
                        outPath = outFilePath;
                    }
                    // openOutputStream can return null, in which case nothing is written and
                    // neither the shutter sound nor the follow-up task runs.
                    if (outputStream != null) {
                        // JPEG quality is 60 of 100; the stream is flushed and closed before any
                        // scan so the scanner reads the complete file.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
                        outputStream.flush();
                        outputStream.close();
                        // Below API 29 the file is written outside MediaStore, so a scan adds it
                        // to the media index; the MediaStore insert already does this on newer
                        // levels.
                        if (sdkInt < 29) {
                            MediaScannerConnection.scanFile(mainActivity, new String[]{outPath}, null, new MediaScanListener());
                        }
                        // The shutter sound and the DelayedRunnable with code 7 follow only a
                        // completed write.
                        mainActivity.playShutterSound();
                        new Handler(Looper.getMainLooper()).post(new DelayedRunnable(mainActivity, 7));
                    }
                } catch (FileNotFoundException e) {
                    StringWriter stringWriter = new StringWriter();
                    e.printStackTrace(new PrintWriter(stringWriter));
                    String errorDetail = stringWriter.toString();
                    NullChecks.checkExpressionValueIsNotNull(errorDetail, "sw.toString()");
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    NullChecks.checkExpressionValueIsNotNull(stackTrace, "e.stackTrace");
                    // With at least one frame, the full stack trace text is replaced by a short
                    // reference to the top frame's file and line; the full text is kept only for
                    // an empty trace.
                    if (stackTrace.length != 0) {
                        StringBuilder errorRef = new StringBuilder();
                        errorRef.append("Error Ref: ");
                        errorRef.append(stackTrace[0].getFileName());
                        errorRef.append(" line: ");
                        errorRef.append(stackTrace[0].getLineNumber());
                        errorDetail = errorRef.toString();
                    }
                    AlertDialog.Builder notFoundDialog = new AlertDialog.Builder(mainActivity);
                    StringBuilder notFoundMessage = new StringBuilder();
                    // The exception message is inserted between blank lines only when one is
                    // present, and the detail text follows it.
                    notFoundMessage.append((e.getMessage() == null || e.getMessage() == "null") ? "Error Saving Image (File Not Found Exception)\r\n\r\n" : "Error Saving Image (File Not Found Exception)\r\n\r\n" + e.getMessage() + "\r\n\r\n");
                    notFoundMessage.append(errorDetail);
                    notFoundDialog.setMessage(notFoundMessage.toString());
                    notFoundDialog.setCancelable(true);
                    notFoundDialog.setPositiveButton("OK", new DialogDismissListener(13));
                    notFoundDialog.create().show();
                } catch (IOException ioException) {
                    StringWriter ioWriter = new StringWriter();
                    ioException.printStackTrace(new PrintWriter(ioWriter));
                    String ioDetail = ioWriter.toString();
                    NullChecks.checkExpressionValueIsNotNull(ioDetail, "sw.toString()");
                    StackTraceElement[] ioStackTrace = ioException.getStackTrace();
                    NullChecks.checkExpressionValueIsNotNull(ioStackTrace, "e.stackTrace");
                    if (ioStackTrace.length != 0) {
                        StringBuilder ioRef = new StringBuilder();
                        ioRef.append("Error Ref: ");
                        ioRef.append(ioStackTrace[0].getFileName());
                        ioRef.append(" line: ");
                        ioRef.append(ioStackTrace[0].getLineNumber());
                        ioDetail = ioRef.toString();
                    }
                    AlertDialog.Builder ioErrorDialog = new AlertDialog.Builder(mainActivity);
                    StringBuilder ioMessage = new StringBuilder();
                    ioMessage.append((ioException.getMessage() == null || ioException.getMessage() == "null") ? "Error Saving Image (File I/O Exception)\r\n\r\n" : "Error Saving Image (File I/O Exception)\r\n\r\n" + ioException.getMessage() + "\r\n\r\n");
                    ioMessage.append(ioDetail);
                    ioErrorDialog.setMessage(ioMessage.toString());
                    ioErrorDialog.setCancelable(true);
                    ioErrorDialog.setPositiveButton("OK", new DialogDismissListener(14));
                    ioErrorDialog.create().show();
                }
                return;
            default:
                MainActivity activity = (MainActivity) target;
                ImageHolder imageHolder = (ImageHolder) argument;
                NullChecks.checkParameterIsNotNull(activity, "this$0");
                NullChecks.checkParameterIsNotNull(imageHolder, "$imageBitmap");
                ZoomImageView zoomImageView = activity.zoomView;
                if (zoomImageView != null) {
                    // The orientation tracker is a lazily made singleton, created with this
                    // activity on first use and shared afterwards.
                    if (OrientationTracker.instance == null) {
                        OrientationTracker.instance = new OrientationTracker(activity);
                    }
                    OrientationTracker orientationTracker = OrientationTracker.instance;
                    NullChecks.checkNotNull(orientationTracker);
                    // Orientation is applied only when the zoom view exists, and before any bitmap
                    // is set on it.
                    zoomImageView.setOrientation(orientationTracker.orientation);
                }
                Bitmap loadedBitmap = imageHolder.bitmap;
                // A null bitmap in the holder is reported with an error dialog instead of an
                // image.
                if (loadedBitmap != null) {
                    ZoomImageView imageView = activity.zoomView;
                    if (imageView != null) {
                        imageView.setImageBitmap(loadedBitmap);
                    }
                } else {
                    AlertDialog.Builder loadErrorDialog = new AlertDialog.Builder(activity);
                    loadErrorDialog.setMessage("Error Loading Image File\r\n\r\n");
                    loadErrorDialog.setCancelable(true);
                    loadErrorDialog.setPositiveButton("OK", new DialogDismissListener(17));
                    loadErrorDialog.create().show();
                }
                // The camera is released in both branches, after the image or the error dialog has
                // been shown.
                activity.releaseCamera();
                return;
        }
    }
}
