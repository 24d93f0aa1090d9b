/*
 * Extension functions that give PDFFragment its reading settings, page labels and bookmarks.
 * Layout, scroll direction, scroll mode and theme are stored under string keys in prefs and read
 * back on every call, so pdfConfiguration, the padding, the fit mode and the settings picker
 * follow the last value savePrefs wrote. savePrefs then asks the delegate to reconfigure and
 * counts as an action. Bookmarks live both in the open document's provider and in the shared
 * alldocumentsbookmark list. saveBookMarks writes that list whole to one CSV in filesDir, and
 * loadBookMarks reads it back, giving the document only the rows that carry its uid.
 */
package com.elvavia.pdfreader.pdffragment

import android.content.res.Configuration
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.addBookMark
import com.pspdfkit.bookmarks.Bookmark
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.configuration.page.PageFitMode
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.configuration.settings.SettingsMenuItemType
import com.pspdfkit.configuration.theming.ThemeMode
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.ui.settings.SettingsModePicker
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.EnumSet

// No padding for single/auto layouts on phones or in portrait, 16 otherwise
private fun pagePaddingFor(fragment: PDFFragment): Int {
    var padding =16
    // Orientation is read from the current configuration, so the padding is fixed when
    // pdfConfiguration builds and changes only with a new configuration.
    val orientation = fragment.resources.configuration.orientation
    // In SINGLE or AUTO layout, a phone or portrait orientation gives 0. A DOUBLE layout, or a
    // tablet in landscape, gives 16.
    val noPadding =((fragment.pageLayoutMode() == PageLayoutMode.AUTO || fragment.pageLayoutMode()== PageLayoutMode.SINGLE) && (fragment.resources.getBoolean(R.bool.is_smart_phone) || orientation == Configuration.ORIENTATION_PORTRAIT))
    if(noPadding){
        padding=0
    }
    return padding
}

fun PDFFragment.addBookmark(pageNumber: Int) {
    // With no open document, neither the list nor the file changes.
    pspdffragment.document?.let {
        val bookmark = Bookmark("Bookmark $pageNumber", pageNumber)
        val bookmarks = it.bookmarkProvider.bookmarks
        // Allows only one bookmark per page. If the page already has one, nothing is added or
        // saved.
        val pageBookmark = bookmarks.find { saved -> saved.pageIndex == pageNumber }
        if (pageBookmark == null) {
            val allDocumentsBookmarks = alldocumentsbookmark
            if (!allDocumentsBookmarks.contains(bookmark))
                allDocumentsBookmarks.add(bookmark)
            it.bookmarkProvider.addBookmark(bookmark)
            Logger.addBookMark(pageNumber)
            // The whole shared list is rewritten to the file after each addition, not just this
            // bookmark.
            saveBookMarks()
        }
    }
}

fun PDFFragment.fitMode(): PageFitMode {
    // DOUBLE fits the whole spread on any device. SINGLE and AUTO fit the width on phones and the
    // screen elsewhere, and orientation plays no part, unlike in the padding.
    return when(pageLayoutMode()){
        PageLayoutMode.DOUBLE ->
            PageFitMode.FIT_TO_SCREEN
        else ->
            if (context!!.resources.getBoolean(R.bool.is_smart_phone))
                PageFitMode.FIT_TO_WIDTH
            else
                PageFitMode.FIT_TO_SCREEN
    }
}

fun PDFFragment.formatLabel(pageIndex: Int): String {
    val isNotFirstPage = (pageIndex> 0)
    // This is true when the page after pageIndex is past lastPage(). Double labels are only
    // considered for pageIndex > 0 and pageIndex+1 <= lastPage(). Page 0 always gets a single
    // label, matching firstPageAlwaysSingle(true).
    val isLastPage = pageIndex+1 > lastPage()
    if(isNotFirstPage && !isLastPage) {
        val orientation = resources.configuration.orientation
        // The layout comes from the configuration pspdffragment is using, not from prefs.
        when (pspdffragment.configuration.layoutMode) {
            PageLayoutMode.DOUBLE ->
                return formatLabelDoublePage(pageIndex)
            PageLayoutMode.AUTO -> return if (resources.getBoolean(R.bool.is_smart_phone)
                || orientation == Configuration.ORIENTATION_PORTRAIT
            )
                formatLabelSimplePage(pageIndex)
            else
                formatLabelDoublePage(pageIndex)
            else -> {}
        }
    }
    // Reached for the first page, for a page with no next page, or for the SINGLE layout. Example:
    // with lastPage() 9, index 9 gives 10 > 9 and so a single label.
    return formatLabelSimplePage(pageIndex)
}

