/*
 * Shows the progress and result of a video-generation job that runs in a service whose class
 * arrives in the launching intent. The activity talks to that service only by starting it with
 * action intents that carry a Messenger. The service answers through StatusHandler into
 * onStatusChanged, which sends each status code to the idle, progress, done or failure handler,
 * and these swap the wheel, result, cancel and retry views. isRunning, isServiceDone and outputUri
 * are shared across these handlers. onCreate replays any notification status before sending the
 * connect intent, and once isServiceDone is set, startServiceSafely drops every later service
 * intent.
 */
package app.generator

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Messenger
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.ads.BannerAdHelper
import app.ads.InterstitialAdHelper
import app.common.DeviceUtil
import app.common.DialogHelper
import app.common.ImageLoader
import app.common.IntentHelper
import app.dialog.ConfirmDialog
import logging.AppLog
import app.media.ShareHelper
import util.VideoInfoHelper
import debug.DebugLog
import app.ui.LoadingViewHost
import app.util.SizeUtil
import app.video.player.VideoPlayerContainer
import app.widget.StyledDialogBuilder
import com.android.view.ProgressWheel
import java.lang.ref.WeakReference

class VideoGeneratorActivity : AppCompatActivity(), LoadingViewHost {
    private var progressWheel: ProgressWheel? = null
    private var resultButton: ImageButton? = null
    private var thumbnailView: ImageView? = null
    private var cancelButton: Button? = null
    private var retryButton: Button? = null
    private var bannerView: View? = null

    /**
     * Set only in onTaskDone from the result object's string. Play, path, share and open all read
     * it, so before a successful finish it is null.
     */
    private var outputUri: Uri? = null
    /**
     * True from the running status or the first counted percentage until done or failure.
     * confirmExit and abortToHome ask for confirmation only while it is true.
     */
    private var isRunning = false
    /**
     * Only ever grows. A numeric progress update that is not above it is ignored entirely,
     * including its view changes.
     */
    private var lastProgress = 0
    private var messenger: Messenger? = null
    private var serviceClass: Class<*>? = null
    private var bannerAd: BannerAdHelper? = null
    private var generatorView: VideoPlayerContainer? = null
    private var container: ViewGroup? = null

    /**
     * Makes the interstitial attempt happen at most once per activity instance, on the first
     * numeric progress update.
     */
    private var interstitialShown: Boolean = false
    /**
     * True between onResume and onPause. It gates clearing the notification on finish and showing
     * the interstitial.
     */
    private var isVisible = false
    /**
     * Set by a finished or failed status, or by a replayed notification status other than 2. Once
     * true, startServiceSafely skips all service intents and the done and share menu items become
     * visible.
     */
    private var isServiceDone = false
    /**
     * Diagnostic text that is appended to here and handed to the share and video-info helpers.
     */
    private var logBuilder: StringBuilder? = null

    /**
     * Holds the activity weakly, so a queued service message does not keep a destroyed activity
     * alive. Once the activity is collected, messages are dropped. The no-argument Handler binds
     * to the looper of the thread that builds it, which is the main thread in onCreate.
     */
    private class StatusHandler(callback: VideoGeneratorActivity) : Handler() {
        private val refActivity = WeakReference(callback)

        override fun handleMessage(msg: Message) {
            val activity = refActivity.get()
            // Maps the message fields onto the status code, the progress value and the payload.
            activity?.onStatusChanged(msg.what, msg.arg1, msg.obj)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutResources.activity_generator)

        // set window flag
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        logBuilder = StringBuilder("VideoGenerator")
        AppLog.debug("VideoGenerator", "onCreate() taskId:" + getTaskId() + " " + this)

        // Put into every service intent so the service can post status messages back to
        // StatusHandler.
        messenger = Messenger(StatusHandler(this))

