/*
 * Shows and hides the reader's top bar, bottom bar and overlay, keeping the window's system UI
 * flags and the menuIsOpen flag in step with them. Swipes and external callers go through
 * toggleMenu, which posts a ToggleMenuTask on activity.handler after a delay and cancels any
 * earlier pending task. In animateMenu, an animated change flips menuIsOpen in onAnimationStart of
 * the top bar animation, while an instant change sets it directly. Each animated flip also reports
 * a reading snapshot to Logger. The constructor prepares the window and gesture detector, and
 * destroy releases the listeners.
 */
package com.elvavia.pdfreader

import android.annotation.TargetApi
import android.app.Activity
import android.graphics.PointF
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GestureDetectorCompat
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.articlefragment.fontSizeMenuIsvisible
import com.elvavia.pdfreader.delagate.MenuAction
import com.elvavia.pdfreader.pdffragment.settingsMenuIsvisible
import com.elvavia.pdfreader.pdffragment.showSettingsMenu
import com.pspdfkit.ui.search.PdfSearchViewModular

internal class ReaderActivityMenuImpl(val activity: ReaderActivity) : MenuAction, Animation.AnimationListener {
    /**
     * Starts true; while true, swipes above the bottom bar can schedule a toggle.
     */
    internal var menuIsOpen = true
    var gestureDetectorCompat: GestureDetectorCompat? = null

