/*
 * Keeps two process-wide lists of registered loggers, one for crash loggers and one for data
 * loggers. Each call is forwarded to every logger in the matching list, in the order they were
 * registered. define, log and send reach only crash loggers, and sendData reaches only data
 * loggers. With no loggers registered, these calls do nothing.
 */
package com.elvavia.logger

class Logger {
    companion object {
        /**
         * Adding the same logger twice makes it receive every call twice. remove drops only the
         * first occurrence.
         */
        internal val crashloggers = ArrayList<CrashLoggerInterface>()
        internal val dataloggers = ArrayList<DataLoggerInterface>()

        fun add(crashlogger: CrashLoggerInterface) {
            crashloggers.add(crashlogger)
        }

        fun remove(crashlogger: CrashLoggerInterface) {
            crashloggers.remove(crashlogger)
        }

        fun add(datalogger: DataLoggerInterface) {
            dataloggers.add(datalogger)
        }

        fun remove(datalogger: DataLoggerInterface) {
            dataloggers.remove(datalogger)
        }

        fun define(context: String, key: String) {
            crashloggers.forEach {
                it.define(context, key)
            }
        }

        fun log(level: Int, message: String) {
            crashloggers.forEach {
                it.log(level, message)
            }
        }

        fun send(exception: Exception) {
            crashloggers.forEach {
                it.send(exception)
            }
        }

        fun sendData(data: Map<String, String>) {
            dataloggers.forEach {
                it.sendData(data)
            }
        }
    }
}