        setSupportActionBar(findViewById<Toolbar>(ResourceIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        progressWheel = findViewById<ProgressWheel>(ResourceIds.progress_wheel)
        resultButton = findViewById<ImageButton>(ResourceIds.result_button)
        thumbnailView = findViewById<ImageView>(ResourceIds.thumbnail)
        generatorView = VideoPlayerContainer(this)

        // The player container is added to the root layout hidden. It is shown only through its
        // own play and close calls.
        val generatorWrapper = findViewById(ResourceIds.root_fl) as ViewGroup
        generatorWrapper.addView(generatorView)
        generatorView?.visibility = View.GONE

        bannerView = findViewById(ResourceIds.banner_view)
        retryButton = findViewById(ResourceIds.retry_button)

        interstitialShown = false
        // Once layout gives the parent a real size, the wheel is sized to 70% of the parent's
        // smaller side. For example, a 1080 by 1920 parent gives 756. A zero result falls back to
        // 500.
        val vto = progressWheel?.viewTreeObserver
        val vtoCallback = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                progressWheel?.let {
                    // Removed first so the sizing runs only on the first layout pass.
                    it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val width = (it.parent as View).width
                    val height = (it.parent as View).height

                    var wheelSize = SizeUtil.smallerOf(width, height)
                    wheelSize = (wheelSize * 0.7).toInt()
                    if (wheelSize == 0) {
                        wheelSize = 500
                    }
                    val params = it.layoutParams
                    params.width = wheelSize
                    params.height = wheelSize
                    it.layoutParams = params

                    // The thumbnail gets the same params object, so it always matches the wheel's
                    // size.
                    thumbnailView?.setLayoutParams(params)
                    AppLog.debug("VideoGenerator", " width:" + width + " height:" + height)
                }
            }
        }
        vto?.addOnGlobalLayoutListener(vtoCallback)

        cancelButton = findViewById(ResourceIds.cancel_button)
        container = findViewById(ResourceIds.ad_container)

        val intent = getIntent()
        // handleNotiIntent runs before the null check, so a replayed final status from a
        // notification sets isServiceDone and keeps the activity open even without a service
        // class.
        serviceClass = intent.getSerializableExtra("INTENT_SERVICE_CLASS") as Class<*>?
        handleNotiIntent(intent)

        DebugLog.log("serviceClass:" + serviceClass)

        // With no service class and no finished state there is nothing to show, so the activity
        // closes before the connect intent or the ads are set up.
        if (isServiceDone == false && serviceClass == null) {
            AppLog.debug("VideoGenerator", "serviceClass = null")
            DebugLog.log(intent.toString())
            DebugLog.logException(RuntimeException("serviceClass is null"))
            finish()
            return
        }

        // Skipped inside startServiceSafely when a replayed notification already marked the job
        // finished.
        sendConnectIntent()
        initBannerAd()

        // In ad-free mode the ad container stays in the layout but invisible, with its weight set
        // to 0.5.
        if (DeviceUtil.isAdFree()) {
            container?.let {
                it.visibility = View.INVISIBLE
                val lp = it.layoutParams as LinearLayout.LayoutParams
                lp.weight = 0.5f
                it.layoutParams = lp
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        AppLog.debug("VideoGenerator", "onRestoreInstanceState()")
    }

    override fun onStart() {
        super.onStart()
        AppLog.debug("VideoGenerator", "onStart()")
    }

    /**
     * A relaunch from the notification reaches an existing instance here. Its status is replayed,
     * but getIntent() keeps the first intent, which startTask later reuses.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        DebugLog.log("onNewIntent()")
        AppLog.debug("VideoGenerator", "onNewIntent()")
        handleNotiIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        hideLoadingView()

        isVisible = true
        AppLog.debug("VideoGenerator", "onResume()")
    }

    override fun onPause() {
        super.onPause()
        isVisible = false
        AppLog.debug("VideoGenerator", "onPause()")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        AppLog.debug("VideoGenerator", "onSaveInstanceState()")
    }

    override fun onStop() {
        super.onStop()

        AppLog.debug("VideoGenerator", "onStop()")
        // Stops playback whenever the activity leaves the screen.
        generatorView?.closePlayer()
    }

    override fun onDestroy() {
        AppLog.debug("VideoGenerator", "onDestroy()")
        // The disconnect goes out before the ad views are released. Like every service intent, it
        // is skipped once isServiceDone is set.
        sendDisconnectIntent()
        container?.removeAllViews()
        bannerAd?.destroy()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(MenuResources.menu_generator, menu)
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id = menuItem.itemId

        handleAction(id)
        return true
    }

    /**
     * The done and share items appear only after a finish or failure. action_open is only ever
     * hidden here and is never turned on.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (isServiceDone) {
            menu.findItem(ResourceIds.action_done)?.setVisible(true)
            menu.findItem(ResourceIds.action_share)?.setVisible(true)
        } else {
            menu.findItem(ResourceIds.action_done)?.setVisible(false)
            menu.findItem(ResourceIds.action_share)?.setVisible(false)
            menu.findItem(ResourceIds.action_open)?.setVisible(false)
        }
        return true
    }

    @SuppressLint("HandlerLeak")
    override fun onBackPressed() {
        // Back first closes an open player. Only a second back goes on to the exit confirmation.
        if (generatorView?.isPlayerShowing() == true) {
            generatorView?.closePlayer()
        } else {
            confirmExit()
        }
    }

    @SuppressLint("HandlerLeak")
    private fun confirmExit() {
        // ConfirmDialog reports the pressed button in arg1. Only the positive button cancels the
        // service job and closes the activity. When nothing is running, back behaves normally.
        if (isRunning) {
            val okCallback = object : Handler() {
                override fun handleMessage(response: Message) {
                    val button = response.arg1
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        sendCancelIntent()
                        finish()
                    }
                }
            }
            val okHandler = Message.obtain(okCallback)

            ConfirmDialog(this, R.string.title_cancel_generator, R.string.msg_cancel_by_exit,
                    android.R.string.cancel, android.R.string.ok, okHandler).show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Every connect, cancel, disconnect and start intent passes through here. Failures from
     * startService are logged and swallowed, so the caller just continues.
     */
    private fun startServiceSafely(intent: Intent) {
        AppLog.debug("VideoGenerator", "callService() isServiceDone:" + isServiceDone)

        if (isServiceDone == false) {
            try {
                startService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                DebugLog.logException(e)
            }
        }
    }

    private fun cancelNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        notificationManager.cancel(123)
    }

