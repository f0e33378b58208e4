/*
 * Fetches one Firestore document, maps it to a Store and caches the last mapping in a companion
 * field shared by all instances. getDocument suspends until the read completes; read failures and
 * mapping exceptions both yield null.
 */
package com.valritor.mahasupermarket

import com.google.firebase.firestore.DocumentSnapshot
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class StoreRepo {

    suspend fun getDocument(collectionPath: String, documentId: String): Store? = suspendCoroutine { continuation ->
        FirestoreHelper.fireStoreInstance().collection(collectionPath).document(documentId).get()
                .addOnSuccessListener { documentSnapshot ->
                    continuation.resume(convert(documentSnapshot))
                }.addOnFailureListener { continuation.resume(null) }
    }

    fun convert(documentSnapshot: DocumentSnapshot): Store? {
        return try {
            val store = documentSnapshot.toObject(Store::class.java)
            // Overwritten by every conversion, including with null for a missing document.
            StoreRepo.store = store
            store
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        var store: Store? = null
    }
}
