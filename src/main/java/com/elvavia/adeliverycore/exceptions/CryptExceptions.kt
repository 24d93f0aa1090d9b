/*
 * Exception subclass that carries only a text message and no cause.
 */
package com.elvavia.adeliverycore.exceptions

class CryptExceptions(message: String) : Exception(message)
