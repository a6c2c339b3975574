package com.renlalio.baselibrary.network

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

object LocationNetworkUtil {
    private const val SERVER = "https://service.example"

    /**
     * Where requests to the user-center server go; tests and runs point it at the stand-in in stubs/.
     */
    var host = SERVER

    /**
     * POSTs params as form fields off the main thread; success gets the response body, fail the
     * error text, both on the main thread.
     */
    fun sendPostSecret(address: String, params: Map<String, Any?>, success: (String) -> Unit, fail: (String) -> Unit) {
        thread {
            val result = runCatching {
                val connection = URL(address.replaceFirst(SERVER, host)).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                val form = params.entries.joinToString("&") { (key, value) ->
                    key + "=" + URLEncoder.encode(value?.toString() ?: "", "UTF-8")
                }
                connection.outputStream.use { it.write(form.toByteArray()) }
                connection.inputStream.bufferedReader().use { it.readText() }
            }
            Handler(Looper.getMainLooper()).post {
                result.fold(success) { fail(it.message ?: it.toString()) }
            }
        }
    }
}
