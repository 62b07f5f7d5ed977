package com.evmetor.auto

import android.content.Context
import android.webkit.WebView

/**
 * The web app moved to a new address; a page that finishes on the old one is sent to the same
 * path on the new one.
 */
object DomainMigration {

    fun webAppUrl(context: Context): String = context.getString(R.string.web_app_url)

    /** Returns true when the page was sent on, so the caller skips the rest of its handling. */
    fun finished(view: WebView?, url: String?): Boolean {
        if (view == null || url == null) return false
        val oldBase = view.context.getString(R.string.web_app_old_url).trimEnd('/')
        if (!url.startsWith(oldBase)) return false
        val rest = url.substring(oldBase.length)
        if (rest.isNotEmpty() && rest[0] !in "/?#") return false
        view.loadUrl(webAppUrl(view.context).trimEnd('/') + rest)
        return true
    }
}
