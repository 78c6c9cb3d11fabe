/*
 * Robolectric tests of SDK setup: the debug switch and version constants, initialization against
 * the local service started by TestService and the home data stored in SdkManager, the error codes
 * for bad or missing credentials and an unreachable server, and a device id kept in shared
 * preferences. Each test starts from TestService.reset, which clears the SDK state and points the
 * SDK at that local service.
 */
package com.pelterel.sdk

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.core.SdkManager
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class HdkInitTest {
    @Before
    fun setUp() = TestService.reset()

    @Test
    fun debugSwitchAndVersion() {
        Hdk.setDebug(true)
        assertTrue(Hdk.isDebug)
        Hdk.setDebug(false)
        assertEquals(false, Hdk.isDebug)
        assertEquals("1.0.7", Hdk.versionName)
        assertEquals(6, Hdk.versionCode)
    }

    @Test
    fun initStoresTheAppsHomeData() {
        // init returns the code and message that Hdk passes to its callback.
        assertEquals(200 to "初始化成功", TestService.init("demo_key", "demo_secret"))
        val data = SdkManager.instance.homeData!!
        assertEquals(listOf("首页", "我的"), data.page!!.map { it.title })
        assertEquals("#FF5000", data.page!![0].color_selected)
        assertEquals(listOf(1, 2), data.navs!!.map { it.id })
        assertEquals(1, data.navs!![0].is_show_btn)
    }

    @Test
    fun initErrors() {
        assertEquals(402 to "app_secret 错误", TestService.init("demo_key", "wrong"))
        assertEquals(401 to "app_key 不存在", TestService.init("nobody", "demo_secret"))
        // Blank or missing credentials are expected to give 405, unlike the 401 that the service
        // returns for an unknown key.
        assertEquals(405, TestService.init("", "demo_secret").first)
        assertEquals(405, TestService.init("demo_key", null).first)
        // Port 0 picks a free port, and closing the socket leaves it unused, so the connection is
        // refused and init must report a code other than 200.
        val closedPort = ServerSocket(0).use { it.localPort }
        SdkManager.instance.initUrl = "http://127.0.0.1:$closedPort/sdk/index/initialize"
        assertNotEquals(200, TestService.init("demo_key", "demo_secret").first)
    }

    @Test
    fun deviceIdIsMadeOnceAndKept() {
        // The preferences file and key where init is expected to keep the device id.
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("HDK_DEVICE_ID", Context.MODE_PRIVATE)
        TestService.init("demo_key", "demo_secret")
        val deviceId = preferences.getString("device_id", "")!!
        assertTrue(deviceId.isNotEmpty())
        // A second init must reuse the stored id rather than make a new one.
        TestService.init("demo_key", "demo_secret")
        assertEquals(deviceId, preferences.getString("device_id", ""))

        // a device id file that is there but empty
        preferences.edit().clear().commit()
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Finds the Downloads entry titled system_file left by the earlier init calls and
        // truncates it with mode "wt", leaving it empty.
        resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID), "title=?", arrayOf("system_file"), null)!!.use {
            it.moveToFirst()
            resolver.openOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0)), "wt")!!.close()
        }
        // With cleared preferences and an empty file, init must still succeed and store a
        // non-empty id again.
        assertEquals(200, TestService.init("demo_key", "demo_secret").first)
        assertTrue(preferences.getString("device_id", "")!!.isNotEmpty())
    }
}
