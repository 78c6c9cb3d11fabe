/*
 * Posts form-encoded parameters on a new thread, parses the JSON reply with Gson into a code, a
 * message and a HomePageDataBean, and hands the outcome back on the main looper. Success needs
 * code 200 and non-null data; every other case, exceptions included, reaches onInitError.
 */
package sdk.support.internal.net

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.pelterel.sdk.entry.HomePageDataBean
import sdk.callback.InitResultListener
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object HttpClientHolder {
    /**
     * Mirrors the reply's top-level keys code, msg and data for Gson.
     */
    private class InitResponse(val code: Int, val msg: String?, val data: HomePageDataBean?)

    /**
     * 在子线程以表单提交参数，在主线程回调结果
     */
    fun sendAsync(url: String, method: String, params: Map<String, String?>, listener: InitResultListener) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            // Stays -1 when the request throws or the reply cannot be parsed.
            var code = -1
            var message: String
            var data: HomePageDataBean? = null
            try {
                val body = params.entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value ?: "", "UTF-8")
                }
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Codes of 400 and above read errorStream so a JSON error body is still parsed; a
                // null errorStream leaves the text null.
                val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }
                // Gson returns null for null or empty text, which makes the code -1 below.
                val response: InitResponse? = Gson().fromJson(text, InitResponse::class.java)
                data = response?.data
                // A 200 without data becomes -1 so success never arrives empty; a reply such as
                // {"code":402} keeps 402.
                code = if (response == null || (response.code == 200 && data == null)) -1 else response.code
                message = response?.msg ?: "返回数据无法解析"
            } catch (e: Exception) {
                message = "网络请求失败: " + e.message
            }
            // Copied into a val because the posted lambda cannot smart-cast the captured var.
            val result = data
            mainHandler.post {
                if (code == 200 && result != null) listener.onInitSuccess(result) else listener.onInitError(code, message)
            }
        }.start()
    }
}
