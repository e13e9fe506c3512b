package app.video.player

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import com.xcsz.core.video.view.progress.VideoProgressBar

import java.util.Timer
import java.util.TimerTask

import app.generator.LayoutResources
import app.generator.ResourceIds

import video.VideoHelper
import model.VideoModel
import logging.AppLog
import util.AudioFormatter
import util.FileUtils
import debug.DebugLog

class VideoPlayerContainer(context: Context) : LinearLayout(context) {

    private var aspectRatio = 0f
    private var container: ViewGroup? = null
    private var videoView: VideoView? = null
    private var progressBar: VideoProgressBar? = null
    private var infoText: TextView? = null
    private var playIcon: ImageView? = null
    private var lastStopTime = 0L
    private var progressTimer: Timer? = null
    private var playRequested = false
    // duration of video in ms
    private var durationMs = 0

    init {
        val layoutId: Int = LayoutResources.video_player_container
        LayoutInflater.from(context).inflate(layoutId, this, true)


        container = findViewById(ResourceIds.video_container)
        videoView = findViewById(ResourceIds.video_view)
        progressBar = findViewById(ResourceIds.video_progress)
        infoText  = findViewById(ResourceIds.video_info)
        playIcon = findViewById(ResourceIds.play_icon)


        // Clicking the play icon starts playback
        playIcon?.setOnClickListener {
            // This is true both when the video is playing and when there is no video view.
            if(videoView?.isPlaying != false){ // Already playing or no video view
                return@setOnClickListener
            }
            videoView?.start()
            playIcon?.visibility = View.GONE
        }
        // clicking on the seek bar triggers seeking
        progressBar?.setListener{
            seekToPercent(it)
        }

        // When the VideoView is touched send the click to the video view
        // instead.
        videoView?.setOnTouchListener { _, _ ->
            videoView?.callOnClick()
            // This runs for every touch event, not only taps, and returning true consumes them.
            true
        }


        // Clicking on the VideoView - pauses the video.
        videoView?.setOnClickListener{
            if(videoView?.isPlaying == true){
                videoView?.pause()
                playIcon?.visibility = View.VISIBLE
            }
        }

        // Clicking the back button closes the video player
        findViewById<View>(ResourceIds.back_btn).setOnClickListener {
            closePlayer()
        }

    }

    // Seek to position a percentage through the video
    private fun seekToPercent(percent :Int){
        // 25 percent of a 50,000 ms video seeks to 12,500 ms.
        videoView?.seekTo(((percent  * 1.0f / 100) * durationMs).toInt())
        videoView?.pause()
        playIcon?.visibility = View.VISIBLE
    }


    fun isPlayerShowing():Boolean{
        return playRequested
    }


    fun playVideo(videoUri: Uri?) {
        AppLog.debug(TAG, "playVideo()")
        // playRequested stays true until closePlayer, so repeated calls cannot start a second
        // playback.
        if (playRequested) return
        // Play requests arriving within 500 ms of closePlayer are ignored, so a close tap does
        // not immediately restart the video.
        if (System.currentTimeMillis() - lastStopTime <= 500L) return
        if(videoUri == null){
            return
        }
        setVisibility(View.VISIBLE)
        playRequested = true
        progressBar?.setProgress(0)

        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Remove the listener first so the view is fitted only once per play request, not
                // on every later layout pass.
                this@VideoPlayerContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                AppLog.debug(TAG, "onGlobalLayout() width:${width} height:${height}")
                // Fits the video into the full width and 70% of the height, using aspectRatio from
                // setVideoInfo.
                VideoHelper.fitToAspectRatio(
                    this@VideoPlayerContainer,
                    width.toFloat(),
                    height * 0.7f,
                    aspectRatio, container)
            }
        })

        videoView?.setVideoURI(videoUri)
        videoView?.setOnCompletionListener {
            // The video has finished playing
            playIcon?.visibility = View.VISIBLE
        }
        videoView?.setOnPreparedListener { mediaPlayer ->
            if(!playRequested) {
                // closePlayer has been called before the video was prepared
            } else {
                AppLog.debug(TAG, "onPrepared()")
                videoView?.start()
                playIcon?.visibility = View.GONE
                durationMs = videoView?.duration?: 0
                // Duration in mills / 100 -  to update progress bar 100 times
                // for the entire video
                val amountToUpdate: Int = durationMs / 100
                AppLog.debug(TAG,"amountToUpdate:" + amountToUpdate + "mp width:" + mediaPlayer.videoWidth)
                // The tick period is duration / 100, so a 50,000 ms video ticks every 500 ms.
                // Videos under 100 ms give 0, which Timer.schedule rejects, so no timer is
                // started.
                if (amountToUpdate > 0) {
                    progressTimer = Timer()
                    val myProgressTask = ProgressTimerTask()
                    progressTimer!!.schedule(myProgressTask,
                        amountToUpdate.toLong(), amountToUpdate.toLong())
                } else {
                    DebugLog.log("VideoPlayerContainer amountToUpdate <= 0")
                }
            }
        }
    }

    inner class ProgressTimerTask : TimerTask() {
        override fun run() {
            // The timer runs on its own thread, so the UI update is posted to the view's thread.
            val videoView = videoView
            videoView?.post {
                // Setting the progress of the progress bar
                progressBar?.let {
                    // With position 12,500 of 50,000 ms, progress is 25.
                    it.setProgress(((videoView.currentPosition * 100.0f) / durationMs).toInt())
                }
            }
        }

    }


    fun closePlayer(){
        progressTimer?.cancel()
        progressTimer = null
        videoView?.stopPlayback()
        setVisibility(View.GONE)
        progressBar?.setProgress(0)
        lastStopTime = System.currentTimeMillis()
        playRequested = false
    }


    fun setVideoInfo(videoModel: VideoModel, uri: Uri?) {
        val widthPx = videoModel.width.toFloat()
        val heightPx = videoModel.height.toFloat()
        // 1920x1080 gives about 1.78. A height of 0 gives Infinity or NaN rather than an
        // exception.
        aspectRatio = (widthPx / heightPx)

        if (infoText != null) {
            val info = AudioFormatter.format(
                (videoModel.duration)
            ) + "  " + videoModel.width + "x" + videoModel.height + "   " + FileUtils.formatUri(uri)
            infoText?.setText(info)
        }
    }

    companion object {
        private const val TAG: String = "VideoPlayerContainer"
    }
}
