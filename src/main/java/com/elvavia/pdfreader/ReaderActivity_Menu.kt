/*
 * Drives the PDF/article segment control and the fragment switch that follows it.
 * setSegmentControl hides both tab buttons, activates the one matching readingMode and attaches
 * the tab listeners. updateView then reads which button is activated and uses it to set
 * readingMode, log the mode, pick menuId, show one fragment and set TOC visibility, then
 * invalidates the options menu.
 */
package com.elvavia.pdfreader

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.elvavia.logger.Logger

fun ReaderActivity.setSegmentControl() {

    // Old listeners are removed before the new ones are attached.
    clearClickSegmentControl()

    val btnPDF = findViewById<View>(R.id.btnPDF) as Button?

    val btnArticle = findViewById<View>(R.id.btnArticle) as Button?

    btnPDF!!.visibility = View.GONE
    btnArticle!!.visibility = View.GONE

    when (readingMode) {
        ModeType.ARTICLE -> {
            btnPDF.isActivated = false
            btnArticle.isActivated = true
        }
        ModeType.PDF -> {
            btnPDF.isActivated = true
            btnArticle.isActivated = false
        }
    }

    btnPDF.setOnClickListener(
        PdfTabClickListener(this, btnPDF, btnArticle)
    )

    btnArticle.setOnClickListener(
        ArticleTabClickListener(this, btnArticle, btnPDF)
    )
}

fun ReaderActivity.clearClickSegmentControl() {
    (findViewById<View>(R.id.btnPDF) as Button).setOnClickListener(null)
    (findViewById<View>(R.id.btnArticle) as Button).setOnClickListener(null)
}

fun ReaderActivity.setArticleSegmentTitle(value: Int = -1)
{
    val btnArticle = findViewById<View>(R.id.btnArticle) as Button?

    btnArticle!!.text = if (value > -1)
        "${getString(R.string.READER_SEGMENTCONTROL_ARTICLE)}($numberOfEntity)"
    else
        getString(R.string.READER_SEGMENTCONTROL_ARTICLE)
}

fun ReaderActivity.updateView() {
    val ft = supportFragmentManager.beginTransaction()

    (findViewById<View>(R.id.bar_container) as RelativeLayout?)!!.removeAllViews()

    val toc = findViewById<View>(R.id.toc) as Button?

    toc!!.setOnClickListener(null)
    toc.setOnClickListener(TocClickListener(this))

    // The TOC starts hidden and is shown again only in PDF mode with a TOC type other than NONE,
    // or in article mode with a JSON TOC.
    toc.visibility = View.INVISIBLE

    val btnPDF = findViewById<View>(R.id.btnPDF) as Button?

    if (btnPDF!!.isActivated) {
        readingMode = ModeType.PDF

        Logger.definePdfReadingMode()
        setArticleSegmentTitle(numberOfEntity)

        menuId = R.menu.pdf_menu
        ft.hide(fragarticle)
        ft.show(fragpdf)

        if (tocType != TocType.NONE)
            toc.visibility = View.VISIBLE
    } else {
        readingMode = ModeType.ARTICLE

        Logger.defineArticleReadingMode()
        setArticleSegmentTitle()

        menuId = R.menu.article_menu
        ft.hide(fragpdf)
        ft.show(fragarticle)
        if (tocType == TocType.JSON)
            toc.visibility = View.VISIBLE
    }

    // Hide and show take effect only when the transaction commits; invalidateOptionsMenu then asks
    // Android to rebuild the options menu after menuId has changed.
    ft.commit()
    invalidateOptionsMenu()
}

fun ReaderActivity.aboutAlertDialog() {
    val dialog = Dialog(this)
    // A transparent window background leaves only the about layout's own background visible.
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    dialog.setContentView(R.layout.about)

    dialog.setOnDismissListener(AboutDismissListener(this))

    (dialog.findViewById<View>(R.id.version) as TextView?)?.text = "7.3.0\n2011122315"

    (dialog.findViewById<View>(R.id.btn_close_popup) as Button?)?.setOnClickListener(CloseAboutClickListener(dialog))
    dialog.show()
}
