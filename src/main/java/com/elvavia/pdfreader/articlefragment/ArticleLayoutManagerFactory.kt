/*
 * Creates the horizontal LinearLayoutManager for the article pager, which ties scrolling and
 * layout events back to the owning ArticleXmlFragment. When scrolling settles, it reports the
 * current page to the fragment. After a layout that the fragment has flagged with pendingScroll,
 * it syncs the position and hands the bottom bar to the delegate in article mode.
 */
package com.elvavia.pdfreader.articlefragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.ModeType

internal class ArticleLayoutManagerFactory(private val fragment: ArticleXmlFragment): () -> LinearLayoutManager {
    override fun invoke(): LinearLayoutManager {
        return object: LinearLayoutManager(fragment.activity, LinearLayoutManager.HORIZONTAL, false) {
            override fun getExtraLayoutSpace(state: RecyclerView.State?): Int {
                // Only one extra pixel is laid out beyond the visible area.
                return 1
            }

            override fun onScrollStateChanged(state: Int) {
                super.onScrollStateChanged(state)
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    // This can be RecyclerView.NO_POSITION (-1) when no item is fully on screen,
                    // for example mid-page after a partial fling.
                    fragment.notifyChangedPage(findLastCompletelyVisibleItemPosition())
                }
            }

            override fun onLayoutCompleted(state: RecyclerView.State?) {
                super.onLayoutCompleted(state)
                if (fragment.pendingScroll) {
                    fragment.syncPosition()
                    fragment.delegate?.get()?.bottomBar(fragment.bottomBarView, ModeType.ARTICLE)
                }
                // The flag is cleared after every layout, so a requested sync runs at most once,
                // on the first layout after the flag is set.
                fragment.pendingScroll = false
            }
        }
    }

}