    private fun sendCancelIntent() {
        if (serviceClass == null) return

        val intent = Intent(this, serviceClass)
        intent.putExtra("INTENT_MESSENGER", messenger)
        intent.setAction("ACTION_CANCEL")
        startServiceSafely(intent)
    }

    /**
     * Replays a status carried by a notification intent through the normal status dispatch, using
     * the intent's output path as the payload.
     */
    private fun handleNotiIntent(intent: Intent) {
        val isFromNoti = intent.getBooleanExtra("INTENT_FROM_NOTI", false)
        // 100 is the "no status" default. Only notification intents that carry a status are
        // replayed into onStatusChanged.
        val notiStatus = intent.getIntExtra("INTENT_SERVICE_STATUS", 100)
        AppLog.debug("VideoGenerator", "checkNotiIntent() isFromNoti:" + isFromNoti +
                " notiStatus:" + notiStatus)
        DebugLog.log(" isFromNoti:" + isFromNoti)
        DebugLog.log(" notiStatus:" + notiStatus)

        if (isFromNoti && notiStatus != 100) {
            // A progress status (2) leaves the job counted as live. Any other status marks it
            // finished before the replay. For example, status 5 with a path sets isServiceDone and
            // runs onTaskDone with that path.
            isServiceDone = notiStatus != 2

            val resultPath = intent.getStringExtra("INTENT_OUT_PATH")
            onStatusChanged(notiStatus, 0, resultPath)
        }
    }

    private fun sendConnectIntent() {
        if (serviceClass == null) return

        val intent = Intent(this, serviceClass)
        intent.putExtra("INTENT_MESSENGER", messenger)
        intent.setAction("ACTION_CONNECT")
        startServiceSafely(intent)
    }

    private fun sendDisconnectIntent() {
        if (serviceClass == null) return

        val intent = Intent(this, serviceClass)
        intent.putExtra("INTENT_MESSENGER", messenger)
        intent.setAction("ACTION_DISCONNECT")
        startServiceSafely(intent)
    }

    /**
     * "Yes" only sends the user to the home screen. It neither cancels the job nor finishes this
     * activity.
     */
    private fun showExitDialog() {
        val builder = StyledDialogBuilder(this, R.style.AlertDialog_App_Generator)
        builder.setTitle(R.string.title_cancel_generator)
        builder.setMessage(R.string.msg_exit_generator)

        builder.setPositiveButton(R.string.yes) { dialog, which ->
            try {
                // Built as a new-task home intent. If launching it throws, the error is logged and
                // the dialog simply closes.
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                DebugLog.logException(e)
            }
        }
        builder.setNegativeButton(android.R.string.cancel, { dialog, which -> dialog.dismiss() })

        builder.show()
    }

