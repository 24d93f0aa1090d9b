package com.elvavia.purchasemanager.exceptions

/**
 * Misuse of the store kit itself: not defined yet, or no setting or store to purchase with.
 */
class FidjiStoreKitException(message: String) : Exception(message)
