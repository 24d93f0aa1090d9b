package com.elvavia.purchasemanager.utils

/**
 * Falls back to the class's simple name when the message is null.
 */
val Throwable.nonNullMessage: String
   get() = this.message ?: this::class.java.simpleName
