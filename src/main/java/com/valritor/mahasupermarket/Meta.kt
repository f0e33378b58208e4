/*
 * Holds a store's profile fields, each defaulted so the class can be built with no arguments, and
 * derives one link from them.
 */
package com.valritor.mahasupermarket

data class Meta (
        var id: String = "",
        var name: String = "",
        var lUrl: String = "",
        var c: Int = R.color.black,
        var d: String = "",
        var username: String = "",
        var fUrl: String = "",
        var iUrl: String = "",
        var email: String = "",
        var verifiedEmail: String = "",
        var phoneNumber: String = "",
        var verifiedPhoneNumber: String = "") {

    fun url(): String {
        return when {
            // A non-empty d wins; otherwise username, then id, is appended to the storefront base.
            d.isNotEmpty() -> d
            username.isNotEmpty() -> "https://www.storefront.example/$username"
            else -> "https://www.storefront.example/$id"
        }
    }

}
