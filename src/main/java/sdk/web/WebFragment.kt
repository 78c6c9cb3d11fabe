/*
 * Shows a web page in a fragment and lets that page run native actions through a JavaScript
 * bridge. onResume builds the page WebView once. Its navigations go through MainWebClient, which
 * hands downloads and app links to intents and drives the loading and error overlays. Page scripts
 * call callNative with a command URI whose path picks an action: copy text, save or share an
 * image, switch tabs through tabController, open pages, or load a WebView that is never shown,
 * whose navigations SchemeWebClient turns into intents. pageHost gates every bridge call, and
 * currentUrl and currentType carry the last /scheme_sync target to the fallback paths.
 */
package sdk.web

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.pelterel.sdk.Hdk
import com.pelterel.sdk.R
import com.pelterel.sdk.base.HdkBaseActivity
import com.pelterel.sdk.entry.HomePageDataBean
import com.pelterel.sdk.plate.HDKHomeActivity
import com.pelterel.sdk.plate.HDKWebActivity
import com.pelterel.sdk.widget.HdkLoadingView
import sdk.callback.TabController
import sdk.core.SdkManager
import sdk.util.UrlRewriter
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The arguments are expected under the keys url and single_page, as newInstance sets them. The
 * WebView is built in onResume, after onViewCreated has found the container.
 */
class WebFragment : Fragment() {
	/**
	 * This is cleared after the first onResume whether or not a WebView was built, so later
	 * resumes never build or reload one.
	 */
	var needsLoad: Boolean = true
	/**
	 * The bridge compares the host of this start URL with pageHost on every call.
	 */
	var url: String = ""
	/**
	 * When true, the user agent says page/single, pages opened by /new_page inherit it, and
	 * /jump_index sends a broadcast instead of opening the home activity.
	 */
	var singlePage: Boolean = false
	var webView: WebView? = null
	var loadingView: LinearLayout? = null
	var errorView: LinearLayout? = null
	var tabController: TabController? = null
	val pageClient: WebFragment.MainWebClient = MainWebClient()
	val schemeClient: WebFragment.SchemeWebClient = SchemeWebClient()
	/**
	 * /scheme_sync sets these together. currentType stays "0" until then and is passed as the page
	 * type whenever a fallback page opens.
	 */
	var currentUrl: String = ""
	var currentType: String = "0"
	var container: FrameLayout? = null
	// host of the page now shown: the bridge serves only pages on the host that this fragment opened
	@Volatile var pageHost: String? = null
	/**
	 * It is replaced on each /scheme_sync and destroyed in onDestroy. It is never added to
	 * container, so its page is not shown.
	 */
	var schemeWebView: WebView? = null

	/**
	 * This is a member function, so it needs an existing WebFragment to call it on. It leaves that
	 * receiver untouched and returns a new fragment.
	 */
	fun newInstance(url: String, singlePage: Boolean): WebFragment {
		val bundle: Bundle = Bundle()
		bundle.putString("url", url)
		bundle.putBoolean("single_page", singlePage)
		val fragment: WebFragment = WebFragment()
		fragment.setArguments(bundle)
		return fragment
	}

	override fun onCreate(bundle: Bundle?) {
		super.onCreate(bundle)
		var args = this.arguments
		// Calling toString on the nullable result turns a missing bundle or key into the text
		// "null" rather than a null url.
		this.url = args?.getString("url").toString()
		this.pageHost = Uri.parse(this.url).host
		this.singlePage = args?.getBoolean("single_page", false) ?: false
	}

