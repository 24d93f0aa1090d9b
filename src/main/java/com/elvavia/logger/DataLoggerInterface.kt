/*
 * A logger contract that takes a map of string keys to string values.
 */
package com.elvavia.logger

interface DataLoggerInterface {
    fun sendData(data: Map<String, String>)
}
