package com.sollerel.cargoloopandroid

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * About screen: the app's name and version, and the way to the training videos and the updates
 * page.
 */
class InfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        findViewById<ImageView>(R.id.homeButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.versionLabel).text =
            "${getString(R.string.app_name)} ${packageManager.getPackageInfo(packageName, 0).versionName}"
        findViewById<Button>(R.id.videosButton).setOnClickListener {
            startActivity(Intent(this, VideosActivity::class.java))
        }
        findViewById<Button>(R.id.updatesButton).setOnClickListener {
            startActivity(Intent(this, UpdatesActivity::class.java))
        }
    }
}
