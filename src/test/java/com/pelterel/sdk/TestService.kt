package com.pelterel.sdk

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.core.SdkManager
import stubs.InitService
import java.nio.file.Paths

/** Starts the stand-in initialize service once and runs Hdk.init against it. */
object TestService {
    private val server by lazy { InitService.start(0, Paths.get("stubs/apps.tsv")) }
    val initUrl: String get() = "http://127.0.0.1:" + server.address.port + "/sdk/index/initialize"

    fun reset() {
        SdkManager.instance.isInitialized = false
        SdkManager.instance.homeData = null
        SdkManager.instance.appContext = null
        SdkManager.instance.initUrl = initUrl
    }

    /** Calls Hdk.init and idles the main looper until its callback answers. */
    fun init(appKey: String?, appSecret: String?): Pair<Int, String?> {
        var result: Pair<Int, String?>? = null
        Hdk.init(RuntimeEnvironment.getApplication(), appKey, appSecret, object : Hdk.InitCallback {
            override fun onResult(code: Int, message: String?) {
                result = code to message
            }
        })
        idleUntil { result != null }
        return result!!
    }

    /** Idles the main looper until [done] holds, for work that a background thread posts there. */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
