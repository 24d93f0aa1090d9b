package com.elvavia.pdfreader

/**
 * Reordering these constants changes their ordinal() values.
 */
enum class TocType {
    NONE, PAGE, JSON
}
