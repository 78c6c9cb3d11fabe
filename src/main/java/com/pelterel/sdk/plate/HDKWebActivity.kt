/*
 * Hosts one WebFragment built from the url and single_page extras, and shows a close button that
 * finishes the activity only when the type extra is "1".
 */
package com.pelterel.sdk.plate

import android.os.Bundle
import android.view.View
import com.pelterel.sdk.R
import com.pelterel.sdk.base.HdkBaseActivity
import sdk.web.WebFragment

/**
 * 单个网页：extras url、type ("1" 显示关闭按钮)、single_page
 */
class HDKWebActivity : HdkBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hdk_web)
        val closeButton = findViewById<View>(R.id.hdk_web_close)
        if (intent.getStringExtra("type") == "1") {
            closeButton?.visibility = View.VISIBLE
            closeButton?.setOnClickListener { finish() }
        }
        // Only on a fresh start: after recreation the fragment manager restores the existing page,
        // and adding another would stack a second one.
        if (savedInstanceState == null) {
            // A missing url becomes an empty string and is still passed on.
            val url = intent.getStringExtra("url") ?: ""
            val singlePage = intent.getBooleanExtra("single_page", false)
            supportFragmentManager.beginTransaction()
                .add(R.id.hdk_web_container, WebFragment().newInstance(url, singlePage))
                .commit()
        }
    }
}