    internal fun animateMenu(animate: Boolean) {
        // Nothing changes while the search view is visible.
        val searchModularView = activity.findViewById<PdfSearchViewModular>(R.id.searchModularView)
        if(searchModularView!=null  && searchModularView.visibility==View.VISIBLE) {
            return
        }
        // The font size menu is hidden on every toggle that gets past the search check, whether
        // opening or closing.
        activity.findViewById<RelativeLayout>(R.id.menuFontSize).visibility = View.GONE
        val animTopBar = activity.findViewById<CoordinatorLayout>(R.id.topBar)
        val animBottomBar = activity.findViewById<RelativeLayout>(R.id.bottomBar)
        val animOverlay = activity.findViewById<RelativeLayout>(R.id.overlay)

        if (menuIsOpen) {
            if (animate) {
                val animTopBarUp = AnimationUtils.loadAnimation(activity, R.anim.topbar_up)
                val animBottomBarDown = AnimationUtils.loadAnimation(activity, R.anim.bottombar_down)
                val animOverlayOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out)

                // Only the top bar animation has this listener, so onAnimationStart flips
                // menuIsOpen once per animated toggle; until that animation starts, the flag still
                // reads true.
                animTopBarUp?.setAnimationListener(this)
                animTopBar?.startAnimation(animTopBarUp)
                animOverlay?.startAnimation(animOverlayOut)
                animBottomBar?.startAnimation(animBottomBarDown)
            } else {
                // Without animation no listener fires, so the flags and menuIsOpen are set here;
                // this happens only if window is non-null.
                activity.window?.apply {
                    decorView?.systemUiVisibility = systemUiVisibility(false)
                    menuIsOpen = false
                }
            }

            animTopBar?.visibility = View.INVISIBLE
            animBottomBar?.visibility = View.INVISIBLE
            animOverlay?.visibility = View.INVISIBLE
            // Closing also hides the PDF settings menu; opening leaves it as it is.
            activity.fragpdf.showSettingsMenu(false)
        } else {
            if (animate) {
                val animTopBarDown = AnimationUtils.loadAnimation(activity, R.anim.topbar_down)
                val animBottomBarUp = AnimationUtils.loadAnimation(activity, R.anim.bottombar_up)
                val animOverlayIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in)

                animTopBarDown?.setAnimationListener(this)
                animTopBar?.startAnimation(animTopBarDown)
                animOverlay?.startAnimation(animOverlayIn)
                animBottomBar?.startAnimation(animBottomBarUp)
            } else {
                activity.window?.apply {
                    decorView?.systemUiVisibility = systemUiVisibility(true)
                    menuIsOpen = true
                }
            }
            animTopBar?.visibility = View.VISIBLE
            animBottomBar?.visibility = View.VISIBLE
            animOverlay?.visibility = View.VISIBLE
        }
    }

    fun destroy() {
        // Empties the bar container filled by bottomBar and removes the button and double-tap
        // listeners; gestureDetectorCompat is null afterwards.
        activity.findViewById<RelativeLayout>(R.id.bar_container).removeAllViews()

        val btnPdf = activity.findViewById<Button>(R.id.btnPDF)
        val btnArticle = activity.findViewById<Button>(R.id.btnArticle)
        btnPdf?.setOnClickListener(null)
        btnArticle?.setOnClickListener(null)

        gestureDetectorCompat?.setOnDoubleTapListener(null)
        gestureDetectorCompat = null

    }

    private fun makeStatusBarTranslucent(activity: Activity) {
        activity.window.apply {
            // Assigning attributes back goes through Window.setAttributes, which applies the added
            // translucent status flag to the window.
            attributes = attributes.apply {
                flags = flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            }
        }
    }

    override fun horizontalSwipe(point: PointF) =
            handleSwipe(point, 1000)

    override fun verticalSwipe(point: PointF) =
            handleSwipe(point, 0)

    // Only an open menu reacts, and only to gestures above the bottom bar
    private fun handleSwipe(point: PointF, delay: Long) {
        val bottomBar = activity.findViewById<RelativeLayout>(R.id.bottomBar)

        // A point whose y is at or past the bottom bar's top position is ignored, as is any swipe
        // while the menu is closed.
        if (menuIsOpen && !(point.y >= bottomBar.y)) {
            toggleMenu(true, delay)
        }
    }

    // While a settings or font size menu is shown, or no handler exists yet, only a new handler is set up
    override fun toggleMenu(animated: Boolean, delay: Long) {
        // Otherwise removeCallbacksAndMessages drops any toggle still pending, so rapid calls
        // leave only the last one, which runs after its own delay.
        if ((activity.fragpdf.settingsMenuIsvisible() || activity.fragarticle.fontSizeMenuIsvisible()) || activity.handler == null) {
            activity.handler = Handler()
        } else {
            activity.handler?.run {
                removeCallbacksAndMessages(null)
                val toggleTask = ToggleMenuTask(this@ReaderActivityMenuImpl, animated, delay)
                postDelayed(toggleTask, delay)
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    private fun systemUiVisibility(open: Boolean): Int =
            when {
                // The result replaces all system UI flags: open gives a light status bar with the
                // bar shown, closed gives fullscreen, which hides it.
                open -> View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                else -> View.SYSTEM_UI_FLAG_FULLSCREEN
            }

    fun restoreStatusBarStyle() {
        // While the menu is open, nothing is reapplied.
        if (!menuIsOpen) {
            activity.window.decorView.systemUiVisibility = systemUiVisibility(false)
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {}

    override fun onAnimationStart(animation: Animation?) {
        // The state flips when the animation starts, not when it ends, and the system UI flags
        // follow at once.
        menuIsOpen = !menuIsOpen
        activity.window?.apply {
            decorView?.systemUiVisibility = systemUiVisibility(menuIsOpen)
        }

        // The third field is !menuIsOpen read after the flip, and the label comes from
        // readerInterface's labelForLogger.
        val infosForLogger = InfosForLogger(activity.readerInterface.labelForLogger(), activity.readingMode, !activity.readerMenuDelegateImpl.menuIsOpen, activity.fragarticle.entityToRestore())
        activity.lastInfosForLogger = Logger.dispatchReadingInformationForDataLogger(infosForLogger, activity.lastInfosForLogger)
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On Android P and above, the window may draw into the display cutout along the short
            // edges.
            activity.window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // The window starts with the fullscreen flag and a translucent status bar.
        activity.window.decorView.systemUiVisibility = systemUiVisibility(false)
        makeStatusBarTranslucent(activity)

        gestureDetectorCompat = activity.let { context ->
            val menuGesture = MenuGesture(this)
            GestureDetectorCompat(context, menuGesture)
                    .apply {
                        setOnDoubleTapListener(menuGesture)
                    }
        }
    }
}
