/*
 * Two kinds of token; which one a request carries picks its header.
 */
package com.elvavia.purchasemanager.models

/**
 * An anonymous token or a signed-in user's token; each goes to Fidji in its own header.
 */
enum class TokenMode {
    ANONYMOUS,
    SYNCHRONIZED
}
