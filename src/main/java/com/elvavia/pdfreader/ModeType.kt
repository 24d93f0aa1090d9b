/*
 * The two reader display modes; InfosForLogger records one of them.
 */
package com.elvavia.pdfreader

enum class ModeType {
    PDF,
    ARTICLE
}
