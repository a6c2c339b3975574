/*
 * A dialog built from the dialog_loading layout that the back key can't cancel; setTitleText
 * rewrites the text of its loadingText view.
 */
package com.renlalio.baselibrary.dialog.loaddialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.renlalio.baselibrary.R

class LoadingDialog(context: Context) : Dialog(context) {
    init {
        setContentView(R.layout.dialog_loading)
        setCancelable(false)
    }

    fun setTitleText(text: String) {
        findViewById<TextView>(R.id.loadingText).text = text
    }
}
