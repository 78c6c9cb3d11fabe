package sdk.web

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.widget.LinearLayout
import com.pelterel.sdk.R
import com.pelterel.sdk.TestService
import com.pelterel.sdk.plate.HDKHomeActivity
import com.pelterel.sdk.plate.HDKWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class WebFragmentTest {
    private val application = RuntimeEnvironment.getApplication()
    private lateinit var activity: HDKWebActivity
    private lateinit var page: WebFragment

    @Before
    fun setUp() {
        TestService.reset()
        TestService.init("demo_key", "demo_secret")
        open(false)
    }

    /**
     * Builds the screen with url and single_page extras and takes the WebFragment it adds as the
     * page under test.
     */
    private fun open(singlePage: Boolean) {
        val intent = Intent(application, HDKWebActivity::class.java)
            .putExtra("url", "https://a.example.com/p").putExtra("single_page", singlePage)
        activity = Robolectric.buildActivity(HDKWebActivity::class.java, intent).setup().get()
        page = activity.supportFragmentManager.fragments[0] as WebFragment
    }

    /**
     * Calls the bridge directly, then idles the main looper so that anything the bridge posted
     * there has run.
     */
    private fun call(uri: String) {
        page.JsBridge().callNative(uri)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun nextStarted(): Intent? = shadowOf(application).nextStartedActivity

    @Test
    fun pageLoadsShowsLoadingAndErrorAndGoesBack() {
        val webView = page.webView!!
        assertEquals("https://a.example.com/p", shadowOf(webView).lastLoadedUrl)
        // The user agent must end with the platform, the SDK version code 6 and a page suffix
        // appended to the default string.
        assertTrue(webView.settings.userAgentString.endsWith(" platform/Android sdk_v/6 page/total"))
        // Mixed content must be blocked outright.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        val loading = page.loadingView!!
        page.pageClient.onPageStarted(webView, page.url, null)
        assertEquals(View.VISIBLE, loading.visibility)
        page.pageClient.onPageFinished(webView, page.url)
        assertEquals(View.GONE, loading.visibility)
        // The dynamic proxy answers every WebResourceRequest method with false, so isForMainFrame
        // is false, and the error view must still appear for this subframe error.
        val subframeRequest = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> false }
        page.pageClient.onReceivedError(webView, subframeRequest as WebResourceRequest, null)
        val error = page.errorView!!
        assertEquals(View.VISIBLE, error.visibility)
        // Clicking the error view hides it and reloads the page once.
        error.performClick()
        assertEquals(View.GONE, error.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        val backDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // Back with no history returns false, which leaves the press to the activity.
        assertFalse(BackKeyListener(page).onKey(webView, KeyEvent.KEYCODE_BACK, backDown))
        shadowOf(webView).setCanGoBack(true)
        // With history the down event is consumed, but it does not go back.
        assertTrue(BackKeyListener(page).onKey(webView, KeyEvent.KEYCODE_BACK, backDown))
        assertTrue(BackKeyListener(page).onKey(webView, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        // Only the up event called goBack, so one press steps back one page.
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun linkHandling() {
        val webView = page.webView!!
        // APK links and app schemes are handed to an activity intent carrying the link, and true
        // keeps the web view from loading them.
        assertTrue(page.pageClient.shouldOverrideUrlLoading(webView, "https://a.example.com/app.apk"))
        assertEquals("https://a.example.com/app.apk", nextStarted()!!.dataString)
        assertTrue(page.pageClient.shouldOverrideUrlLoading(webView, "weixin://dl/business"))
        assertEquals("weixin://dl/business", nextStarted()!!.dataString)
        // An unlisted scheme is still consumed, but it starts nothing.
        assertTrue(page.pageClient.shouldOverrideUrlLoading(webView, "other://x"))
        assertNull(nextStarted())
        // An ordinary https link returns false and loads in the web view.
        assertFalse(page.pageClient.shouldOverrideUrlLoading(webView, "https://a.example.com/q"))
        var cancelled = false
        // The handler's cancel must be called on an SSL error.
        page.pageClient.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }, null)
        assertTrue(cancelled)
    }

    @Test
    fun schemeOpensTheAppLinkOrTheFallback() {
        // the page sends each link URL-encoded, and the bridge's query decodes one level of it
        val link = twiceEncoded("pinduoduo://com.xunmeng/a?customParameters={\"u\":1}&b=2")
        // The started intent must carry the plain link with only the customParameters value
        // encoded, as %7B%22u%22%3A1%7D.
        call("hdk://x/scheme?url=$link")
        assertEquals("pinduoduo://com.xunmeng/a?customParameters=%7B%22u%22%3A1%7D&b=2", nextStarted()!!.dataString)
        shadowOf(application).checkActivities(true)
        call("hdk://x/scheme?url=" + twiceEncoded("noapp://x") + "&http_url=" + twiceEncoded("https://a.example.com/fb"))
        val fallback = nextStarted()!!
        assertEquals(HDKWebActivity::class.java.name, fallback.component!!.className)
        assertEquals("https://a.example.com/fb", fallback.getStringExtra("url"))
    }

    /**
     * Encoding twice turns ":" into %3A and then into %253A.
     */
    private fun twiceEncoded(link: String) = URLEncoder.encode(URLEncoder.encode(link, "UTF-8"), "UTF-8")

    @Test
    fun copyPutsTheKeywordOnTheClipboard() {
        // A copy with a keyword toasts a fixed confirmation, and a copy without one toasts the
        // failure text.
        call("hdk://x/copy?keyword=abc")
        val clipboard = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("abc", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("内容已复制", ShadowToast.getTextOfLatestToast())
        call("hdk://x/copy")
        assertEquals("内容复制失败", ShadowToast.getTextOfLatestToast())
    }

    /**
     * For commands that finish on a background thread, polls the main looper until done holds or
     * ten seconds pass.
     */
    private fun callAndWaitForBackground(uri: String, done: () -> Boolean) {
        page.JsBridge().callNative(uri)
        TestService.idleUntil(done)
    }

    @Test
    fun saveAndShareImage() {
        // A three-byte temp file is enough, and its file: URI is passed as the image url.
        val image = File.createTempFile("hdk", ".png")
        image.writeBytes(byteArrayOf(1, 2, 3))
        // Waits for any toast, since saving posts one only when its background work ends.
        callAndWaitForBackground("hdk://x/save_image?url=" + image.toURI()) { ShadowToast.getLatestToast() != null }
        assertEquals("图片已保存", ShadowToast.getTextOfLatestToast())
        var chooser: Intent? = null
        // The chooser is captured inside the wait, since nextStarted pops the intent and a second
        // read would give null.
        callAndWaitForBackground("hdk://x/share_image?url=" + image.toURI()) { nextStarted()?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val shared = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM) != null)
        ShadowToast.reset()
        // A missing file must end in the failure toast; the toasts are reset first so the wait
        // does not stop on the earlier one.
        callAndWaitForBackground("hdk://x/save_image?url=" + File(image.path + ".gone").toURI()) { ShadowToast.getLatestToast() != null }
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tabCommandsReachTheHomeScreen() {
        // Built without extras, the home screen uses the home data from init, and the bridge
        // target is switched to its first tab.
        val home = Robolectric.buildActivity(HDKHomeActivity::class.java).setup().get()
        page = home.supportFragmentManager.findFragmentByTag("tab0") as WebFragment
        val tabs = home.findViewById<LinearLayout>(R.id.hdk_home_tabs)!!
        // keyword 0 hides the tab bar and 1 shows it again, through onTabToggleOff and
        // onTabToggleOn.
        call("hdk://x/tab_toggle?keyword=0")
        assertEquals(View.GONE, tabs.visibility)
        call("hdk://x/tab_toggle?keyword=1")
        assertEquals(View.VISIBLE, tabs.visibility)
        // tab_jump selects the tab whose index is the keyword.
        call("hdk://x/tab_jump?keyword=1")
        val second = home.supportFragmentManager.findFragmentByTag("tab1") as WebFragment
        assertFalse(second.isHidden)
        // jump_params builds javascript:fun('params') and runs it through jumpToTab on the tab
        // named by keyword, here tab 0, which is still page.
        call("hdk://x/jump_params?keyword=0&fun=show&params=p")
        assertEquals("javascript:show('p')", shadowOf(page.webView).lastLoadedUrl)
        // On the home screen, jump_index must start HDKHomeActivity.
        call("hdk://x/jump_index")
        assertEquals(HDKHomeActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun bridgeServesOnlyPagesOnTheOpenedHost() {
        // A page start on another host must turn bridge commands off, and a later page on the
        // opened host, a.example.com, turns them back on.
        page.pageClient.onPageStarted(page.webView, "https://other.example.net/x", null)
        call("hdk://x/close_page")
        assertFalse(activity.isFinishing)
        page.pageClient.onPageStarted(page.webView, "https://a.example.com/q", null)
        call("hdk://x/close_page")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageCommands() {
        // type=0 must open a page with single_page false; the default of true in getBooleanExtra
        // shows that the extra was really set.
        call("hdk://x/new_page?url=" + twiceEncoded("https://a.example.com/n") + "&type=0")
        val newPage = nextStarted()!!
        assertEquals("https://a.example.com/n", newPage.getStringExtra("url"))
        assertEquals(false, newPage.getBooleanExtra("single_page", true))
        // clear_task clears the web view's history.
        call("hdk://x/clear_task")
        assertTrue(shadowOf(page.webView).wasClearHistoryCalled())
        call("hdk://x/close_page")
        assertTrue(activity.isFinishing)
        // In a single-page screen, jump_index must finish the activity.
        open(true)
        call("hdk://x/jump_index")
        assertTrue(activity.isFinishing)
    }
}
