/*
 * Names the three stages a purchase restore passes through.
 */
package com.elvavia.purchasemanager.models

/**
 * The restore steps, in their order.
 */
enum class RestoreStep {
    GET_HISTORY_INAPP_ITEM,
    GET_HISTORY_SUBSCRIPTION,
    SYNCHRO_FIDJI
}