	override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, bundle: Bundle?): View? {
		super.onCreateView(inflater, parent, bundle)
		val view = inflater.inflate(R.layout.fragment_hdk_web, parent, false)
		loadingView = view.findViewById(R.id.hdk_web_loading)
		var loadingIcon = view.findViewById<HdkLoadingView>(R.id.hdk)
		// The loading icon takes the first page entry's color_selected. A null or empty list, or a
		// null color, leaves the default tint.
		var homePageDataBean: HomePageDataBean? = SdkManager.instance.homeData
		if (homePageDataBean != null) {
			var page = homePageDataBean.page
			if (page != null && !page.isEmpty()) {
				var colorSelected = page[0].color_selected
				if (colorSelected != null) {
					// Color.parseColor throws on text it cannot parse, such as "#12", and the
					// empty catch then keeps the default tint.
					try {
						loadingIcon?.setPetalColor(Color.parseColor(colorSelected))
					} catch (exception: Exception) {
					}
				}
			}
		}
		// keeps taps on the loading overlay from reaching the page below
		loadingView?.setOnClickListener { }
		errorView = view.findViewById(R.id.hdk_web_loading_error)
		return view
	}

	override fun onViewCreated(view: View, bundle: Bundle?) {
		super.onViewCreated(view, bundle)
		container = view.findViewById(R.id.hdk_web_fl)
		if (errorView != null) {
			// Reloading restarts the current page, so onPageStarted shows the loading overlay
			// again.
			errorView?.setOnClickListener {
				webView?.reload()
				errorView?.visibility = View.GONE
			}
		}
	}

	override fun onResume() {
		super.onResume()
		// the page WebView is built only on the first resume
		if (needsLoad) {
			if (container != null) {
				val context = this.context
				// Without a context the WebView stays null and every call on it below is skipped.
				var webView: WebView? = if (context != null) WebView(context) else null
				this.webView = webView
				webView?.setOverScrollMode(View.OVER_SCROLL_NEVER)
				webView?.setWebViewClient(pageClient)
				val settings = webView?.settings
				settings?.javaScriptEnabled = true
				settings?.javaScriptCanOpenWindowsAutomatically = true
				// Under this mode an HTTPS page cannot load HTTP subresources.
				settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
				settings?.useWideViewPort = true
				settings?.loadWithOverviewMode = true
				settings?.setDatabaseEnabled(true)
				settings?.domStorageEnabled = true
				settings?.allowFileAccess = true
				settings?.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
				// For a multi-page fragment and versionCode 3, the appended text is "
				// platform/Android sdk_v/3 page/total".
				var pageParam = if (this.singlePage) "single" else "total"
				settings?.let {
					it.userAgentString = it.userAgentString + " platform/Android sdk_v/" + Hdk.versionCode + " page/" + pageParam
				}
				webView?.setOnKeyListener(BackKeyListener(this))
				webView?.addJavascriptInterface(JsBridge(), "android")
				webView?.loadUrl(this.url)
				container?.addView(this.webView)
			}
			this.needsLoad = false
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		if (webView != null) {
			// The WebView is detached from container before destroy. schemeWebView was never
			// attached, so it is destroyed directly.
			container?.removeView(this.webView)
			webView?.visibility = View.GONE
			webView?.removeAllViews()
			webView?.destroy()
		}
		schemeWebView?.destroy()
	}

	/**
	 * Tries to open url in an external app. If that throws, fallback opens as an SDK web page
	 * through SdkManager, which does nothing before initialization. A null url does nothing, even
	 * when a fallback is given.
	 */
	fun openScheme(url: String?, fallback: String?) {
		if (url != null) {
			var schemeUrl: String = UrlRewriter.rewrite(url)
			// the customParameters value is passed on URL-encoded
			if (schemeUrl.startsWith("pinduoduo://") && schemeUrl.contains("customParameters=")) {
				// getQueryParameter returns the decoded value, so re-encoding gives one level of
				// encoding: {"a":1} becomes %7B%22a%22%3A1%7D.
				var customParams: String? = Uri.parse(schemeUrl).getQueryParameter("customParameters")
				if (customParams != null) {
					// An empty value leaves the URL unchanged through the isEmpty check below.
					var encodedParams = if (customParams.isEmpty()) "" else try {
						URLEncoder.encode(customParams, "UTF-8")
					} catch (ex: UnsupportedEncodingException) {
						ex.printStackTrace()
						customParams
					}
					if (!TextUtils.isEmpty(schemeUrl) && !TextUtils.isEmpty(encodedParams)) {
						// Only the first occurrence is replaced. The old value runs to the next &
						// or to the end of the URL, so ?customParameters=a b&k=1 becomes
						// ?customParameters=a+b&k=1.
						var paramIndex: Int = schemeUrl.indexOf("customParameters=")
						if (paramIndex != -1) {
							val builder = StringBuilder()
							builder.append(schemeUrl.substring(0, paramIndex))
							builder.append("customParameters").append("=").append(encodedParams)
							var ampIndex = schemeUrl.indexOf("&", paramIndex)
							if (ampIndex != -1) {
								builder.append(schemeUrl.substring(ampIndex))
							}
							schemeUrl = builder.toString()
						}
					}
				}
			}
			try {
				val intent = Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				// If no app handles the scheme, or the fragment is detached, the exception leads
				// to the fallback.
				this.startActivity(intent)
			} catch (ex: Exception) {
				ex.printStackTrace()
				if (fallback != null) {
					var httpUrl = UrlRewriter.rewrite(fallback)
					// The fallback opens with single_page false and the type from the last
					// /scheme_sync.
					SdkManager.instance.openWebPage(httpUrl, this.currentType, false)
				}
			}
		}
	}

	// stores the image at imageUrl in the shared Pictures collection
	fun saveImage(imageUrl: String): Uri? {
		// This reads the whole image into memory over a blocking connection, so it must run off
		// the main thread. Network and storage exceptions reach the caller.
		var connection = URL(imageUrl).openConnection()
		var bytes = connection.getInputStream().use { it.readBytes() }
		// The Content-Type is kept only when it starts with image/: image/png stays, while
		// text/html or a missing header becomes image/jpeg.
		var mimeType = connection.contentType?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
		val values = ContentValues()
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "hdk_" + System.currentTimeMillis())
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
		var resolver = requireContext().contentResolver
		// A null from insert or openOutputStream gives a null result, which callers report as a
		// failed save.
		var imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
		resolver.openOutputStream(imageUri)?.use { it.write(bytes) } ?: return null
		return imageUri
	}

	/**
	 * This client serves the main WebView. Returning true stops the WebView from loading the URL
	 * itself.
	 */
	inner class MainWebClient : WebViewClient() {
		override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
			if (url != null) {
				if (url.endsWith(".apk")) {
					try {
						val downloadIntent = Intent(Intent.ACTION_VIEW)
						downloadIntent.addCategory(Intent.CATEGORY_BROWSABLE)
						downloadIntent.setData(Uri.parse(url))
						this@WebFragment.startActivity(downloadIntent)
					} catch (ex: Exception) {
						ex.printStackTrace()
					}
					return true
				} else if (url.startsWith("alipay") || url.startsWith("weixin") || url.startsWith("imeituan")) {
					// Launch failures, such as a missing app, are only logged, and the URL still
					// counts as handled.
					try {
						val extIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
						extIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						this@WebFragment.startActivity(extIntent)
					} catch (ex: Exception) {
						ex.printStackTrace()
					}
					return true
				} else if (!url.startsWith("http") && !url.startsWith("https")) {
					// other non-web schemes are swallowed
					return true
				}
			}
			// http and https URLs take the default path and load in place.
			return super.shouldOverrideUrlLoading(view, url)
		}

		override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
			super.onPageStarted(view, url, favicon)
			// pageHost follows each main-page navigation. Once the page leaves its starting host,
			// the bridge ignores calls until it returns. A null url gives a null host.
			pageHost = Uri.parse(url ?: "").host
			loadingView?.visibility = View.VISIBLE
		}

		override fun onPageFinished(view: WebView?, url: String?) {
			super.onPageFinished(view, url)
			loadingView?.visibility = View.GONE
		}

		/**
		 * This overload also reports failed subresources, so any failed request hides the loader
		 * and shows the retry view.
		 */
		override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
			super.onReceivedError(view, request, error)
			if (this@WebFragment.activity != null) {
				this@WebFragment.activity?.runOnUiThread {
					loadingView?.visibility = View.GONE
					errorView?.visibility = View.VISIBLE
				}
			}
		}

		override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
			// No certificate error is ever accepted; the load stops.
			handler.cancel()
		}
	}

	/**
	 * This client serves schemeWebView. URLs that are not http, https or hdk go to external
	 * intents; the rest load in place.
	 */
	inner class SchemeWebClient : WebViewClient() {
		override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
			var targetUrl = url ?: ""
			if (!targetUrl.startsWith("http") && !targetUrl.startsWith("https") && !targetUrl.startsWith("hdk")) {
				try {
					val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					this@WebFragment.startActivity(intent)
				} catch (ex: Exception) {
					// When no app takes the URL, the page stored by /scheme_sync opens instead.
					// The URL counts as handled either way.
					SdkManager.instance.openWebPage(this@WebFragment.currentUrl, this@WebFragment.currentType, false)
				}
				return true
			} else {
				return super.shouldOverrideUrlLoading(view, url)
			}
		}

		override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
			handler.cancel()
		}
	}

	inner class JsBridge {
		@JavascriptInterface
		fun callNative(uriString: String?) {
			// Only onPageStarted in pageClient updates pageHost, so calls from schemeWebView are
			// judged by the main page's current host.
			if (uriString == null || uriString.isEmpty() || pageHost != Uri.parse(this@WebFragment.url).host) {
				return
			}
			try {
				val uri = Uri.parse(uriString)
				when (uri.path) {
					"/scheme" -> {
							var schemeUrl = uri.getQueryParameter("url")
							var fallbackUrl = uri.getQueryParameter("http_url")
							this@WebFragment.openScheme(schemeUrl, fallbackUrl)
					}
					"/copy" -> {
							var copyText = uri.getQueryParameter("keyword")
							var context = this@WebFragment.activity
							// A missing keyword reports failure. With no activity, nothing is
							// copied and no toast appears.
							var success: Boolean = true
							if (context != null) {
								try {
									if (copyText != null) {
										var clip = ClipData.newPlainText("text", copyText)
										var clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
										clipboard.setPrimaryClip(clip)
									} else {
										success = false
									}
								} catch (ex: Exception) {
									success = false
								}
								Toast.makeText(this@WebFragment.context, if (success) "内容已复制" else "内容复制失败", Toast.LENGTH_SHORT).show()
							}
					}
					"/save_image", "/share_image" -> {
							var imageUrl = uri.getQueryParameter("url")
							var activity = this@WebFragment.activity
							if (imageUrl != null && activity != null) {
								// Any exception from saveImage becomes a null result, which the UI
								// thread reports.
								Thread {
									var saved = try { saveImage(imageUrl) } catch (ex: Exception) { null }
									activity.runOnUiThread {
										// Sharing needs a saved image. A failed share takes the
										// toast branch and reports a failed save.
										if (uri.path == "/share_image" && saved != null) {
											// The grant flag lets the chosen app read the new
											// MediaStore item.
											var shareIntent = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, saved).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
											activity.startActivity(Intent.createChooser(shareIntent, null))
										} else {
											Toast.makeText(activity, if (saved != null) "图片已保存" else "图片保存失败", Toast.LENGTH_SHORT).show()
										}
									}
								}.start()
							}
					}
					"/tab_toggle" -> {
							var keyword = uri.getQueryParameter("keyword")
							// Only keyword "0" turns the toggle off; any other value, or none,
							// turns it on.
							if (keyword == "0") {
								this@WebFragment.tabController?.onTabToggleOff()
							} else {
								this@WebFragment.tabController?.onTabToggleOn()
							}
					}
					"/close_page" -> {
							var activity = this@WebFragment.activity
							if (activity != null) {
								activity.runOnUiThread {
									this@WebFragment.activity?.finish()
								}
							}
					}
					"/clear_task" -> {
							var activity = this@WebFragment.activity
							if (activity != null) {
								activity.runOnUiThread {
									webView?.clearHistory()
								}
							}
					}
					"/new_page" -> {
							var urlParam = uri.getQueryParameter("url")
							if (urlParam != null) {
								urlParam = URLDecoder.decode(urlParam, "UTF-8")
								var typeParam = uri.getQueryParameter("type")
								// Both url and type are required, and the new page keeps this
								// fragment's singlePage.
								if (urlParam != null && typeParam != null) {
									var intent = Intent(this@WebFragment.requireContext(), HDKWebActivity::class.java)
									intent.putExtra("url", urlParam)
									intent.putExtra("type", typeParam)
									intent.putExtra("single_page", this@WebFragment.singlePage)
									this@WebFragment.startActivity(intent)
								}
							}
					}
					"/jump_index" -> {
							// Multi-page fragments open the home activity. Single-page fragments
							// send HdkBaseActivity's clear-all broadcast instead.
							if (!this@WebFragment.singlePage) {
								var activity = this@WebFragment.activity
								if (activity != null) {
									var homeIntent = Intent(activity, HDKHomeActivity::class.java)
									activity.startActivity(homeIntent)
								}
							} else {
								var clearIntent = Intent(HdkBaseActivity.ACTION_CLEAR_ALL_ACTIVITY)
								this@WebFragment.requireContext().sendBroadcast(clearIntent)
							}
					}
					"/tab_jump" -> {
							var keyword = uri.getQueryParameter("keyword")
							if (keyword != null) {
								// A non-numeric keyword such as abc is ignored. A valid index
								// switches tabs with no script.
								var tabIndex = keyword.toIntOrNull()
								if (tabIndex != null) {
									this@WebFragment.tabController?.jumpToTab(tabIndex, false, "")
								}
							}
					}
					"/jump_params" -> {
							var keyword = uri.getQueryParameter("keyword")
							var funcName = uri.getQueryParameter("fun")
							var params = uri.getQueryParameter("params")
							if (keyword != null && funcName != null && params != null) {
								// With fun=show and params=abc, the script is
								// javascript:show('abc'), passed with the tab index and the flag
								// true.
								var script = "javascript:" + funcName + "('" + params + "')"
								var tabIndex = keyword.toIntOrNull()
								if (tabIndex != null) {
									this@WebFragment.tabController?.jumpToTab(tabIndex, true, script)
								}
							}
					}
					"/scheme_sync" -> {
							var urlParam = uri.getQueryParameter("url")
							if (urlParam != null) {
								// The value is decoded a second time, as in /new_page.
								val decodedUrl = URLDecoder.decode(urlParam, "UTF-8")
								val typeParam = uri.getQueryParameter("type")
								if (decodedUrl != null && typeParam != null) {
									var current = this@WebFragment.activity
									current?.runOnUiThread {
										// Stored first, so both fallback paths later use this URL
										// and type.
										currentUrl = decodedUrl
										currentType = typeParam
										var ctx = this@WebFragment.context
										// The earlier hidden WebView is destroyed before its
										// replacement is built, so only one exists at a time.
										schemeWebView?.destroy()
										schemeWebView = if (ctx != null) WebView(ctx) else null
										schemeWebView?.setWebViewClient(schemeClient)
										val settings = schemeWebView?.settings
										settings?.javaScriptEnabled = true
										settings?.javaScriptCanOpenWindowsAutomatically = true
										settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
										settings?.useWideViewPort = true
										settings?.loadWithOverviewMode = true
										settings?.setDatabaseEnabled(true)
										settings?.domStorageEnabled = true
										settings?.allowFileAccess = true
										settings?.cacheMode = WebSettings.LOAD_DEFAULT
										// Same suffix as the main page, without the page/ part.
										settings?.let {
											it.userAgentString = it.userAgentString + " platform/Android sdk_v/" + Hdk.versionCode
										}
										// The hidden page gets its own bridge and can send
										// commands too, subject to the same host check.
										schemeWebView?.addJavascriptInterface(JsBridge(), "android")
										schemeWebView?.loadUrl(decodedUrl)
									}
								}
							}
					}
				}
			} catch (ex: Exception) {
				ex.printStackTrace()
			}
		}
	}
}
