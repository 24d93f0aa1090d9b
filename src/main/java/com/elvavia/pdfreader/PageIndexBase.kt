/*
 * Shifts page numbers by one between zero-based and one-based indexing.
 */
package com.elvavia.pdfreader

internal fun Int.toBase0()= this -1

internal fun Int.toBase1()= this +1
