/*
 * Pairs a token string with the mode it was issued under.
 */
package com.elvavia.purchasemanager.models

class FidjiToken(val value: String, val mode: TokenMode)
