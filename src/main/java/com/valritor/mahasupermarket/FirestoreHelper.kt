/*
 * Gives process-wide Firestore access through a Firebase app named "secondary".
 * getSecondaryApplication registers that app once from fixed options. fireStoreInstance lazily
 * builds and caches its Firestore client, with local persistence on. getSecondaryApplication must
 * run first, as App does at startup, or FirebaseApp.getInstance("secondary") fails because no such
 * app exists.
 */
package com.valritor.mahasupermarket

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings

object FirestoreHelper {
    var firestoreInstance: FirebaseFirestore? = null
    var initializedApp = false
    fun getSecondaryApplication(context: Context) {
        if (initializedApp) return
        val options = FirebaseOptions.Builder().setProjectId("YOUR_PROJECT_ID")
            .setApplicationId("YOUR_APPLICATION_ID")
            .setApiKey("YOUR_API_KEY").build()
        // The flag is set before initializeApp, so if that call throws, later calls still return
        // early without retrying.
        initializedApp = true
        FirebaseApp.initializeApp(context, options, "secondary")
    }

    fun fireStoreInstance(): FirebaseFirestore {
        if (firestoreInstance == null) {
            val secondaryApp = FirebaseApp.getInstance("secondary")
            firestoreInstance = FirebaseFirestore.getInstance(secondaryApp)
            val settings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true).build()
            firestoreInstance?.firestoreSettings = settings
        }
        return firestoreInstance!!
    }

}
