package com.elvavia.hybridwebapp.webkit

/**
 * Version data
 */
internal class AppVersion(val versionCode: Int, val versionName: String)
