package com.elvavia.hybridwebapp.webkit

/**
 * The store selected in the page.
 */
class Store(val id: String, val label: String)
