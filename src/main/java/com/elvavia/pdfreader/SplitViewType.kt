/*
 * Names the three tabs whose items the split view lists.
 */
package com.elvavia.pdfreader

enum class SplitViewType {
    ALL,
    BOOKMARK,
    BONUS,
}
