/*
 * Pairs a response body stream with its MIME type.
 */
package com.elvavia.hybridwebapp.webkit

import java.io.InputStream

data class URLResponse(val data: InputStream, val mime: String)
