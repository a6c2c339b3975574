package com.renlalio.baselibrary

import android.content.Context

/**
 * Set once by BaseApplication when the program starts.
 */
object BaseConstant {
    lateinit var context: Context
    lateinit var versionName: String
    lateinit var channel: String
}
