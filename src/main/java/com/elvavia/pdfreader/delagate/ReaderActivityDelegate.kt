/*
 * The host contract a reader activity fulfils, combining page-change and bottom-bar callbacks with
 * access to the file, context, reading direction, providers per mode, URL handling and bonuses.
 */
package com.elvavia.pdfreader.delagate

import android.content.Context
import android.net.Uri
import com.elvavia.pdfreader.ModeType

interface ReaderActivityDelegate: ChangePageDelegate, BottomBarDelegate {
    fun fileUri(): Uri?
    fun isDlyArchive(): Boolean
    fun context(): Context
    fun invertedReading(): Boolean
    /**
     * The result is untyped, so callers must cast it to the provider type that matches the mode.
     */
    fun archiveProvider(mode: ModeType): Any?
    fun handleUrl(url: String): HandleWith
    fun changeConfiguration()
    fun tapOnAction()
    fun bonuses(): ArrayList<Map<String, Any>>
}
