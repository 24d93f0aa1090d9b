/*
 * Enumerates three preferred download identifiers, with no values or behavior attached.
 */
package com.elvavia.datamanager

enum class PreferedDownloadId {
    Phenix,
    Logistic,
    LogisticDly,
}
