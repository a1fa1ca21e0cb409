/*
 * ErrorDialogTask is a Runnable that shows an error dialog for a failed camera operation, built on
 * the controller's host activity. Every branch builds its message the same way: a title, then the
 * exception message when there is one, then a reference to where the error occurred. The branches
 * differ only in the title and in the code passed to DialogDismissListener. The secondary
 * constructor takes no mode and so always produces the preview-update variant.
 */
package app.camera2

import android.app.AlertDialog
import java.io.PrintWriter
import java.io.StringWriter

class ErrorDialogTask(
    val error: Exception,
    val controller: CameraController2,
    val mode: Int
) : Runnable {

    constructor(
        controller: CameraController2,
        error: Exception
    ) : this(mode = 0, error = error, controller = controller)


    override fun run() {
        // Mode 0 is a preview update error, 1 is a camera error and any other value is a capture
        // error. Each passes its own code (3, 2, 5) to DialogDismissListener.
        when (mode)
        {
            0 ->
            {
                // The full stack trace is only a fallback text, used when the exception has no
                // stack frames.
                val sWriter = StringWriter()
                error.printStackTrace(PrintWriter(sWriter))
                var errString = sWriter.toString()
                if (error
                        .stackTrace.isNotEmpty()) {
                    errString = ("Error Ref: " + error
                        .stackTrace[0].fileName + " line: " + error.stackTrace[0]
                        .lineNumber)
                }
                val builder = AlertDialog.Builder(
                    controller.hostActivity
                )
                // Each section of the message is separated by a blank line written as CR LF twice.
                var message = "Camera Update Preview Error\r\n\r\n"
                // The message is left out when it is null and also when it is the literal text
                // "null".
                message = if (error.message != null
                    && error.message != "null" ) {
                    message + error.message + "\r\n\r\n"
                } else {
                    message
                }
                message += errString
                builder.setMessage(message)
                builder.setCancelable(true)
                builder.setPositiveButton("OK",
                    DialogDismissListener(
                        3
                    ))
                val alert = builder.create()
                // The dialog is cancelable, so it can also be dismissed without pressing OK.
                alert.show()
            }

            1 ->
            {

                // This builds the message exactly as mode 0 does; only the title and the dismiss
                // code differ.
                val sWriter = StringWriter()
                error.printStackTrace(PrintWriter(sWriter))
                var errString = sWriter.toString()
                if (error
                        .stackTrace.isNotEmpty()) {
                    errString = ("Error Ref: " + error
                        .stackTrace[0].fileName + " line: " + error.stackTrace[0]
                        .lineNumber)
                }
                val builder = AlertDialog.Builder(
                    controller.hostActivity
                )
                var message = "Camera Error\r\n\r\n"
                message = if (error.message != null
                    && error.message != "null" ) {
                    message + error.message + "\r\n\r\n"
                } else {
                    message
                }
                message += errString
                builder.setMessage(message)
                builder.setCancelable(true)
                builder.setPositiveButton("OK",
                    DialogDismissListener(
                        2
                    ))
                val alert = builder.create()
                alert.show()
            }
            else -> {
                //CAPTURE FAILED

            val sWriter = StringWriter()
            // This is the same fallback and top-frame reduction as the other two branches.
            error.printStackTrace(PrintWriter(sWriter))
            var errString = sWriter.toString()
            if (error
                    .stackTrace.isNotEmpty()) {
                errString = ("Error Ref: " + error
                    .stackTrace[0].fileName + " line: " + error.stackTrace[0]
                    .lineNumber)
            }
            val builder = AlertDialog.Builder(
                controller.hostActivity
            )
            // The capture-failure title is the only text that differs from the other branches.
            var message = "Camera Capture Error\r\n\r\n"
            message =
                if (error.message != null && error.message != "null" ) {
                    message + error.message + "\r\n\r\n"
                } else {
                    message
                }
            message += errString
            builder.setMessage(message)
            builder.setCancelable(true)
            builder.setPositiveButton(
                "OK",
                DialogDismissListener(5)
            )
            val alert = builder.create()
            alert.show()
        }
    }
    }
}
