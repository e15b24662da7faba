/*
 * Runs the Android background service that hosts the UPnP control stack and keeps its foreground
 * notification up to date. onCreate starts a worker thread. That thread loads saved preferences,
 * creates the shared AirClingController and starts discovery if none exists, then loops once a
 * second, optionally streaming logcat to a file in the Downloads folder. Static methods give the
 * rest of the app access to the single live instance: goForeground builds a notification from what
 * the renderers are playing and calls startForeground, and goBackground removes it. stopStack
 * shuts the controller down and ends the worker loop, and onDestroy then ends the whole process.
 */
package com.syriren.philips.airstack;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.syriren.philips.airupnp.R;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

public class AirService extends Service {

    /**
     * Broadcast actions sent by the notification's buttons to AirNotificationActionReceiver; each
     * such intent also carries the renderer's UUID under the UUID extra key.
     */
    public static final String NEXT_ACTION = "com.syriren.philips.airstudioplus.next_action";
    public static final String PREVIOUS_ACTION = "com.syriren.philips.airstudioplus.previous_action";
    public static final String SMALL_PLAY_ACTION = "com.syriren.philips.airstudioplus.large_play_action";
    public static final String SMALL_STOP_ACTION = "com.syriren.philips.airstudioplus.large_stop_action";
    public static final String LARGE_PLAY_ACTION = "com.syriren.philips.airstudioplus.large_play_action";
    public static final String LARGE_STOP_ACTION = "com.syriren.philips.airstudioplus.large_stop_action";
    public static final String UPDATE_ACTION = "com.syriren.philips.airstudioplus.update_action";
    public static final String EXIT_ACTION = "com.syriren.philips.airstudioplus.exit_action";
    /**
     * Extra key under which each notification intent built here stores the playing renderer's
     * UUID.
     */
    public static final String UUID = "UUID";

    private final static String PHILIPS_REVERSE_DOMAIN = "com.syriren.philips.airstack";
    /**
     * Preference key recording that a Philips renderer has been seen at least once, kept across
     * app restarts.
     */
    private final static String PHILIPS_DMR_KEY = PHILIPS_REVERSE_DOMAIN + ".philipsDMR";

    /**
     * Loaded on the worker thread in onCreate; until then it is null and setPhilipsDMRFound has no
     * effect.
     */
    private static SharedPreferences mPreferences = null;

    /**
     * Static, so it outlives a single service object; onCreate only builds a new controller when
     * this is null, and stopStack sets it back to null after shutting it down.
     */
    private static AirClingController mClingController;

    /**
     * In-memory copy of the saved flag, read from preferences on startup and set together with the
     * stored value.
     */
    private static boolean mPreviouslyFoundPhilipsDMR = false;

    /**
     * Identifier of the track last shown in the media notification; a single renderer gets the
     * full media notification only when its current track differs from this, and goBackground
     * resets it to null.
     */
    private static String mCurrentTrackID = null;

    /**
     * Set in onCreate; static callers reach the service through it and null-check it before use.
     */
    public static AirService _instance = null;

    /**
     * Fixed ID, so every startForeground call here replaces the same notification instead of
     * adding another.
     */
    public static int NOTIFICATION_ID = 1928374;

    /**
     * Volatile because the worker thread reads it in its loop while stopStack clears it from
     * another thread.
     */
    private volatile boolean mRunning = false;

    private Thread mThread = null;

    /**
     * Running logcat child process, if any; kept so stopStack can destroy it and release the
     * worker blocked in waitFor.
     */
    private Process mLogProcess = null;

    public static AirService instance() {
        return _instance;
    }

    /**
     * Returns false both when no service object exists yet and when the worker loop has not
     * started or has been stopped.
     */
    public static boolean isServiceRunning() {
        AirService service = AirService.instance();

        if (service != null) {
            return service.isRunning();
        }

        return false;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Binding is not supported; returning null means clients can only start the service, not bind
     * to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        ALog.d("Service","Attempt to bind to AirService");
        return null;
    }

