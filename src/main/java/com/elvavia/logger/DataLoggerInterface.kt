package com.elvavia.logger

interface DataLoggerInterface {
    fun sendData(context: Map<String, String>)
}
