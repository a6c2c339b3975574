package com.renlalio.baselibrary

import android.os.Looper
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import java.util.Collections
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

/** The stand-in server of stubs/, started once on a free port; lines holds what it printed. */
object StandIn {
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val url: String by lazy {
        val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UserCenterServer.java", "0")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines.add(it) } }
        "http://127.0.0.1:" + printed("port ")
    }

    /** What the stand-in printed after prefix, e.g. the SMS code it sent to a number. */
    fun printed(prefix: String) = await { lines.toList().lastOrNull { it.startsWith(prefix) } }.removePrefix(prefix)
}

/** Points the library at the stand-in, with no user loaded. */
fun useStandIn() {
    LocationNetworkUtil.host = StandIn.url
    UserInfo2.userInfoLiveData.value = null
}

/** Runs the main looper until value gives something, as the app's callbacks arrive from other threads. */
fun <T : Any> await(value: () -> T?): T {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** An address on this machine where nothing listens. */
fun closedAddress() = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort }
