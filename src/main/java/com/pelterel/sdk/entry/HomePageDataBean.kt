/*
 * Holds the home configuration parsed from the initialize reply: each page becomes a home tab and
 * navs describe separate entries, and it is Serializable so it can travel as the "data" intent
 * extra.
 */
package com.pelterel.sdk.entry

import java.io.Serializable

/**
 * 首页配置，字段名与服务端 JSON 一致
 */
class HomePageDataBean : Serializable {
    var page: List<Page>? = null
    var navs: List<Nav>? = null

    class Page : Serializable {
        var url: String? = null
        var color_selected: String? = null
        var title: String? = null
    }

    class Nav : Serializable {
        var id: Int = 0
        var jump: String? = null
        var is_show_btn: Int? = null
    }
}
