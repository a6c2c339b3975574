/*
 * Wraps the private base_library SharedPreferences for strings; getInstance builds a new wrapper
 * on each call and throws unless BaseApplication has already set BaseConstant.context.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import android.content.SharedPreferences
import com.renlalio.baselibrary.BaseConstant

class SPUtil private constructor(private val preferences: SharedPreferences) {

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    companion object {
        fun getInstance() = SPUtil(BaseConstant.context.getSharedPreferences("base_library", Context.MODE_PRIVATE))
    }
}
