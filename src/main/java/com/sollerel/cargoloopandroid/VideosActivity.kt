/*
 * Shows a scrollable list of videos and opens the tapped video's URL in another app. onCreate
 * wires a home button that closes the screen, passes the videos list to the adapter, then starts a
 * coroutine that fetches IVideo.getList(), appends the results and refreshes the list. The click
 * handler maps a row back to the same videos list by adapter position. onDestroy cancels the
 * coroutine scope, so a load still in progress stops when the screen goes away.
 */
package com.sollerel.cargoloopandroid

import adapters.VideosAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import classlib.IVideo
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class VideosActivity : AppCompatActivity() {

    /**
     * Rows are looked up here by adapter position, so it must hold the same items the adapter
     * displays.
     */
    private var videos = arrayListOf<IVideo>()
    private val scope = MainScope()

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_videos)

        val homeButton = findViewById<ImageView>(R.id.homeButton)
        homeButton.setOnClickListener {
            finish()
        }

        val decoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        findViewById<RecyclerView>(R.id.videoView).addItemDecoration(decoration)

        val adapter = VideosAdapter(this, videos)
        findViewById<RecyclerView>(R.id.videoView).adapter = adapter

        // The listener is a property initialised when the activity is constructed, so it already
        // exists here even though it is declared below.
        adapter.setOnItemClickListener(videoViewOnItemClickListener)

        // Load the video list and refresh the view
        scope.launch {
            val list = IVideo.getList()

            // A null result leaves the list empty, but the refresh below still runs.
            if (list != null) {
                videos.addAll(list)
            }

            findViewById<RecyclerView>(R.id.videoView).adapter!!.notifyDataSetChanged()
        }
    }

    private val videoViewOnItemClickListener = View.OnClickListener() {
        val holder = it.tag as VideosAdapter.VideosItemHolder
        val position = holder.adapterPosition
        // A holder that is being removed has no position, so the tap is ignored.
        if (position == RecyclerView.NO_POSITION) return@OnClickListener
        val url = videos[position].url
        val newIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // If no installed app can open the URL, nothing is launched, which avoids an
        // ActivityNotFoundException.
        if (newIntent.resolveActivity(packageManager) != null) {
            startActivity(newIntent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}
