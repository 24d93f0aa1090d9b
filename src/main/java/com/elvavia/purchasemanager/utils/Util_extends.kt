/*
 * Gives a throwable's message, or its class's simple name when the message is null.
 */
package com.elvavia.purchasemanager.utils

fun Throwable.getNonNullMessage(): String
   = this.message ?: this::class.java.simpleName
