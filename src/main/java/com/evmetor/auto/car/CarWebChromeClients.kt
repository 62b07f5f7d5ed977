/*
 * Two WebChromeClient subclasses that add nothing to the base class.
 */
package com.evmetor.auto.car

import android.webkit.WebChromeClient

class CarWebChromeClient : WebChromeClient()

class CarYtWebChromeClient : WebChromeClient()
