/*
 * Removes one level of percent-encoding, so "%3A" becomes ":" and "+" a space, and returns the
 * input unchanged when an escape such as "%zz" is malformed.
 */
package sdk.util

import java.net.URLDecoder

object UrlRewriter {
    /**
     * 解码链接 (UTF-8)，无法解码时原样返回
     */
    fun rewrite(url: String): String {
        return try {
            URLDecoder.decode(url, "UTF-8")
        } catch (e: IllegalArgumentException) {
            url
        }
    }
}
