/*
 * A one-method callback that receives the outcome of an internet access check.
 */
package com.elvavia.hybridwebapp.task

interface InternetAccessCallback {
    fun onInternetAccessChecked(isOnline: Boolean)
}
