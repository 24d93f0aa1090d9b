/*
 * A crash logger contract covering keyed context, leveled messages and sent exceptions.
 */
package com.elvavia.logger

interface CrashLoggerInterface {
    fun define(context: String, key: String)

    fun log(level: Int, message: String)

    fun send(exception: Exception)
}
