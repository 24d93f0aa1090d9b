/*
 * Two plain constants, ISSUE and OFFER, with no fields or methods.
 */
package com.elvavia.hybridwebapp.webkit

enum class PricingType {
    ISSUE,
    OFFER
}