    /**
     * Persists with commit, which writes synchronously on the calling thread. If called before the
     * worker thread has loaded the preferences, it does nothing, and the in-memory flag stays
     * unchanged too.
     */
    public static void setPhilipsDMRFound() {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(PHILIPS_DMR_KEY, true).commit();
            mPreviouslyFoundPhilipsDMR = true;
        }
    }

    public static boolean isPhilipsDMRPreviouslyFound() {
        return mPreviouslyFoundPhilipsDMR;
    }

    /**
     * Everything after storing the instance runs on a new thread, so onCreate returns at once and
     * callers cannot assume the preferences or controller are ready when it does.
     */
    @Override
    public void onCreate() {
        _instance = this;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ALog.d("Service", "Stack starting...");
                mPreferences = AirService.this.getSharedPreferences(PHILIPS_REVERSE_DOMAIN, 0);

                if (mPreferences != null) {
                    mPreviouslyFoundPhilipsDMR = mPreferences.getBoolean(PHILIPS_DMR_KEY, false);
                }

                // Discovery is started only for a newly built controller; one left from an earlier
                // service object is reused as it is.
                if (mClingController == null) {
                    mClingController = new AirClingController(AirController.instance().getApp());
                    mClingController.discoverDMRs();
                }

                // Set only after setup, so isServiceRunning turns true only once the controller
                // exists and discovery has been started.
                mRunning = true;

                while (mRunning) {
                    if ((mClingController != null)) {
                        Application app = AirController.instance().getApplication();

                        // Log capture happens only when the app object exists and both log
                        // redirection and logging are enabled; otherwise the pass just sleeps a
                        // second and checks again.
                        if ((app != null) && (AirController.instance().isRedirectLogs()) && (AirController.instance().isLoggingEnabled())) {
                            String storageState = Environment.getExternalStorageState();

                            // Without mounted external storage the pass waits a second and retries
                            // instead of writing the log.
                            if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }

                            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/ASLogs/");
                            // If the folder still cannot be created, wait a second and retry on
                            // the next pass.
                            if (!folder.exists()) {
                                folder.mkdirs();
                                if (!folder.exists() || !folder.isDirectory()) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                            }

                            File previousLogFile = new File(folder, "AirStudioPlus.log");
                            // Each capture starts from an empty file, so starting logcat again
                            // discards what the previous capture wrote.
                            if (previousLogFile.exists()) {
                                previousLogFile.delete();
                            }

                            // -v threadtime prefixes each line with date, time, process and thread
                            // IDs; -f makes logcat write to that file instead of stdout.
                            String cmd = "logcat -v threadtime -f " + folder + "/AirStudioPlus.log";

                            Process proc;

                            try {
                                proc = Runtime.getRuntime().exec(cmd);
                                mLogProcess = proc;

                                try {
                                    // Blocks this thread until logcat exits, normally when
                                    // stopStack destroys it; the loop then sleeps and, if mRunning
                                    // is still true, starts a new capture.
                                    proc.waitFor();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mThread.start();
	}

	/**
	 * Proceeds only when a service instance exists; which notification is shown is decided by
	 * setNotificationAndGoForeground.
	 */
	public static void goForeground() {
        AirService service = AirService.instance();

        if (service != null) {
            setNotificationAndGoForeground();
        }
	}

    @SuppressLint("NewApi")
    static private void setNotificationAndGoForeground() {
        AirService service = AirService.instance();

        if (service == null) {
            return;
        }

        ALog.d("Service", "Service going to foreground");

        Notification note;

        Class c;
        try {
            // The main activity class is loaded by name; if that fails, the error is logged and no
            // notification is shown.
            c = Class.forName("com.syriren.philips.airstudioplus.MainActivity");
        } catch (Exception e) {
            ALog.e("Service", "AirService::setNotificationAndGoForeground() " + e.getMessage());
            return;
        }

        Class<?> airstudioClass = c;

        Intent intent = new Intent(AirService.instance(), c);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CLEAR_TOP with SINGLE_TOP makes a tap bring back the existing main activity instead of
        // stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(AirService.instance(), 0, intent, 0);

        Set<AirDMR> playingDMRs = AirController.instance().getPlayingDMRs();

        if (playingDMRs != null && !playingDMRs.isEmpty()) {
            if (playingDMRs.size() > 1) {
                String noteTitle = AirService.instance().getResources().getString(R.string.streaming_title);
                String noteText = AirService.instance().getResources().getString(R.string.multiple_speakers_playing);

                note  = new NotificationCompat.Builder(AirService.instance())
                        .setSmallIcon(R.drawable.image_appicon_notification)
                        .setContentTitle(noteTitle)
                        .setContentText(noteText)
                        .setContentIntent(pendingIntent).build();
                AirService.instance().startForeground(NOTIFICATION_ID, note);
                return;
            } else {
                Iterator<AirDMR> it = playingDMRs.iterator();
                AirDMR playingDMR = it.next();

                if (playingDMR != null) {
                    AirMediaObject mediaObject = playingDMR.getCurrentTrack();

                    // When the current track matches the last one shown, this block is skipped and
                    // the method falls through to the web-source and default cases below.
                    if ((mediaObject != null) && ((mCurrentTrackID == null) || (mCurrentTrackID != null && !mediaObject.getIdentifier().equals(mCurrentTrackID)))) {
                        mCurrentTrackID = mediaObject.getIdentifier();
                        String noteTitle = playingDMR.getName();
                        String noteText = mediaObject.getArtist();
                        String subText = mediaObject.getTitle();

                        final int apiVersion = android.os.Build.VERSION.SDK_INT;

                        // On API level 11 and lower, a plain text notification with the track
                        // title as subtext is used instead of the custom layouts.
                        if (apiVersion <= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            note = new NotificationCompat.Builder(AirService.instance())
                                    .setSmallIcon(R.drawable.image_appicon_notification)
                                    .setContentTitle(noteTitle)
                                    .setContentText(noteText)
                                    .setSubText(subText)
                                    .setContentIntent(pendingIntent).build();
                            AirService.instance().startForeground(NOTIFICATION_ID, note);
                            return;
                        }

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(AirService.instance())
                                .setSmallIcon(R.drawable.image_appicon_notification)
                                .setContentText(AirService.instance().getResources().getString(
                                        R.string.app_name))
                                .setContentTitle(AirService.instance().getResources().getString(
                                        R.string.airstudio));

                        builder.setDefaults(64);

                        Intent notificationIntent = new Intent(AirController.instance()
                                .getApplication(), c);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pendingAppIntent = PendingIntent.getActivity(
                                AirController.instance().getApplication(), 0, notificationIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        builder.setContentIntent(pendingAppIntent);

                        // PendingIntents are matched by action and target, not by extras, so with
                        // request code 0 each action maps to one PendingIntent whose UUID extra
                        // FLAG_UPDATE_CURRENT replaces.
                        Intent largeStopIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class);
                        largeStopIntent.putExtra(UUID, playingDMR.getUUID());
                        largeStopIntent.setAction(LARGE_STOP_ACTION);
                        PendingIntent pendingLargeStopIntent = PendingIntent.getBroadcast(AirService.instance(), 0, largeStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent smallStopIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class);
                        smallStopIntent.putExtra(UUID, playingDMR.getUUID());
                        smallStopIntent.setAction(SMALL_STOP_ACTION);
                        PendingIntent pendingSmallStopIntent = PendingIntent.getBroadcast(AirService.instance(), 0, smallStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent largePlayIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class);
                        largePlayIntent.putExtra(UUID, playingDMR.getUUID());
                        largePlayIntent.setAction(LARGE_PLAY_ACTION);
                        PendingIntent pendingLargePlayIntent = PendingIntent.getBroadcast(AirService.instance(), 0, largePlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent smallPlayIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class);
                        smallPlayIntent.putExtra(UUID, playingDMR.getUUID());
                        smallPlayIntent.setAction(SMALL_PLAY_ACTION);
                        PendingIntent pendingSmallPlayIntent = PendingIntent.getBroadcast(AirService.instance(), 0, smallPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent prevIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class);
                        prevIntent.putExtra(UUID, playingDMR.getUUID());
                        prevIntent.setAction(PREVIOUS_ACTION);
                        PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(AirService.instance(), 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent nextIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class);
                        nextIntent.putExtra(UUID, playingDMR.getUUID());
                        nextIntent.setAction(NEXT_ACTION);
                        PendingIntent pendingNextIntent = PendingIntent.getBroadcast(AirService.instance(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent exitIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class);
                        exitIntent.putExtra(UUID, playingDMR.getUUID());
                        exitIntent.setAction(EXIT_ACTION);
                        PendingIntent pendingExitIntent = PendingIntent.getBroadcast(AirService.instance(), 0, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // The small layout gets close, stop and play/pause buttons; the large
                        // layout below also gets previous, next and the track title.
                        RemoteViews smallContentView = new RemoteViews(instance().getPackageName(), R.layout.notification_small);

                        // setViewPadding on RemoteViews and the expanded bigContentView are only
                        // available from Jelly Bean (API 16) on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            smallContentView.setViewPadding(R.id.notification_middle_layout, 12, 8, 8, 8);
                        }

                        // A string that URLUtil accepts as a URL is used directly, anything else
                        // is treated as a local file path, and without an art URL the default
                        // artwork is shown.
                        if (mediaObject.getAlbumArtURL() != null) {
                            if (URLUtil.isValidUrl(mediaObject.getAlbumArtURL())) {
                                smallContentView.setImageViewUri(R.id.notification_image_iv, Uri.parse(mediaObject.getAlbumArtURL()));
                            } else {
                                Uri albumArtURI = Uri.fromFile(new File(mediaObject.getAlbumArtURL()));
                                if (albumArtURI != null) {
                                    smallContentView.setImageViewUri(R.id.notification_image_iv, albumArtURI);
                                }
                            }
                        }
                        else {
                            smallContentView.setImageViewResource(R.id.notification_image_iv, R.drawable.image_music_art_default);
                        }

                        smallContentView.setTextViewText(R.id.notification_speaker, noteTitle);
                        smallContentView.setTextViewText(R.id.notification_artist, noteText);

                        smallContentView.setOnClickPendingIntent(R.id.close, pendingExitIntent);
                        smallContentView.setOnClickPendingIntent(R.id.stop, pendingSmallStopIntent);
                        // Pause and play share one PendingIntent, so both buttons send the same
                        // action.
                        smallContentView.setOnClickPendingIntent(R.id.pause, pendingSmallPlayIntent);
                        smallContentView.setOnClickPendingIntent(R.id.play, pendingSmallPlayIntent);

                        RemoteViews largeContentView = new RemoteViews(instance().getPackageName(), R.layout.notification_large);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            largeContentView.setViewPadding(R.id.notification_middle_layout, 12, 8, 8, 8);
                        }

                        if (mediaObject.getAlbumArtURL() != null) {
                            if (URLUtil.isValidUrl(mediaObject.getAlbumArtURL())) {
                                largeContentView.setImageViewUri(R.id.notification_image_iv, Uri.parse(mediaObject.getAlbumArtURL()));
                            } else {
                                Uri albumArtURI = Uri.fromFile(new File(mediaObject.getAlbumArtURL()));
                                if (albumArtURI != null) {
                                    largeContentView.setImageViewUri(R.id.notification_image_iv, albumArtURI);
                                }
                            }
                        }
                        else {
                            largeContentView.setImageViewResource(R.id.notification_image_iv, R.drawable.image_music_art_default);
                        }

                        largeContentView.setTextViewText(R.id.notification_speaker, noteTitle);
                        largeContentView.setTextViewText(R.id.notification_artist, noteText);

                        largeContentView.setTextViewText(R.id.notification_track_title, subText);
                        largeContentView.setOnClickPendingIntent(R.id.close, pendingExitIntent);
                        largeContentView.setOnClickPendingIntent(R.id.stop, pendingLargeStopIntent);
                        largeContentView.setOnClickPendingIntent(R.id.pause, pendingLargePlayIntent);
                        largeContentView.setOnClickPendingIntent(R.id.play, pendingLargePlayIntent);
                        largeContentView.setOnClickPendingIntent(R.id.prev, pendingPrevIntent);
                        largeContentView.setOnClickPendingIntent(R.id.next, pendingNextIntent);

                        AirNotificationActionReceiver.updateContentView(smallContentView, playingDMR, false);
                        AirNotificationActionReceiver.updateContentView(largeContentView, playingDMR, false);

                        note = builder.build();
                        // The custom views are set on the built Notification itself, replacing the
                        // layout the builder's title and text would produce.
                        note.contentView = smallContentView;

                        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
                            note.bigContentView = largeContentView;
                        }

                        AirService.instance().startForeground(NOTIFICATION_ID, note);

                        // After going foreground, an UPDATE_ACTION broadcast for this renderer is
                        // sent to the receiver.
                        Intent updateIntent = new Intent(AirController.instance().getApplication(), AirNotificationActionReceiver.class);
                        updateIntent.putExtra(UUID, playingDMR.getUUID());
                        updateIntent.setAction(UPDATE_ACTION);
                        AirService.instance().sendBroadcast(updateIntent);

                        ALog.d("AirNotification", "AirService: startForeground with notification for DMR: " + playingDMR.getName());
                        ALog.d("Service", "AirService: startForeground with notification for DMR: " + playingDMR.getName());

                        return;
                    }
                }
            }
        }

        // Fallback when no media notification was shown: each online renderer with a device status
        // URL has its web sources refreshed through a synchronous call before its playing source
        // is read.
        for (AirDMR admr : AirController.instance().getOnlineDMRs()) {
            if (admr.hasDeviceStatusURL()) {
                admr.updateWebSourcesSynchronous(admr.getDeviceStatusURL(), 0);

                if (admr.getPlayingSourceAsCopy() != null) {
                    DMRSource source = admr.getPlayingSourceAsCopy();
                    // Only web-view sources get this notification; any other source moves on to
                    // the next renderer.
                    if ((source == null) || !(source instanceof WebViewSource))
                        continue;

                    String noteTitle = source.getName();

                    note  = new NotificationCompat.Builder(AirService.instance())
                            .setSmallIcon(R.drawable.image_appicon_notification)
                            .setContentTitle(admr.getName())
                            .setContentText(noteTitle)
                            .setContentIntent(pendingIntent).build();
                    AirService.instance().startForeground(NOTIFICATION_ID, note);
                    return;
                }
            }
        }

        // Last resort: a title-only notification that opens the main activity when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(AirController.instance().getApplication())
                .setSmallIcon(R.drawable.image_appicon_notification)
                .setContentTitle(AirService.instance().getResources().getString(R.string.airstudio));

        Intent notificationIntent = new Intent(AirController.instance().getApplication(), airstudioClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingAppIntent = PendingIntent.getActivity(AirController.instance().getApplication(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingAppIntent);

        AirService.instance().startForeground(NOTIFICATION_ID, builder.build());
    }

	/**
	 * stopForeground(true) also removes the notification. Clearing the track ID makes the next
	 * goForeground rebuild the media notification even if the same track is still playing.
	 */
	public static void goBackground() {
        AirService service = AirService.instance();

        if (service != null) {
            ALog.d("Service", "Service going to background");
            service.stopForeground(true);
            mCurrentTrackID = null;
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ALog.d("Service","AirService onStartCommand");
        // START_NOT_STICKY: if the system kills the process, it does not recreate the service
        // unless a new start request is pending.
        return Service.START_NOT_STICKY;
    }


	/**
	 * Order matters: the controller is stopped and cleared first, then mRunning drops so the loop
	 * exits, the logcat process is destroyed to release waitFor, and the worker thread is joined
	 * last. Any exception is logged rather than thrown.
	 */
	public void stopStack() {
        ALog.d("Service", "stopStack::stack stopping...");

		try {
			if (mClingController != null) {
                mClingController.stopStack();
                // Clearing it lets a later onCreate build and start a fresh controller.
                mClingController = null;
            }

            ALog.d("Service", "stopStack::stack stopped");

            mRunning = false;
            // Ends a running logcat capture, which the worker thread waits on.
            if (mLogProcess != null) {
                mLogProcess.destroy();
            }
            try {
                ALog.d("Service", "stopStack::thread terminating...");
                // Waits at most one second for the worker thread to finish.
                mThread.join(1000);
                ALog.d("Service", "stopStack::thread terminated");
            } catch (InterruptedException e) {
                ALog.e("Service", "AirService::stopStack(): Thread didn't terminate in time.");
            }
		} catch (Exception e){
			ALog.e("Service", "stopStack::Exception:" + e.getMessage());
		} finally {
			ALog.d("Service", "stopStack::AirService shutdown");
		}
	}

    @Override
    public void onDestroy() {
        // System.exit(0) ends the whole app process, not just this service, after pending
        // finalizers have run.
        ALog.d("Service", "onDestroy::AirService runFinalization");
        System.runFinalization();
        ALog.d("Service", "onDestroy::AirService exit");
        System.exit(0);
    }

	public static AirClingController getStackController(){
		return mClingController;
	}

    public static boolean isServiceInForeground() {
        // Needs a live instance, since instance() is used without a null check; scans the running
        // services for this class and returns its foreground flag, or false if it is not listed.
        ActivityManager manager = (ActivityManager) AirService.instance().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AirService.class.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

    /**
     * Null while no controller exists, for example before the worker thread has built it or after
     * stopStack.
     */
    public static String getVersion() {
        return (mClingController != null ? mClingController.getVersion() : null);
    }
}
