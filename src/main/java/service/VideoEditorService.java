package service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.generator.R;
import app.generator.VideoGeneratorActivity;
import debug.DebugLog;
import videodraft.VideoDraftParams;

/**
 * The export: makes an MP4 of a VideoDraftParams off the main thread. The screen following it
 * sends ACTION_CONNECT, ACTION_START (with INTENT_PARAMS), ACTION_CANCEL or ACTION_DISCONNECT,
 * each with its INTENT_MESSENGER, and is answered with what = 0 idle, 1 running, 2 progress
 * (arg1 percent), 5 done (obj the output's uri) or 3 failed (obj the reason). Notification 123
 * shows the work and opens that screen.
 */
public class VideoEditorService extends Service {
    private static final int IDLE = 0;
    private static final int RUNNING = 1;
    private static final int PROGRESS = 2;
    private static final int FAILED = 3;
    private static final int DONE = 5;

    private volatile Messenger messenger;
    private volatile int status = IDLE;
    private volatile String result;
    private Thread worker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        Messenger from = intent == null ? null : intent.getParcelableExtra("INTENT_MESSENGER");
        if ("ACTION_DISCONNECT".equals(action)) {
            if (from != null && from.equals(messenger)) {
                messenger = null;
            }
        } else if ("ACTION_CANCEL".equals(action)) {
            if (worker != null) {
                worker.interrupt();
            }
        } else if ("ACTION_CONNECT".equals(action) || "ACTION_START".equals(action)) {
            // the screen's start repeats its launching intent, which has no messenger
            if (from != null) {
                messenger = from;
            }
            if ("ACTION_START".equals(action) && worker == null) {
                VideoDraftParams params = intent.getParcelableExtra("INTENT_PARAMS");
                status = RUNNING;
                worker = new Thread(() -> export(params), "export");
                worker.start();
            }
            send(status, 0, result);
        }
        return START_NOT_STICKY;
    }

    private void export(VideoDraftParams params) {
        // 2 while working: the screen takes any other status from the notification as the end
        notifyStatus(PROGRESS, 0);
        try {
            String output = Uri.fromFile(new VideoExporter(this, params, this::onProgress).export())
                    .toString();
            end(DONE, output);
        } catch (InterruptedException e) {
            status = IDLE;
            getSystemService(NotificationManager.class).cancel(123);
            stopSelf();
        } catch (Exception e) {
            DebugLog.logException(e);
            end(FAILED, e.toString());
        }
    }

    private void onProgress(int percent) {
        send(PROGRESS, percent, null);
        notifyStatus(PROGRESS, percent);
    }

    private void end(int endStatus, String endResult) {
        result = endResult;
        status = endStatus;
        // posted before the screen hears of the end, since a screen in view takes it away then
        notifyStatus(endStatus, 100);
        send(endStatus, 0, endResult);
        stopSelf();
    }

    private void send(int what, int arg1, String obj) {
        Messenger target = messenger;
        if (target != null) {
            try {
                target.send(Message.obtain(null, what, arg1, 0, obj));
            } catch (RemoteException e) {
                messenger = null;
            }
        }
    }

    /** Notification 123: the progress, or the end; a tap opens the screen with the status. */
    private void notifyStatus(int notiStatus, int percent) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("export",
                    getString(R.string.title_cancel_generator), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, VideoGeneratorActivity.class)
                .putExtra("INTENT_FROM_NOTI", true)
                .putExtra("INTENT_SERVICE_STATUS", notiStatus)
                .putExtra("INTENT_OUT_PATH", result)
                .putExtra("INTENT_SERVICE_CLASS", VideoEditorService.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "export") : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.icon_play)
                .setContentTitle(getString(R.string.title_cancel_generator))
                .setContentText(notiStatus == DONE ? "Done" : notiStatus == FAILED ? "Failed"
                        : percent + "%")
                .setProgress(100, percent, false)
                .setOngoing(notiStatus == PROGRESS)
                .setContentIntent(pending);
        manager.notify(123, builder.build());
    }
}
