/*
 * Pairs the bonus list behaviour for pages with the one for articles.
 */
package com.elvavia.hybridwebapp.tools

data class BonusSetting(
    val displayBonusInPage: BonusListBehaviour,
    val displayBonusInArticle: BonusListBehaviour
)
