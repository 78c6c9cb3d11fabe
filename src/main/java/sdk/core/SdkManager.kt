/*
 * Keeps process-wide SDK state in one lazily created, synchronized instance and opens SDK web
 * pages from it. openWebPage does nothing until isInitialized is true and appContext is non-null.
 */
package sdk.core

import android.content.Context
import android.content.Intent
import com.pelterel.sdk.entry.HomePageDataBean
import com.pelterel.sdk.plate.HDKWebActivity

class SdkManager {
  var isInitialized: Boolean = false
  var isDebugLogging: Boolean = false
  var appContext: Context? = null
  var homeData: HomePageDataBean? = null
  var initUrl: String = "https://api.sdk-service.example/sdk/index/initialize"

  fun openWebPage(url: String, type: String, singlePage: Boolean) {
    if (!isInitialized) {
      return
    }
    val context = this.appContext ?: return
    val intent = Intent(context, HDKWebActivity::class.java)
    intent.putExtra("url", url)
    intent.putExtra("type", type)
    intent.putExtra("single_page", singlePage)
    // This flag lets the start succeed when appContext is not an Activity context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
  }

  companion object SdkProvider {
    val instance: SdkManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SdkManager() }
  }
}
