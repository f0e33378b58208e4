// Stand-in for the Firestore SDK and its server, which can't be had here: only the members the app
// calls. A document is the JSON file <folder>/<collection>/<documentId>.json, where the folder is the
// system property "firestore.dir"; it is read on each get().
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import java.io.File

class FirebaseFirestore private constructor() {
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(collectionPath: String) = CollectionReference(collectionPath)

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        fun getInstance(app: FirebaseApp) = instances.getOrPut(app.name) { FirebaseFirestore() }
    }
}

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean) {
    class Builder {
        private var persistenceEnabled = true
        fun setPersistenceEnabled(value: Boolean) = apply { persistenceEnabled = value }
        fun build() = FirebaseFirestoreSettings(persistenceEnabled)
    }
}

class CollectionReference internal constructor(private val path: String) {
    fun document(documentPath: String) = DocumentReference("$path/$documentPath")
}

/** get() completes at once; as with Firestore, its listeners run on the main thread. */
class DocumentReference internal constructor(private val path: String) {
    fun get(): Task<DocumentSnapshot> = try {
        val file = File(System.getProperty("firestore.dir", "."), "$path.json")
        Tasks.forResult(DocumentSnapshot(if (file.exists()) JSONObject(file.readText()) else null))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class DocumentSnapshot internal constructor(private val data: JSONObject?) {
    /** Null when the document does not exist; a stored value of the wrong type throws. */
    fun <T> toObject(valueType: Class<T>): T? = data?.let { toObject(it, valueType) }

    private fun <T> toObject(json: JSONObject, type: Class<T>): T {
        val result = type.getDeclaredConstructor().newInstance()
        for (key in json.keys()) {
            val setter = type.methods.firstOrNull {
                it.name == "set" + key.replaceFirstChar(Char::uppercase) && it.parameterCount == 1
            } ?: continue
            val fieldType = setter.parameterTypes[0]
            val value = json.get(key)
            setter.invoke(result, when {
                value is JSONObject -> toObject(value, fieldType)
                value is Number && (fieldType == Int::class.java || fieldType == Int::class.javaObjectType) ->
                    value.toInt()
                fieldType == String::class.java && value is String -> value
                else -> throw RuntimeException("Could not deserialize $key: ${value.javaClass.name} to $fieldType")
            })
        }
        return result
    }
}
