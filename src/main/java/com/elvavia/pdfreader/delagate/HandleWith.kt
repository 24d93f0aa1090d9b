/*
 * Tells whether a URL is handled by the app, by the reader, or not at all.
 */
package com.elvavia.pdfreader.delagate

enum class HandleWith {
    APP,
    READER,
    NOTHING
}
