/*
 * Runs once per process start and calls FirestoreHelper.getSecondaryApplication only if a Firebase
 * app already exists; any exception thrown during this is logged and startup continues.
 */
package com.valritor.mahasupermarket

import android.app.Application
import android.util.Log
import com.google.firebase.FirebaseApp

class App : Application() {
    companion object {
        var isFirebaseInstanceInitialized = false
    }
    override fun onCreate() {
        super.onCreate()
        try {
            initFirebase()
        } catch (e: Exception) {
            Log.v("MerchantApps", "slow internet")
        }
    }

    private fun initFirebase() {
        val firebaseApps = FirebaseApp.getApps(this)
        // The companion flag lives for the whole process, so a repeat call in the same process
        // skips the helper.
        if (firebaseApps.isNotEmpty() && !isFirebaseInstanceInitialized) {
            isFirebaseInstanceInitialized = true
            FirestoreHelper.getSecondaryApplication(applicationContext)
        }
    }


}
