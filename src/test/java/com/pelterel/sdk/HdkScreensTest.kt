/*
 * Robolectric tests of the screens the Hdk entry points open: nothing starts before init,
 * openIndexPage leads to a home screen with one tab per page, tabs are switched and coloured
 * through the TabController calls, jumpPage and jumpNav open HDKWebActivity, getSinglePage returns
 * a single-page WebFragment, and the clear-all broadcast finishes open screens. Each started
 * intent is read from the shadow application's queue and then built into an activity with
 * Robolectric.
 */
package com.pelterel.sdk

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelterel.sdk.base.HdkBaseActivity
import com.pelterel.sdk.plate.HDKHomeActivity
import com.pelterel.sdk.plate.HDKWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.web.WebFragment

@RunWith(RobolectricTestRunner::class)
class HdkScreensTest {
    private val application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestService.reset()

    /**
     * Pops the next intent passed to startActivity, or gives null when none was started.
     */
    private fun nextStarted(): Intent? = shadowOf(application).nextStartedActivity

    /**
     * HDKWebActivity adds one fragment, its WebFragment, on a fresh start, so index 0 is that
     * page.
     */
    private fun pageOf(activity: HDKWebActivity) = activity.supportFragmentManager.fragments[0] as WebFragment

    @Test
    fun callsBeforeInitOpenNothing() {
        // After reset the SDK is not initialized, so no call may start an activity or return a
        // fragment.
        Hdk.openIndexPage()
        Hdk.jumpNav(1)
        Hdk.jumpPage(Base64.encodeToString("hdk://page?url=https://a.example.com&type=0".toByteArray(), Base64.NO_WRAP))
        assertNull(Hdk.getSinglePage(0))
        assertNull(nextStarted())
    }

    @Test
    fun openIndexPageShowsOneTabPerPage() {
        TestService.init("demo_key", "demo_secret")
        Hdk.openIndexPage()
        val intent = nextStarted()!!
        // setup runs create, start, resume and visible, so tab 0 has already been selected.
        val home = Robolectric.buildActivity(HDKHomeActivity::class.java, intent).setup().get()
        val tabs = home.findViewById<LinearLayout>(R.id.hdk_home_tabs)!!
        assertEquals(2, tabs.childCount)
        val first = home.supportFragmentManager.findFragmentByTag("tab0") as WebFragment
        // The first page's URL comes from the home data that the local service returns for
        // demo_key.
        assertEquals("https://h5.example.com/home.html", shadowOf(first.webView).lastLoadedUrl)
        // The click goes through selectTab(1), which creates tab1 and hides tab0 in one commitNow,
        // so both states can be checked at once without idling.
        tabs.getChildAt(1).performClick()
        val second = home.supportFragmentManager.findFragmentByTag("tab1") as WebFragment
        assertTrue(first.isHidden && !second.isHidden)
        assertEquals("https://h5.example.com/mine.html", shadowOf(second.webView).lastLoadedUrl)
        // selectTab makes the activity the controller of each fragment it finds.
        assertEquals(home, second.tabController)
    }

    @Test
    fun tabControllerColoursTheSelectedTabAndIgnoresUnknownTabs() {
        TestService.init("demo_key", "demo_secret")
        Hdk.openIndexPage()
        val home = Robolectric.buildActivity(HDKHomeActivity::class.java, nextStarted()).setup().get()
        val tabs = home.findViewById<LinearLayout>(R.id.hdk_home_tabs)!!
        fun colours() = (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).currentTextColor }
        // Tab 0 takes its page's color_selected, and tabs that are not selected are gray.
        assertEquals(listOf(Color.parseColor("#FF5000"), Color.GRAY), colours())
        // runOnUiThread runs at once on the test's main thread, so the colours can be read right
        // after.
        home.jumpToTab(1, false, "")
        assertEquals(listOf(Color.GRAY, Color.parseColor("#1E88E5")), colours())
        // Index 5 is out of range for two pages, so selectTab returns null, the script is skipped
        // and the colours stay as they were.
        home.jumpToTab(5, true, "javascript:x()")
        assertEquals(listOf(Color.GRAY, Color.parseColor("#1E88E5")), colours())
    }

    @Test
    fun jumpPageOpensTheLinksPage() {
        TestService.init("demo_key", "demo_secret")
        // type=1 is sent, but only the resulting page's url is checked.
        Hdk.jumpPage(Base64.encodeToString("hdk://page?url=https://a.example.com/p&type=1".toByteArray(), Base64.NO_WRAP))
        val intent = nextStarted()!!
        assertEquals(HDKWebActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(HDKWebActivity::class.java, intent).setup().get()
        assertEquals("https://a.example.com/p", shadowOf(pageOf(activity).webView).lastLoadedUrl)
    }

    @Test
    fun jumpNavOpensASinglePageWithCloseButtonWhenAsked() {
        TestService.init("demo_key", "demo_secret")
        // Nav 1 carries is_show_btn 1 in the service data and must open with the close button
        // shown, while nav 2 must not.
        Hdk.jumpNav(1)
        val withButton = Robolectric.buildActivity(HDKWebActivity::class.java, nextStarted()).setup().get()
        assertTrue(pageOf(withButton).singlePage)
        assertEquals("https://h5.example.com/nav1.html", pageOf(withButton).url)
        val close = withButton.findViewById<View>(R.id.hdk_web_close)!!
        assertEquals(View.VISIBLE, close.visibility)
        // The close button's listener calls finish, which isFinishing then reports.
        close.performClick()
        assertTrue(withButton.isFinishing)
        Hdk.jumpNav(2)
        val withoutButton = Robolectric.buildActivity(HDKWebActivity::class.java, nextStarted()).setup().get()
        // Without type "1", the button keeps the layout's visibility, expected to be GONE.
        assertEquals(View.GONE, withoutButton.findViewById<View>(R.id.hdk_web_close)!!.visibility)
    }

    @Test
    fun getSinglePageGivesASinglePageFragment() {
        TestService.init("demo_key", "demo_secret")
        // Index 1 must map to the second page, as the mine.html check below shows.
        val fragment = Hdk.getSinglePage(1) as WebFragment
        // Built without extras, this screen still adds its own page with an empty url, and the
        // tested fragment is added beside it in the same container.
        val host = Robolectric.buildActivity(HDKWebActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so its view is created before the checks.
        host.supportFragmentManager.beginTransaction().add(R.id.hdk_web_container, fragment).commitNow()
        assertTrue(fragment.singlePage)
        assertEquals("https://h5.example.com/mine.html", shadowOf(fragment.webView).lastLoadedUrl)
    }

    @Test
    fun closeAllBroadcastFinishesTheScreens() {
        TestService.init("demo_key", "demo_secret")
        val web = Robolectric.buildActivity(HDKWebActivity::class.java).setup().get()
        // Without a data extra, the home screen falls back to the home data stored by init.
        val home = Robolectric.buildActivity(HDKHomeActivity::class.java).setup().get()
        // Both screens registered the receiver in HdkBaseActivity.onCreate; sendBroadcast only
        // queues delivery, so the main looper is idled before the check.
        application.sendBroadcast(Intent(HdkBaseActivity.ACTION_CLEAR_ALL_ACTIVITY))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(web.isFinishing && home.isFinishing)
    }
}
