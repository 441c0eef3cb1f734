/*
 * Shows a screen whose content is a web page fetched by an HTTP POST of form-encoded user name and
 * password fields. A home button closes the activity. The page may run JavaScript and call into
 * the app through an object exposed under the name "Android".
 */
package com.sollerel.cargoloopandroid

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class UpdatesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_updates)
        val homeButton=findViewById<ImageView>(R.id.homeButton)
        homeButton.setOnClickListener {finish()}
        val webView = WebView(this);
        // The WebView is built in code and added to the layout container so that it fills it both
        // ways.
        findViewById<LinearLayout>(R.id.updatesView).addView(webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        webView.settings.javaScriptEnabled=true
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        val postData= "UserName=user@example.com&Password=PASSWORD_PLACEHOLDER";
        val url="https://192.168.0.111:49559/HelpDesk/MobileA.aspx";
        webView.postUrl(url,postData.toByteArray());
    }
}
