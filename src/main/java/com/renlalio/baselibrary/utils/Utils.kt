package com.renlalio.baselibrary.utils

import android.content.Context
import android.util.Log
import android.widget.Toast

fun iLog(msg: String, tag: String = "baselibrary") {
    Log.i(tag, msg)
}

fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/**
 * Records a click event. A plain stand-in: no analytics service is part of this project, so the
 * event is only logged.
 */
fun clickStatistics(event: String) {
    iLog(event, "clickStatistics")
}
