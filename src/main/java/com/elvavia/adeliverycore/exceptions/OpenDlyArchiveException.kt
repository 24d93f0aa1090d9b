/*
 * Exception for a failed archive opening; only the message-plus-OpeningResult constructor fills
 * result, so callers must handle null from the other two.
 */
package com.elvavia.adeliverycore.exceptions

import com.elvavia.adeliverycore.OpeningResult

class OpenDlyArchiveException : Exception {
    val result: OpeningResult?

    constructor(detailMessage: String) : super(detailMessage) {
        this.result = null
    }

    constructor(detailMessage: String, result: OpeningResult) : super(detailMessage) {
        this.result = result
    }

    constructor(e: Exception) : super(e) {
        this.result = null
    }

    companion object {
        /**
         * Fixed version id for Java serialization.
         */
        private const val serialVersionUID: Long = 2265148124722157976L
    }
}
