/*
 * Web screen that shows a document's table of contents, built from the app ID and the PUC and
 * document ID extras.
 */
package com.elvavia.hybridwebapp.activity

import com.elvavia.hybridwebapp.AppSetting

/**
 * [OtherWebActivity] implementation that loads the TOC from the application
 * It needs 2 argument:
 *   * [SummaryActivity.KEY_PUC] -> Int
 *   * [SummaryActivity.KEY_DOC_ID] -> Int
 * */
class SummaryActivity : OtherWebActivity(){
    override fun loadWebView() {
        // Without both extras the screen closes at once. For example, appId 12, PUC 3 and docId 45
        // give a URL ending in /12/anonymous/webview/toc-basic/3/45.
        if(intent.extras != null && this.intent.hasExtra(KEY_PUC) && this.intent.hasExtra(KEY_DOC_ID)){
            val puc = this.intent.getIntExtra(KEY_PUC, -1)
            val docId = this.intent.getIntExtra(KEY_DOC_ID, -1)

            val url = String.format(TEMPLATE_TOC, AppSetting.appId, puc, docId)

            webView.loadUrl(url)

        }else{
            finish()
        }
    }
    companion object {
        const val TEMPLATE_TOC = "https://delivery.example/services/fidji/%d/anonymous/webview/toc-basic/%d/%d"
        const val KEY_PUC = "PUC"
        const val KEY_DOC_ID = "DOC_ID"

    }
}
