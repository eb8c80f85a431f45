// Stand-in for LottieProgressDialog, which no registry here serves: a modal progress dialog that
// shows its message beside a plain spinning progress bar (no Lottie animation is played, so the
// animation file name is not read).
package com.devhoony.lottieproegressdialog

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class LottieProgressDialog(
    context: Context,
    cancelable: Boolean,
    dialogWidth: Int?,
    dialogHeight: Int?,
    titleVisible: Int?,
    messageVisible: Int?,
    fileName: String?,
    message: String?
) : Dialog(context) {
    init {
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val body = LinearLayout(context)
        body.setPadding(padding, padding, padding, padding)
        body.addView(ProgressBar(context))
        body.addView(TextView(context).apply { text = message; setPadding(padding, 0, 0, 0) })
        setContentView(body)
        setCancelable(cancelable)
    }
}
