/*
 * Four plain constants with no fields or methods.
 */
package com.elvavia.logger

/**
 * Keys of the analytics data maps, used by their name.
 */
enum class DataKey {
    CATEGORY,
    ACTION,
    NAME,
    VALUE
}
