/*
 * HDKHomeActivity implements these and moves each call to the UI thread.
 */
package sdk.callback

/**
 * 首页底部标签栏，由网页通过 JS 桥控制
 */
interface TabController {
    fun onTabToggleOff()

    fun onTabToggleOn()

    fun jumpToTab(index: Int, withScript: Boolean, script: String)
}
