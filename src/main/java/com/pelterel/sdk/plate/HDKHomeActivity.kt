/*
 * Builds the home screen. onCreate takes the home data from the "data" extra, or from SdkManager
 * when the extra is absent, adds one equal-width text tab per page and opens tab 0. selectTab
 * shows or lazily creates a WebFragment tagged "tab<i>" in one transaction, hiding the others and
 * recolouring the labels. The activity is also each fragment's TabController, so page scripts can
 * hide or show the tab bar or jump to a tab, and those calls are moved to the UI thread.
 */
package com.pelterel.sdk.plate

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelterel.sdk.R
import com.pelterel.sdk.base.HdkBaseActivity
import com.pelterel.sdk.entry.HomePageDataBean
import sdk.callback.TabController
import sdk.core.SdkManager
import sdk.web.WebFragment

/**
 * 首页：每个 page 一个标签，上方显示选中标签的网页
 */
class HDKHomeActivity : HdkBaseActivity(), TabController {
    private var pages: List<HomePageDataBean.Page> = emptyList()
    private var tabBar: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hdk_home)
        // The extra wins over the stored data; if both are null there are no tabs and selectTab(0)
        // returns null.
        val data = intent.getSerializableExtra("data") as HomePageDataBean? ?: SdkManager.instance.homeData
        pages = data?.page ?: emptyList()
        tabBar = findViewById(R.id.hdk_home_tabs)
        pages.forEachIndexed { index, page ->
            val tab = TextView(this)
            tab.text = page.title
            tab.gravity = Gravity.CENTER
            tab.setOnClickListener { selectTab(index) }
            // Width 0 with weight 1 splits the bar evenly, so two pages give each tab half.
            tabBar?.addView(tab, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        selectTab(0)
    }

    /**
     * 显示第 index 个标签的网页，首次选中时创建
     */
    fun selectTab(index: Int): WebFragment? {
        // An out-of-range index, such as 5 with two pages, changes nothing and returns null, which
        // lets jumpToTab skip its script.
        if (index !in pages.indices) return null
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        var selected: WebFragment? = null
        pages.forEachIndexed { i, page ->
            var fragment = manager.findFragmentByTag("tab$i") as WebFragment?
            if (i == index) {
                if (fragment == null) {
                    // Fragments are made only on first selection, so a tab that is never opened
                    // never gets a fragment.
                    fragment = WebFragment().newInstance(page.url ?: "", false)
                    transaction.add(R.id.hdk_home_container, fragment, "tab$i")
                }
                transaction.show(fragment)
                selected = fragment
            } else if (fragment != null) {
                transaction.hide(fragment)
            }
            // Set on every fragment found, not only on a new one, so a fragment found by its tag
            // also gets this activity as controller.
            fragment?.tabController = this
            // A null or malformed color_selected makes parseColor throw, and the tab then falls
            // back to black.
            val color = try {
                Color.parseColor(page.color_selected)
            } catch (e: Exception) {
                Color.BLACK
            }
            (tabBar?.getChildAt(i) as TextView?)?.setTextColor(if (i == index) color else Color.GRAY)
        }
        // commitNow applies the transaction synchronously, so the returned fragment is already
        // attached when the caller uses it.
        transaction.commitNow()
        return selected
    }

    override fun onTabToggleOff() {
        // Controller calls may arrive off the UI thread, so the visibility change is posted to it.
        runOnUiThread { tabBar?.visibility = View.GONE }
    }

    override fun onTabToggleOn() {
        runOnUiThread { tabBar?.visibility = View.VISIBLE }
    }

    override fun jumpToTab(index: Int, withScript: Boolean, script: String) {
        runOnUiThread {
            val fragment = selectTab(index)
            if (withScript) {
                // The script is loaded as a URL, e.g. javascript:show('p'), into the newly
                // selected tab; with an out-of-range index the fragment is null and nothing runs.
                fragment?.webView?.loadUrl(script)
            }
        }
    }
}
