/*
 * Wraps a defaulted Meta; StoreRepo maps Firestore documents into it.
 */
package com.valritor.mahasupermarket

data class Store(
        var meta: Meta = Meta()
)
