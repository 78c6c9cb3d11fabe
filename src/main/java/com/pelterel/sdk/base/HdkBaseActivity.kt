/*
 * Gives each subclass a receiver, registered in onCreate and unregistered in onDestroy, that
 * finishes the activity when an ACTION_CLEAR_ALL_ACTIVITY broadcast arrives, so one broadcast
 * closes every open SDK screen at once.
 */
package com.pelterel.sdk.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * SDK 页面基类：收到关闭全部页面的广播时结束自己
 */
open class HdkBaseActivity : FragmentActivity() {
    /**
     * One receiver instance per activity, so the same object is passed to both registerReceiver
     * and unregisterReceiver.
     */
    private val clearAllReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter(ACTION_CLEAR_ALL_ACTIVITY)
        // From API 33 a receiver registered at run time must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(clearAllReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(clearAllReceiver, filter)
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(clearAllReceiver)
        super.onDestroy()
    }

    companion object {
        const val ACTION_CLEAR_ALL_ACTIVITY = "com.pelterel.sdk.base.HdkBaseActivity.ACTION_CLEAR_ALL_ACTIVITY"
    }
}
