/*
 * Sends the outcome of SDK initialization to a SdkManager and to the optional host callback, one
 * onResult call per outcome. Both outcomes set isInitialized; success also stores the home page
 * data.
 */
package sdk.core

import android.util.Log
import com.pelterel.sdk.Hdk
import com.pelterel.sdk.entry.HomePageDataBean
import sdk.callback.InitResultListener

class InitCallbackAdapter(val manager: SdkManager, val callback: Hdk.InitCallback?) : InitResultListener {
  override fun onInitError(errorCode: Int, errorMessage: String) {
    this.manager.isInitialized = true
    if (this.manager.isDebugLogging) {
      Log.e("示例SDK", "errorCode : " + errorCode + ", message : " + errorMessage)
    }
    this.callback?.onResult(errorCode, errorMessage)
  }

  override fun onInitSuccess(homePageDataBean: HomePageDataBean) {
    this.manager.isInitialized = true
    // homeData is stored before the callback runs, so code reacting to onResult can already read
    // it.
    this.manager.homeData = homePageDataBean
    val errorCode: Int = 200
    val message: String = "初始化成功"
    this.callback?.onResult(errorCode, message)
    if (this.manager.isDebugLogging) {
      Log.e("示例SDK", "errorCode : " + errorCode + ", message : " + message)
    }
  }
}