    /**
     * Menu selections and button clicks both arrive here, told apart only by view or item id.
     */
    private fun handleAction(itemId: Int) {
        if (itemId == ResourceIds.result_button) {
            cancelNotification()

            // Plays whatever outputUri holds, which stays null until a successful finish supplies
            // a path.
            generatorView?.playVideo(
                    outputUri)
        } else if (itemId == ResourceIds.cancel_button) {
            showExitDialog()
        } else if (itemId == ResourceIds.action_done) {
            abortToHome()
        } else if (itemId == android.R.id.home) {
            confirmExit()
        } else if (itemId == ResourceIds.action_path) {
            // The URI is formatted into the message, so the toast shows "null" before a result
            // exists.
            val message = getString(R.string.msg_output_path, outputUri)
            val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        } else if (itemId == ResourceIds.action_share) {
            ShareHelper.shareVideo(this, outputUri, logBuilder)
        } else if (itemId == ResourceIds.action_open) {
            IntentHelper.openWith(this, outputUri!!, "video/*")
        } else if (itemId == ResourceIds.retry_button) {
            // Despite its id, this button opens the upgrade dialog rather than restarting the job.
            DialogHelper.openUpgrade(this)
        }
    }

    override fun showLoadingView() {
        findViewById<View>(ResourceIds.loading_view)?.setVisibility(View.VISIBLE)
    }

    override fun hideLoadingView() {
        findViewById<View>(ResourceIds.loading_view)?.setVisibility(View.GONE)
    }

    private fun initBannerAd() {
        val admobWrapper = findViewById<ViewGroup>(ResourceIds.ad_container)
        val adsTestDevice = false
        bannerAd = BannerAdHelper(this, admobWrapper, adsTestDevice)
    }

