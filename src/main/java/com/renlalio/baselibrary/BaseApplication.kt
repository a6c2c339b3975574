/*
 * Fills BaseConstant with the application context, the version name and the CHANNEL meta-data
 * value as the process starts; a missing version name or channel becomes an empty string.
 */
package com.renlalio.baselibrary

import android.app.Application
import android.content.pm.PackageManager

class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        BaseConstant.context = this
        BaseConstant.versionName = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        BaseConstant.channel = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("CHANNEL") ?: ""
    }
}
