package com.elvavia.purchasemanager.models

/**
 * Holds a token value together with its TokenMode.
 */
internal class FidjiToken(val value: String, val mode: TokenMode)
