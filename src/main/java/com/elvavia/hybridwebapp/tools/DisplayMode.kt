/*
 * Three plain constants, one of them undefine, with no fields or methods.
 */
package com.elvavia.hybridwebapp.tools

enum class DisplayMode {
    undefine,
    readerPage,
    readerArticle
}
