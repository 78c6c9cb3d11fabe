/*
 * Gives host apps one static entry point to the SDK. init checks the app key and secret, settles
 * on a persistent device identifier and posts both to the SdkManager init URL; the result reaches
 * InitCallback through InitCallbackAdapter. The other methods read state on the shared SdkManager
 * singleton: appContext, isInitialized and homeData. Apart from appContext, which init stores,
 * this code reads that state but never sets it, so those methods do nothing useful until init has
 * run. Launches use the stored context rather than an Activity.
 */
package com.pelterel.sdk

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.fragment.app.Fragment
import com.pelterel.sdk.plate.HDKHomeActivity
import com.pelterel.sdk.plate.HDKWebActivity
import sdk.core.InitCallbackAdapter
import sdk.core.SdkManager
import sdk.support.internal.net.HttpClientHolder
import sdk.web.WebFragment
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.UUID

/**
 * 入口类
 */
object Hdk {
    /**
     * 判断是否为debug模式
     *
     * @return true : debug , false : online
     */
    @JvmStatic
    val isDebug: Boolean
        get() = SdkManager.instance.isDebugLogging
    /**
     * 版本号名称
     *
     * @return 版本号名称
     */
    @JvmStatic
    val versionName: String
        get() = "1.0.7"

    /**
     * 版本号
     *
     * @return 版本号
     */
    @JvmStatic
    val versionCode: Int
        get() = 6

    /**
     * 设置调试
     *
     * @param debug 是否开启调试日志
     */
    @JvmStatic
    fun setDebug(debug: Boolean) {
        // The flag lives on SdkManager, so isDebug reads it back, and every error log in this
        // object is written only while it is true.
        SdkManager.instance.isDebugLogging = debug
    }

