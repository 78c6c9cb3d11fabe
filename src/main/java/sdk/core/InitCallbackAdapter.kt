package sdk.core

import android.util.Log
import com.pelterel.sdk.Hdk
import com.pelterel.sdk.entry.HomePageDataBean
import sdk.callback.InitResultListener

class InitCallbackAdapter(manager: SdkManager, callback: Hdk.InitCallback?) : InitResultListener {
  val manager: SdkManager = manager
  val callback: Hdk.InitCallback? = callback

  override fun onInitError(errorCode: Int, errorMessage: String) {
    this.manager.isInitialized = true
    if (this.manager.isDebugLogging) {
      Log.e("示例SDK", "errorCode : " + errorCode + ", message : " + errorMessage)
    }
    this.callback?.onResult(errorCode, errorMessage)
  }

  override fun onInitSuccess(homePageDataBean: HomePageDataBean) {
    this.manager.isInitialized = true
    this.manager.homeData = homePageDataBean
    val errorCode: Int = 200
    val str: String = "初始化成功"
    this.callback?.onResult(errorCode, str)
    if (this.manager.isDebugLogging) {
      Log.e("示例SDK", "errorCode : " + errorCode + ", message : " + str)
    }
  }
}
