package com.elvavia.hybridwebapp.webkit

/**
 * A pending store request, answered through its callback.
 */
open class PurchaseObject