    /**
     * 初始化 , 校验，获取配置信息
     *
     * @param context   上下文
     * @param appKey    appKey
     * @param appSecret appSecret
     */
    @JvmStatic
    fun init(context: Context?, appKey: String?, appSecret: String?, callBack: InitCallback? = null) {
        // The context is stored before validation, so it is kept even when init returns early with
        // code 405.
        val sdkManager = SdkManager.instance
        sdkManager.appContext = context
        // Null and empty keys are treated alike: the callback gets 405 and no request is sent.
        if (appKey == null || appKey.isEmpty()) {
            if (sdkManager.isDebugLogging) {
                Log.e("DemoKit", "errorCode : " + 405 + ", message : " + "缺少必要参数")
            }
            callBack?.onResult(405, "缺少必要参数")
            return
        }

        if (appSecret == null || appSecret.isEmpty()) {
            if (sdkManager.isDebugLogging) {
                Log.e(
                    "DemoKit",
                    "errorCode : " + 405 + ", message : " + "缺少必要参数,请检查配置信息"
                )
            }
            callBack?.onResult(405, "缺少必要参数,请检查配置信息")
            return
        }
        // These are the request body fields; sdk_version carries versionCode as text, "6", not
        // versionName.
        val httpParams: MutableMap<String, String?> = HashMap()
        httpParams["app_secret"] = appSecret
        httpParams["app_key"] = appKey
        httpParams["sdk_version"] = versionCode.toString()
        httpParams["platform"] = "Android"
        //调取imei
        var imeiCode = ""
        if (context != null) {
            // The lookup order is the cached preference first, then the telephony device ID below
            // Android 10, then the shared-storage file, and finally a fresh random value.
            var hdkDeviceId = context.getSharedPreferences(
                "HDK_DEVICE_ID",
                Context.MODE_PRIVATE
            )
                .getString("device_id", "")
            if (TextUtils.isEmpty(hdkDeviceId)) {
                // The telephony device ID is read only below Android 10. Any exception, including
                // a missing permission, is swallowed and leaves the value empty.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    try {
                        val manager =
                            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                        if (manager != null) {
                            hdkDeviceId = manager.deviceId
                        }
                    } catch (ignored: Exception) {
                    }
                }
                if (TextUtils.isEmpty(hdkDeviceId)) {
                    // A UUID such as 123e4567-e89b-12d3-a456-426614174000 becomes the 32-character
                    // 123e4567e89b12d3a456426614174000. It is written out when no stored file
                    // exists and is replaced when one does.
                    hdkDeviceId = UUID.randomUUID().toString().replace("-", "")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10 及以上
                        val externalContentUri: Uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                        val contentResolver: ContentResolver = context.contentResolver
                        // This finds an existing Downloads entry by its title; only the first
                        // matching row's ID is used.
                        val cursor = contentResolver.query(
                            externalContentUri,
                            arrayOf(MediaStore.Downloads._ID),
                            "title=?",
                            arrayOf("system_file"),
                            null
                        )
                        if (cursor != null && cursor.moveToFirst()) {
                            // 文件存在
                            val uri = ContentUris.withAppendedId(
                                externalContentUri, cursor.getLong(0)
                            )
                            // The cursor is closed as soon as the row ID is taken, before any
                            // stream is opened.
                            cursor.close()
                            var inputStream: InputStream? = null
                            var reader: BufferedReader? = null
                            try {
                                inputStream = contentResolver.openInputStream(uri)
                                if (inputStream != null) {
                                    reader = BufferedReader(InputStreamReader(inputStream))
                                    // Only the first line is read; an empty file keeps the freshly
                                    // generated UUID.
                                    hdkDeviceId = reader.readLine() ?: hdkDeviceId
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } finally {
                                try {
                                    reader?.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                                try {
                                    inputStream?.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        } else {
                            // When no entry is found, a new one is inserted under
                            // Download/system_config and the generated ID is written to it, so
                            // later lookups find it.
                            cursor?.close()
                            val contentValues = ContentValues().apply {
                                put(MediaStore.MediaColumns.TITLE, "system_file")
                                put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                                put(MediaStore.MediaColumns.DISPLAY_NAME, "system_file")
                                put(
                                    MediaStore.MediaColumns.RELATIVE_PATH,
                                    Environment.DIRECTORY_DOWNLOADS + File.separator + "system_config"
                                )
                            }
                            val uri: Uri? =
                                contentResolver.insert(externalContentUri, contentValues)
                            // If insert returns null, nothing is written and the ID is kept only
                            // in preferences.
                            if (uri != null) {
                                var outputStream: OutputStream? = null
                                try {
                                    outputStream = contentResolver.openOutputStream(uri)
                                    // The value is non-null here because it was just set to the
                                    // UUID.
                                    outputStream?.write(hdkDeviceId!!.toByteArray())
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                } finally {
                                    try {
                                        outputStream?.close()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    } else {
                        // Android 10 以下
                        val documentsDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOCUMENTS
                        )
                        // The mkdirs result is not checked; if the directory cannot be made,
                        // createNewFile throws and the IOException is only printed.
                        val configDir = File(documentsDir, "system_config")
                        if (!configDir.exists()) {
                            configDir.mkdirs()
                        }
                        val configFile = File(configDir, "system_file")
                        // A missing file is created and given the new ID; an existing file's first
                        // line replaces the generated ID instead.
                        if (!configFile.exists()) {
                            var writer: FileWriter? = null
                            try {
                                val isCreateFile = configFile.createNewFile()
                                if (isCreateFile) {
                                    writer = FileWriter(configFile, false)
                                    writer.write(hdkDeviceId)
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } finally {
                                try {
                                    writer?.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        } else {
                            var fileReader: FileReader? = null
                            var reader: BufferedReader? = null
                            try {
                                fileReader = FileReader(configFile)
                                reader = BufferedReader(fileReader)
                                hdkDeviceId = reader.readLine() ?: hdkDeviceId
                                reader.close()
                                fileReader.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } finally {
                                try {
                                    reader?.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                                try {
                                    fileReader?.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
                // Whatever value was chosen is cached, so later init calls take the preference
                // branch and skip the storage and telephony steps.
                val sharedPreferences: SharedPreferences = context.getSharedPreferences(
                    "HDK_DEVICE_ID",
                    Context.MODE_PRIVATE
                )
                val editor = sharedPreferences.edit()
                editor.putString("device_id", hdkDeviceId)
                editor.apply()
            }
            // The value is non-null here: it is either a non-empty preference value or one
            // assigned in the branch above.
            imeiCode = hdkDeviceId!!
        }
        httpParams["imei"] = imeiCode
        // The request is asynchronous, so init returns before the server answers, and the adapter
        // passes the outcome to callBack.
        HttpClientHolder.sendAsync(
            sdkManager.initUrl,
            "POST",
            httpParams,
            InitCallbackAdapter(sdkManager, callBack)
        )
    }

    /**
     * 跳转
     *
     * @param jump : url base64 编码
     */
    @JvmStatic
    fun jumpPage(jump: String?) {
        val sdkManager = SdkManager.instance
        // Calls made before initialization or with null input are ignored without any log.
        if (!sdkManager.isInitialized || jump == null) return
        try {
            // The input is the Base64 of a URI-like string. For example, the decoded text
            // "a?url=page&type=2" gives url "page" and type "2". A missing parameter is passed on
            // as a null extra.
            val decodedBytes = Base64.decode(jump.toByteArray(), Base64.DEFAULT)
            val uri = Uri.parse(String(decodedBytes))
            val url = uri.getQueryParameter("url")
            val type = uri.getQueryParameter("type")
            val context = sdkManager.appContext
            if (context != null) {
                val intent = Intent(context, HDKWebActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("type", type)
                // This flag is needed because the stored context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            // Invalid Base64 and activity-start failures both land here and are only printed.
            e.printStackTrace()
        }
    }

    /**
     * 获取单页 Fragment
     */
    @JvmStatic
    fun getSinglePage(page: Int): Fragment? {
        val sdkManager = SdkManager.instance
        // The early return happens only when both are unset. If init succeeded but homeData is
        // still null, the elvis below returns null without logging.
        if (sdkManager.homeData == null && !sdkManager.isInitialized) {
            if (sdkManager.isDebugLogging) {
                Log.e("DemoKit", "errorCode : " + 405 + ", message : " + "未进行初始化")
            }
            return null
        } else {
            val data = sdkManager.homeData ?: return null
            // A null page list, entry or url all fall through to null; otherwise each call builds
            // a new WebFragment for that url.
            data.page?.get(page)?.url?.let {
                return WebFragment().newInstance(it, true)
            }
        }
        return null
    }

    /**
     * 跳转首页
     */
    @JvmStatic
    fun openIndexPage() {
        val sdkManager = SdkManager.instance
        // This is the same guard as getSinglePage. When isInitialized is true but homeData is
        // null, the activity still launches, carrying a null data extra.
        if (sdkManager.homeData == null && !sdkManager.isInitialized) {
            if (sdkManager.isDebugLogging) {
                Log.e("DemoKit", "errorCode : " + 405 + ", message : " + "未进行初始化")
            }
            return
        } else {
            val context = sdkManager.appContext
            if (context != null) {
                val intent = Intent(context, HDKHomeActivity::class.java)
                intent.putExtra("data", sdkManager.homeData)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Opens the web page of every nav entry whose id equals nav and whose jump and is_show_btn are
     * both set, passing is_show_btn as a string. With duplicate ids each match is opened; with no
     * match nothing happens.
     */
    @JvmStatic
    fun jumpNav(nav: Int) {
        val sdkManager = SdkManager.instance
        if (sdkManager.homeData == null && !sdkManager.isInitialized) {
            if (sdkManager.isDebugLogging) {
                Log.e("DemoKit", "errorCode : " + 405 + ", message : " + "未进行初始化")
            }
            return
        } else {
            val data = sdkManager.homeData ?: return
            data.navs?.forEach {
                if (nav == it.id && it.jump != null && it.is_show_btn != null) {
                    sdkManager.openWebPage(it.jump!!, it.is_show_btn.toString(), true)
                }
            }
        }
    }

    /**
     * From init itself this receives 405 and a message when a key is missing; every other result
     * comes through InitCallbackAdapter.
     */
    interface InitCallback {
        fun onResult(code: Int, message: String?)
    }
}
