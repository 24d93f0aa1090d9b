/*
 * An activity that is only meant to be glimpsed: it shows a spinner and finishes itself on every
 * resume, so returning to it closes it at once.
 */
package com.elvavia.pdfreader

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.widget.ProgressBar

/**
 * The loading screen shown while the reader sets itself up; it finishes itself once shown.
 */
class LoadingReaderActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bare ProgressBar built in code is the whole content, so no layout resource is needed.
        setContentView(ProgressBar(this))
    }

    override fun onResume() {
        super.onResume()
        // Posted, so the screen is drawn once before it goes.
        Handler().post { finish() }
    }
}
