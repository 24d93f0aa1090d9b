/*
 * Three plain constants, with Undefined alongside the two connectivity outcomes.
 */
package com.elvavia.hybridwebapp.activity

/**
 * Connectivity of the last website load.
 */
enum class OnlineState {
    Undefined,
    Online,
    Offline
}