    /**
     * Works like confirmExit, but also returns RESULT_OK with INTENT_DONE_TO_FINISH set to true so
     * the caller can close as well.
     */
    private fun abortToHome() {
        AppLog.debug("VideoGenerator", "abortToHome()")

        if (isRunning) {
            val okCallback = object : Handler() {
                override fun handleMessage(response: Message) {
                    val button = response.arg1
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        sendCancelIntent()

                        val intent = Intent()
                        intent.putExtra("INTENT_DONE_TO_FINISH", true)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
            val okHandler = Message.obtain(okCallback)

            ConfirmDialog(this, R.string.title_cancel_generator, R.string.msg_cancel_by_exit,
                    android.R.string.cancel, android.R.string.ok, okHandler).show()
        } else {
            val intent = Intent()
            intent.putExtra("INTENT_DONE_TO_FINISH", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Marks the job finished, swaps the wheel and cancel button for the result button, and, when a
     * path is given, loads its thumbnail and reads the video's size.
     */
    private fun onTaskDone(obj: Any?) {
        isServiceDone = true

        // The notification is cleared only when the user is looking at this screen.
        if (isVisible) {
            cancelNotification()
        }
        resultButton?.setVisibility(View.VISIBLE)
        progressWheel?.setVisibility(View.GONE)
        cancelButton?.setVisibility(View.GONE)

        if (obj != null) {
            outputUri = Uri.parse(obj.toString())
            AppLog.debug("VideoGenerator", "onTaskDone() isVisible:" + isVisible +
                    " pOutputPath:" + outputUri)
            try {
                val bitmap = ImageLoader.loadThumbnail(outputUri!!, true)
                bitmap?.let {
                    // A recycled bitmap cannot be drawn, so in that case the thumbnail stays
                    // hidden.
                    if (it.isRecycled == false) {
                        thumbnailView?.setVisibility(View.VISIBLE)
                        thumbnailView?.setImageBitmap(it)
                    }
                }
            } catch (e: Exception) {
                // Only the thumbnail step is guarded. The video-info read below still runs.
                e.printStackTrace()
            }

            val videoModel = VideoInfoHelper.readVideoModel(this, outputUri, logBuilder)
            val videoWidth = videoModel.width.toInt()
            val videoHeight = videoModel.height.toInt()

            // A zero width or height means the video info could not be used. In that case the
            // player, retry, prompt and menu are all left untouched.
            if (videoWidth != 0 && videoHeight != 0) {
                generatorView?.setVideoInfo(videoModel, outputUri)
                if (DeviceUtil.isAdFree()) {
                    retryButton?.setVisibility(View.GONE)
                } else if (videoModel.needsPrompt) {
                    val stubView = findViewById<ViewStub>(ResourceIds.video_stub)
                    DialogHelper.inflatePrompt(this, stubView)
                } else {
                    retryButton?.setVisibility(View.VISIBLE)
                }
                invalidateOptionsMenu()
            }
        }
        // Cleared even when no path was delivered. Exiting then no longer asks for confirmation.
        isRunning = false

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Any status outside the known codes ends here. The retry button is shown and the user may
     * send an error report.
     */
    private fun onTaskFailed(status: Int, obj: Any?) {
        isServiceDone = true
        cancelButton?.setVisibility(View.GONE)
        resultButton?.setVisibility(View.GONE)
        progressWheel?.setVisibility(View.GONE)
        retryButton?.setVisibility(View.VISIBLE)
        isRunning = false

        // The payload is appended with no separator. For example, status 7 with "timeout" gives
        // "code:7timeout".
        var errorMsg = "code:" + status
        if (obj is String) {
            errorMsg += obj
        }

        // The dialog is skipped while the activity is finishing. show() is guarded because the
        // window may already be gone.
        if (isFinishing == false) {
            val okCallback = object : Handler() {
                override fun handleMessage(response: Message) {
                    val button = response.arg1
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        DialogHelper.sendErrorReport(this@VideoGeneratorActivity, errorMsg)
                    }
                }
            }
            val okHandler = Message.obtain(okCallback)

            val builder = ConfirmDialog(this, R.string.title_cancel_generator,
                    R.string.msg_create_error, android.R.string.cancel, R.string.send_error, okHandler)
            try {
                builder.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * The idle status arrives in reply to the connect intent. It triggers the actual start
     * request.
     */
    private fun onStatusIdle() {
        startTask()
    }

    private fun showProgress() {
        progressWheel?.startSpinning()
        progressWheel?.setText(getString(R.string.status_running))
        progressWheel?.setVisibility(View.VISIBLE)
        resultButton?.setVisibility(View.GONE)
        cancelButton?.setVisibility(View.VISIBLE)
        isRunning = true
    }

    /**
     * A non-null payload is a text status that keeps the wheel spinning. A null payload means the
     * progress value is a percentage.
     */
    private fun updateProgress(progress: Int, obj: Any?) {
        if (obj != null) {
            if (progressWheel?.isSpinning() == false) progressWheel?.startSpinning()
            progressWheel?.setText(obj.toString())
        } else {
            // The flag is set before the call, so if the screen is not visible the interstitial is
            // lost, not retried.
            if (interstitialShown == false) {
                interstitialShown = true
                showInterstitialAd()
            }

            if (progress > lastProgress) {
                if (progressWheel?.isSpinning() == true) progressWheel?.stopSpinning()
                lastProgress = progress

                progressWheel?.setVisibility(View.VISIBLE)
                resultButton?.setVisibility(View.GONE)
                cancelButton?.setVisibility(View.VISIBLE)

                // The percentage is mapped to degrees on the wheel. For example, 50 gives 1.0 × 50
                // / 100 × 360 = 180.
                progressWheel?.setProgress((1.0F * progress / 100 * 360).toInt())
                progressWheel?.setText(progress.toString() + "%")
                isRunning = true
            }
        }
    }

    private fun showInterstitialAd() {
        logBuilder?.append(" showInterstitialAd()" + isVisible)
        if (isVisible) {
            InterstitialAdHelper.instance.show(this)
        }
    }

    /**
     * Reuses the launching intent, with its extras, as the start request, changing only the target
     * class and action.
     */
    private fun startTask() {
        AppLog.debug("VideoGenerator", "startTask()")
        if (serviceClass == null) return

        val intent = getIntent()
        intent.setClass(this, serviceClass!!)
        intent.setAction("ACTION_START")
        startServiceSafely(intent)
    }

    /**
     * The single entry point for service messages and replayed notification statuses. The frequent
     * progress status is not logged.
     */
    fun onStatusChanged(status: Int, progress: Int, obj: Any?) {
        if (status != 2) {
            AppLog.debug("VideoGenerator", "onStatusChanged() status:" + status +
                    " progress:" + progress)
            DebugLog.log("onStatusChanged:" + status)
        }

        // 0 idle, 1 running, 2 progress, 5 done; anything else is a failure
        when (status) {
            0 -> onStatusIdle()
            1 -> showProgress()
            2 -> updateProgress(progress, obj)

            5 -> onTaskDone(obj)

            else -> onTaskFailed(status, obj)
        }
    }

    /**
     * Sends a view's id into handleAction, so buttons share the same dispatch as the menu.
     */
    fun onBtnClick(view: View) {
        val viewId = view.id
        handleAction(viewId)
    }
}
