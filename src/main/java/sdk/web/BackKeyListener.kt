/*
 * Consumes both the down and the up of a back press while the web view can go back, but steps back
 * only on the up, so one press moves back one page.
 */
package sdk.web

import android.view.KeyEvent
import android.view.View

/**
 * 返回键：网页能后退时后退并消费事件，否则交给 Activity
 */
class BackKeyListener(private val fragment: WebFragment) : View.OnKeyListener {
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
        val webView = fragment.webView
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            if (event.action == KeyEvent.ACTION_UP) {
                webView.goBack()
            }
            return true
        }
        return false
    }
}