fun PDFFragment.formatLabelDoublePage(pageIndex: Int): String {
    // READER_PAGES prefixes both labels. With no open document, only the prefix is returned.
    var label = resources.getText(R.string.READER_PAGES).toString()
    pspdffragment.document?.let {
        // With pageIndex 3, this shows the labels of pages 3 and 4. With inverted reading it shows
        // 2 and 3.
        val label1 =
            if (invertedReading()) it.getPageLabel(pageIndex - 1, true)
            else it.getPageLabel(pageIndex, true)
        val label2 =
            if (invertedReading()) it.getPageLabel(pageIndex, true)
            else it.getPageLabel(pageIndex + 1, true)
        label += " $label1 - $label2"
    }
    return label
}

fun PDFFragment.formatLabelSimplePage(pageIndex: Int): String {
    // With no open document, the bare READER_PAGE text is returned.
    var label = resources.getText(R.string.READER_PAGE).toString()
    pspdffragment.document?.let {
        val label1 = it.getPageLabel(pageIndex, true)
        label += " $label1"
    }
    return label
}

private fun loadBookmarksFromFile(fragment: PDFFragment,file: File, document: PdfDocument) {
    // The reader is opened before the try, so a failure to open reaches the caller instead of
    // being logged.
    val fileReader = BufferedReader(FileReader(file))

    try {
        var line: String?

        line = fileReader.readLine()
        while (line != null) {
            val tokens = line.split(",")
            addBookmarkFromRow(fragment,tokens, document)
            line = fileReader.readLine()
        }

    } catch (e: IOException) {
        // A read error is logged and the reader is still closed. Rows read before the error stay
        // added.
        Logger.log(Log.ERROR, "Reading CSV Error!")
    } finally {
        try {
            fileReader.close()
        } catch (e: IOException) {
            Logger.log(Log.ERROR, "Closing fileReader Error!")
        }

    }
}

private fun addBookmarkFromRow(fragment: PDFFragment,tokens: List<String>, document: PdfDocument) {
    if (tokens.isNotEmpty()) {
        // A row is expected to have three comma-separated fields: uid, name and page index.
        val uid =tokens[0]
        val name = tokens[1]
        val pageIndex = Integer.parseInt(tokens[2])
        // Rebuilt with the saved uid, so the bookmark keeps the "uuid|documentUid" form that
        // saveBookMarks wrote.
        val currentBookmark = Bookmark(uid,name,pageIndex)
        val allDocumentsBookmarks = fragment.alldocumentsbookmark
        if (!allDocumentsBookmarks.contains(currentBookmark))
            allDocumentsBookmarks.add(currentBookmark)
        // The file holds bookmarks for every document. Only rows whose first field contains this
        // document's uid go into its provider, while all rows stay in the shared list.
        if(currentBookmark.uuid.contains(document.uid))
            document.bookmarkProvider.addBookmark(currentBookmark)
    }
}

fun PDFFragment.loadBookMarks() {
    activity?.let { activity ->
        activity.filesDir?.let {
            // The same fixed path as saveBookMarks, so one file holds the bookmarks of every
            // document.
            val usersFile = File(it.path + "/ElvaviaBookmarksProvider.csv")
            // With no saved file, or no open document, no bookmarks are loaded.
            if(!usersFile.exists()){
                return
            }
            pspdffragment.document?.let { document ->
                loadBookmarksFromFile(this,usersFile,document)
            }
        }
    }
}

