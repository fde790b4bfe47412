package web

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The app's base web view, made from a layout (context and attributes).
 */
open class BaseWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
