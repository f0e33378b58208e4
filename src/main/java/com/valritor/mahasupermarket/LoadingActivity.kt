package com.valritor.mahasupermarket

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LoadingActivity : AppCompatActivity() {
    val storeId = "uXrOLVVTKmQU6ezk36AtumNUWob2"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)

        val imageView = findViewById<ImageView>(R.id.imageView)

        // Launched on the main dispatcher so the result can update views and start activities
        // directly.
        GlobalScope.launch(Dispatchers.Main) {
            val repo = StoreRepo()
            val store: Store? = repo.getDocument("store", storeId)
            // With no store, nothing navigates and the screen stays on the loading layout.
            if (store != null) {
                // Picasso throws on a blank path; null loads no logo.
                Picasso.get().load(store.meta.lUrl.ifBlank { null }).into(imageView)
                // The logo gets 2000 ms on screen before MainActivity opens, unless the user has
                // left this screen. finish() drops this screen so Back never returns to it.
                Handler().postDelayed({
                    if (isFinishing) return@postDelayed
                    val intent = Intent(this@LoadingActivity, MainActivity::class.java)
                    intent.putExtra("homeUrl", store.meta.url())
                    startActivity(intent)
                    finish()
                }, 2000)
            }
        }
    }
}