fun PDFFragment.pageLayoutMode(): PageLayoutMode {
    // Null prefs or an unrecognised value give AUTO.
    return when (prefs?.getString("LAYOUT_MODE", "AUTO")) {
        "AUTO" -> PageLayoutMode.AUTO
        "SINGLE" -> PageLayoutMode.SINGLE
        "DOUBLE" -> PageLayoutMode.DOUBLE
        else -> PageLayoutMode.AUTO
    }
}

fun PDFFragment.pageScrollDirection(): PageScrollDirection {
    // A missing key reads as HORIZONTAL, but an unknown value or null prefs falls to VERTICAL.
    return when (prefs?.getString("SCROLL_DIRECTION", "HORIZONTAL")) {
        "HORIZONTAL" -> PageScrollDirection.HORIZONTAL
        "VERTICAL" -> PageScrollDirection.VERTICAL
        else -> PageScrollDirection.VERTICAL
    }
}

fun PDFFragment.pageScrollMode(): PageScrollMode {
    // A missing key, an unknown value and null prefs all give PER_PAGE.
    return when (prefs?.getString("SCROLL_MODE", "PER_PAGE")) {
        "PER_PAGE" -> PageScrollMode.PER_PAGE
        "CONTINUOUS" -> PageScrollMode.CONTINUOUS
        else -> PageScrollMode.PER_PAGE
    }
}

fun PDFFragment.pdfConfiguration(): PdfConfiguration {
    // The night theme is shown by inverting the page colours.
    val isInverted = themeMode() == ThemeMode.NIGHT
    // Every setting comes from the getters in this file as prefs stand now. A configuration
    // already built does not see later changes.
    return PdfConfiguration.Builder()
            .scrollDirection(pageScrollDirection()) // vertical-horizontal
            .layoutMode(pageLayoutMode()) // auto-double-single
            .invertColors(isInverted)
            .scrollMode(pageScrollMode())//per page-continuous
            .fitMode(fitMode())
            .disableCopyPaste()
            .automaticallyGenerateLinks(true)
            .disableAnnotationEditing()
            .disableFormEditing()
            .disableAnnotationRotation()
            .textSelectionEnabled(false)
            .firstPageAlwaysSingle(true)
            .autosaveEnabled(true)
            .restoreLastViewedPage(true)
            .pagePadding(pagePaddingFor(this))
            .build()
}

fun PDFFragment.popUpHelp() {
    // Without an attached activity, no dialog is shown and the flag is not stored.
    activity?.let{
        val builder = AlertDialog.Builder(it)
        builder.setMessage(R.string.READER_FIRST_OPEN)
                .setPositiveButton(R.string.READER_YES) { _, _ ->
                    changeLayoutMode()
                    doubleClickOnScreen()
                }
                .setNegativeButton(R.string.READER_NO) { _ , _ ->
                }
        builder.create()
        builder.show()
        // Stored as false as soon as the dialog is shown, whichever button is pressed.
        saveFirstRead("READER_FIRST_OPEN",false)
    }
}

/**
 * Switches between single and double pages; the choice is kept and the view rebuilt.
 */
fun PDFFragment.changeLayoutMode() {
    // AUTO switches to DOUBLE just as SINGLE does, and only DOUBLE goes back to SINGLE, so this
    // toggle never restores AUTO.
    val layoutMode = if (pageLayoutMode() == PageLayoutMode.DOUBLE) PageLayoutMode.SINGLE else PageLayoutMode.DOUBLE
    // Stored under the enum name, which is the same string pageLayoutMode matches, for example
    // "DOUBLE".
    savePrefs("LAYOUT_MODE", layoutMode.name)
}

/**
 * Does what a tap on the page does for the reader: back to reading, the bars closing.
 */
fun PDFFragment.doubleClickOnScreen() {
    delegate?.get()?.returnToRead()
}

