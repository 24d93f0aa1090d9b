/*
 * Two plain constants with no fields, told apart only by identity.
 */
package com.elvavia.hybridwebapp.tools

/**
 * delta shows only the bonuses of the current page or article; fullGoTo shows them all and a click
 * goes to the bonus's page or article.
 */
enum class BonusListBehaviour {
    delta,
    fullGoTo
}
