/*
 * Four plain constants in two pairs, PUSH with POP and MODAL with DISMISS.
 */
package com.elvavia.hybridwebapp.webkit

enum class HybridAnimationType {
    PUSH,
    POP,
    MODAL,
    DISMISS
}
