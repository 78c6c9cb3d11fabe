/*
 * HttpClientHolder calls one of these once per request, on the main thread.
 */
package sdk.callback

import com.pelterel.sdk.entry.HomePageDataBean

interface InitResultListener {
    fun onInitSuccess(homePageDataBean: HomePageDataBean)

    fun onInitError(errorCode: Int, errorMessage: String)
}