fun PDFFragment.saveBookMarks() {
    activity?.let {
        it.filesDir?.let { dir ->
            val usersFile = File("${dir.path}/ElvaviaBookmarksProvider.csv")
            pspdffragment.document?.let { document ->
                usersFile.delete()
                // As in loading, the writer is opened before the try, so a failure to open reaches
                // the caller.
                val fileWriter = FileWriter(usersFile)

                try {
                    for (bookmark: Bookmark in alldocumentsbookmark) {
                            // Each row is "uuid|documentUid,name,pageIndex". The document uid in
                            // the first field is what loading uses to pick this document's
                            // bookmarks; rows read from the file already carry theirs.
                            fileWriter.append(if (bookmark.uuid.contains('|')) bookmark.uuid else "${bookmark.uuid}|" + document.uid)
                            fileWriter.append(',')
                            fileWriter.append(bookmark.name)
                            fileWriter.append(',')
                            fileWriter.append(bookmark.pageIndex.toString())
                            fileWriter.append('\n')
                    }
                } catch (e: IOException) {
                    Logger.log(Log.ERROR, "Writing CSV error!")
                } finally {
                    try {
                        // Runs even after a write error, so rows appended before it still reach
                        // the file.
                        fileWriter.flush()
                        fileWriter.close()
                    } catch (e: IOException) {
                        Logger.log(Log.ERROR, "Flushing/closing error!")
                    }
                }
            }
        }
    }
}

fun PDFFragment.saveFirstRead(key: String, value: Boolean) {
    prefs?.let {
        val editor = it.edit()
        // With null prefs nothing is stored. Unlike savePrefs, this does not notify the delegate.
        editor.putBoolean(key, value)
        editor.apply()
    }
}

fun PDFFragment.savePrefs(key: String, value: String) {
    prefs?.let {
        val editor = it.edit()
        editor.putString(key, value)
        editor.apply()
    }
    // SharedPreferences.apply updates the in-memory values at once. The delegate's reconfiguration
    // therefore already reads the new value.
    delegate?.get()?.changeConfiguration()
    // tapOnAction follows the reconfiguration, and both run even when prefs is null and nothing
    // was saved.
    delegate?.get()?.tapOnAction()
}

fun PDFFragment.setSettingsMenuState() {
    // Does nothing without an activity or when its layout has no settingsMode picker.
    activity?.let {
        it.findViewById<SettingsModePicker?>(R.id.settingsMode)?.let {
            // Only these four settings are offered. The scroll item reflects the scroll direction,
            // and the transition item reflects the scroll mode.
            it.setItemsVisibility(EnumSet.of(
                    SettingsMenuItemType.SCROLL_DIRECTION,
                    SettingsMenuItemType.PAGE_LAYOUT,
                    SettingsMenuItemType.PAGE_TRANSITION,
                    SettingsMenuItemType.THEME))
            it.setScrollMode(pageScrollDirection())
            it.setPageLayoutMode(pageLayoutMode())
            it.setTransitionMode(pageScrollMode())
            it.setThemeMode(themeMode())
        }
    }
}

fun PDFFragment.settingsMenuIsvisible(): Boolean {
    // Also false when the activity or the picker is missing, because null never equals VISIBLE.
    return activity?.findViewById<SettingsModePicker?>(R.id.settingsMode)?.visibility == View.VISIBLE
}

/**
 * Hides the picker with INVISIBLE so it keeps its layout space. The listener is always cleared and
 * only set again when the menu is shown.
 */
fun PDFFragment.showSettingsMenu(visible: Boolean) {
    val menu = activity?.findViewById<SettingsModePicker?>(R.id.settingsMode)
    menu?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    menu?.setOnModeChangedListener(null)
    // The fragment itself handles the mode changes
    if (visible)
        menu?.setOnModeChangedListener(this)
}

fun PDFFragment.themeMode(): ThemeMode {
    // A missing key, an unknown value and null prefs all give DEFAULT. Only "NIGHT" turns on the
    // inverted colours in pdfConfiguration.
    return when (prefs?.getString("THEME_MODE", "DEFAULT")) {
        "DEFAULT" -> ThemeMode.DEFAULT
        "NIGHT" -> ThemeMode.NIGHT
        else -> ThemeMode.DEFAULT
    }
}
