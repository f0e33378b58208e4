package com.valritor.mahasupermarket

import android.app.Activity
import android.content.Intent
import com.squareup.picasso.Picasso
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/** Runs a class as Android runs the app: the manifest's content providers start before App.onCreate. */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.java)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** The image addresses asked of Picasso since the last launch(). */
val logos = ArrayList<String>()

/** Starts the activity that the intent names. */
@Suppress("UNCHECKED_CAST")
fun open(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        .setup().get()

/** Starts the manifest's launcher activity, with Picasso noting each address asked of it. */
fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    logos.clear()
    runCatching {
        Picasso.setSingletonInstance(
            Picasso.Builder(app).requestTransformer { logos += "${it.uri}"; it }.build()
        )
    }
    return open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
}
