package com.torvalin.djngelaburlangit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the local cache of downloaded audio files.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Default capacity that is passed to newly created cache maps.
     * @return the default cache size
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /******************************************************************
     * AudioCacheUpdaterReceiver
     ******************************************************************/

    /**
     * Receiver with methods for receiving the messages
     * that are broadcast by the cache updater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Called when an intent is received
         * @param context The current Context in which the receiver is running.
         * @param intent  The Intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // determine the action for this intent
            String action = intent.getAction();

            // handle when the cache file has been saved
            if ("com.torvalin.djngelaburlangit.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // get the key of the downloaded file
                final String key = intent.getStringExtra("com.torvalin.djngelaburlangit.extra.KEY");
                // A broadcast without a key is ignored entirely, including its autoplay intent.
                if (key != null && key.length() > 0) {

                    // get the file path
                    final String path = intent.getStringExtra("com.torvalin.djngelaburlangit.extra.PATH");

                    // determine whether the autoplay flag is present
                    boolean autoplay = intent.getBooleanExtra("com.torvalin.djngelaburlangit.extra.AUTOPLAY", false);

                    // check if autoplay is present
                    if (autoplay) {

                        // get the intent to send for autoplay
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.djngelaburlangit.extra.AUTOPLAY_INTENT");
                        // A cancelled PendingIntent only skips the autoplay, and the download is
                        // still reported below.
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Only a key that is still pending is counted down here. A download already
                    // settled by the downloader receiver has left the pending set, so the same
                    // download never lowers the foreground count twice.
                    if (isPending(key)) {

                        // remove from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // send a local broadcast
                        broadcastDownloaded(key, path);

                        // decrement the number of foreground operations
                        --foregroundCount;
                        // The count is clamped at 0 so a stray terminal event cannot push it
                        // negative. At 0 no download is running: unsaved changes are written, and
                        // stopForeground(true) leaves the foreground state and removes the
                        // notification.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // send a local broadcast
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // handle when the update was cancelled
            else if ("com.torvalin.djngelaburlangit.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // get the key of the file and verify that it is pending
                final String key = intent.getStringExtra("com.torvalin.djngelaburlangit.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPending(key)) {

                        // remove from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // decrement the number of foreground operations
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // handle when an error occurred during the update
            else if ("com.torvalin.djngelaburlangit.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // get the key of the file and verify that it is pending
                final String key = intent.getStringExtra("com.torvalin.djngelaburlangit.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPending(key)) {

                        // remove from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // decrement the number of foreground operations
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

     /******************************************************************
     * FileDownloaderReceiver
     ******************************************************************/

    /**
     * Receiver used to receive the local broadcasts that are
     * generated when a file is downloaded by the file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Called when an intent is received
         * @param context The current Context in which the receiver is running.
         * @param intent  The Intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // determine the action for this intent
            final String action = intent.getAction();

            // get the name of the cache file that the download belongs to
            final String fname = intent.getStringExtra(AudioCacheService.EXTRA_AUDIOCACHE_FILENAME);

            // determine whether the download belongs to the current cache file
            final boolean isCurrentFile = (fname != null && fname.equals(currentFilename));

            // handle when a download event has started
            if ("com.torvalin.djngelaburlangit.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // get the file being downloaded
                final String keyFrom = intent.getStringExtra(EXTRA_FROM_URI);

                // verify that the key matches a pending download
                if (keyFrom != null && keyFrom.length() > 0) {
                    // Events are handled for downloads tagged with the current cache file. Events
                    // tagged with another file are handled only when the current map has the key
                    // queued. A missing filename extra never counts as current.
                    if (isCurrentFile || cacheMap.isQueued(keyFrom)) {

                        // get the destination path of the download
                        final String keyTo = intent.getStringExtra(EXTRA_TO_PATH);

                        // set the status of this item to DOWNLOADING
                        cacheMap.setStatus(keyFrom, CacheItem.Status.DOWNLOADING);

                        // add to the pending list
                        addPendingDownload(keyFrom);

                        // send a local broadcast
                        Intent startedIntent = new Intent();
                        // Listeners of this service get their own DOWNLOADING broadcast, carrying
                        // the URI and the destination path.
                        startedIntent.setAction(BROADCAST_DOWNLOADING);
                        startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        startedIntent.putExtra(EXTRA_FROM_URI, keyFrom);
                        startedIntent.putExtra(EXTRA_TO_PATH, keyTo);
                        localBroadcastManager.sendBroadcast(startedIntent);
                    }
                }
            }

            // handle when a download event has successfully completed
            if ("com.torvalin.djngelaburlangit.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // get the downloaded URI
                final String keyFrom = intent.getStringExtra(EXTRA_FROM_URI);

                // verify that the key matches a pending download
                if (keyFrom != null && keyFrom.length() > 0) {
                    if (isCurrentFile || cacheMap.isQueued(keyFrom)) {

                        // get the destination path of the download
                        final String keyTo = intent.getStringExtra(EXTRA_TO_PATH);

                        // mark the item as cached and set its status to DOWNLOADED
                        cacheMap.setCached(keyFrom, true);
                        cacheMap.setStatus(keyFrom, CacheItem.Status.DOWNLOADED);

                        // determine whether the autoplay flag is present
                        boolean autoplay = intent.getBooleanExtra("com.torvalin.djngelaburlangit.extra.AUTOPLAY", false);

                        // check if autoplay is present
                        if (autoplay) {

                            // get the intent to send for autoplay
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.djngelaburlangit.extra.AUTOPLAY_INTENT");
                            // Autoplay fires before the DOWNLOADED broadcast below. A cancelled
                            // PendingIntent only skips the autoplay; the rest of the bookkeeping
                            // still runs.
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // the foreground count is only decremented for the
                        // current file or for a pending download
                        boolean decrementForeground = isCurrentFile || isPending(keyFrom);

                        // remove from the list of pending downloads
                        if (pendingDownloads != null) {
                            // decrementForeground is taken above, before this removal. After the
                            // removal isPending(keyFrom) is false, so a pending download of
                            // another cache file would never lower the foreground count.
                            pendingDownloads.remove(keyFrom);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // send a local broadcast
                        broadcastDownloaded(keyFrom, keyTo);

                        // decrement the number of foreground operations
                        if (decrementForeground) {
                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, so let the
                    // AudioCacheUpdater record it in that file
                    if (!isCurrentFile) {

                        // get the destination path of the download
                        final String keyTo = intent.getStringExtra(EXTRA_TO_PATH);

                        // send an intent to register an update to an unloaded file
                        if (fname != null && !fname.isEmpty() && keyFrom != null && !keyFrom.isEmpty() && keyTo != null && !keyTo.isEmpty()) {

                            // create the intent for the cache updater
                            Intent updaterIntent = new Intent("com.torvalin.djngelaburlangit.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // copy the extras from the original intent
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());

                            // This is reached only with filename, URI and path all non-empty. The
                            // extras copied from the downloader are overwritten with the ones the
                            // updater reads: the cache filename, the URI as KEY and the saved path
                            // as PATH.
                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIOCACHE_FILENAME, fname);
                            updaterIntent.putExtra("com.torvalin.djngelaburlangit.extra.KEY", keyFrom);
                            updaterIntent.putExtra("com.torvalin.djngelaburlangit.extra.PATH", keyTo);
                            // The updater is started as a foreground service, so on Android 8.0
                            // and later it must call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
            }

            // handle when the progress bar is updated
            else if ("com.torvalin.djngelaburlangit.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // get the URI being downloaded
                final String keyFrom = intent.getStringExtra(EXTRA_FROM_URI);

                // verify that the key matches a pending download
                if (keyFrom != null && keyFrom.length() > 0) {
                    if (isCurrentFile || cacheMap.isQueued(keyFrom)) {

                        // get the progress bar values
                        int progress = (int) intent.getLongExtra("com.torvalin.djngelaburlangit.extra.PROGRESS_BYTES", 0);
                        // Missing extras default to 0. With max 0 and indeterminate false,
                        // setProgress shows no bar. For example, 2,500,000 of 10,000,000 bytes
                        // fills a quarter of the bar. The long byte counts are narrowed to int
                        // because setProgress takes ints.
                        int max = (int) intent.getLongExtra("com.torvalin.djngelaburlangit.extra.TOTAL_BYTES", 0);

                        // get the to path of the file being downloaded
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the last path part is shown, e.g. "/x/cache/song.mp3" shows
                        // "song.mp3". The shared builder keeps this text for later build() calls
                        // until download() sets it back to an empty string.
                        final String fileName = (toPath != null) ? baseName(toPath) : "";

                        // set the notification text and progress bar
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress(max, progress, false)
                                .build();

                        // update the foreground notification
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // handle when the download was cancelled
            else if ("com.torvalin.djngelaburlangit.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // get the URI being downloaded
                final String keyFrom = intent.getStringExtra(EXTRA_FROM_URI);

                // verify that the key matches a pending download
                if (keyFrom != null && keyFrom.length() > 0) {
                    // A cancelled item keeps its map entry, with status CANCELLED.
                    if (isCurrentFile || cacheMap.isQueued(keyFrom)) {

                        // update the status of this cache item to CANCELLED
                        cacheMap.setStatus(keyFrom, CacheItem.Status.CANCELLED);

                        // Only downloads of the current file or pending keys lower the foreground
                        // count. A queued key of another file that is not pending leaves the count
                        // alone.
                        if (isCurrentFile || isPending(keyFrom)) {
                            // remove from the list of pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(keyFrom);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            // decrement the number of foreground operations
                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // handle when an error occurred during the download
            else if ("com.torvalin.djngelaburlangit.FileDownloader.broadcast.ERROR".equals(action)) {

                // get the URI being downloaded
                final String keyFrom = intent.getStringExtra(EXTRA_FROM_URI);

                // verify that the key matches a pending download
                if (keyFrom != null && keyFrom.length() > 0) {
                    if (isCurrentFile || cacheMap.isQueued(keyFrom)) {

                        // update the status of this cache item to ERROR
                        cacheMap.setStatus(keyFrom, CacheItem.Status.ERROR);

                        // get the error message
                        final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // check if an error message is present
                        if (error != null && error.length() > 0) {

                            // send a broadcast containing the error
                            Intent setErrorIntent = new Intent();
                            // A message from the downloader is passed on as is. Without one, the
                            // generic error broadcast is sent, with an empty file extra.
                            setErrorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                            setErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setErrorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
                            localBroadcastManager.sendBroadcast(setErrorIntent);
                        }
                        else {

                            // send a general error broadcast
                            broadcastError();
                        }

                        // This is the same rule as for CANCELLED: only the current file or a
                        // pending key lowers the count.
                        if (isCurrentFile || isPending(keyFrom)) {
                            // remove from the list of pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(keyFrom);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            // decrement the number of foreground operations
                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /******************************************************************
     * AudioCacheSaverReceiver
     ******************************************************************/

    /**
     * Class that receives the status update messages
     * generated by the AudioCacheSaver tasks.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Called when an intent is received
         * @param context The current Context in which the receiver is running.
         * @param intent  The Intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // determine the action for this intent
            String action = intent.getAction();

            // handle when the cache file has been saved
            if ("com.torvalin.djngelaburlangit.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // get the the name of file being saved and verify that it matches
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for any file other than the one this service is saving are ignored. This
                // includes replies from an earlier save superseded by startSaver().
                if (filename != null && filename.equals(savingFilename)) {

                    // get the current time
                    lastSaveTime = System.currentTimeMillis();

                    // alert the outside world that the file was saved
                    Intent savedIntent = new Intent();
                    // lastSaveTime, set just above, is what hasUnsavedChanges() compares against.
                    // Activity up to this moment therefore counts as saved.
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // empty the saving filename value (so that we can start
                    // a new saving operation)
                    savingFilename = "";

                    // check if there's a queued task and run it
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // A load waiting on this save starts only once the save has ended, whether
                        // it ended as SAVED, CANCELLED or ERROR.
                        load(queuedFilename);
                        // load() already clears queuedFilename when it starts that name. This also
                        // clears it when load() skipped a name it was already loading.
                        queuedFilename = "";
                    }
                }
            }

            // handle when saving was cancelled
            else if ("com.torvalin.djngelaburlangit.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // get the name of file being saved and verify that it matches
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    // send a local broadcast
                    broadcastCancelled(filename);

                    // empty the saving filename value (so that we can start
                    // a new saving operation)
                    savingFilename = "";

                    // check if there's a queued task and run it
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // This is the same deferred load as after SAVED.
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // handle when an error occurred during saving
            else if ("com.torvalin.djngelaburlangit.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // get the name of file being saved and verify that it matches
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    // send a local broadcast
                    broadcastError();

                    // empty the saving filename value (so that we can start
                    // a new saving operation)
                    savingFilename = "";

                    // check if there's a queued task and run it
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // This is the same deferred load as after SAVED.
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /******************************************************************
     * AudioCacheLoaderReceiver
     ******************************************************************/

    /**
     * Class that receives the status update messages
     * generated by the AudioCacheLoader tasks.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Called when an intent is received
         * @param context The current Context in which the receiver is running.
         * @param intent  The Intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // determine the action for this intent
            String action = intent.getAction();

            // handle when a cache file has been loaded
            if ("com.torvalin.djngelaburlangit.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // get the the name of file being loaded and verify that it matches
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A MERGE_AND_DELETE load folds the loaded map into the current one and removes
                // the file. Without that flag, a result for a file that is no longer current is
                // dropped. loadingFilename is cleared only after setCurrentFile() has run. So if
                // no map is registered under this name, the load() that setCurrentFile() starts
                // still sees the same name as loading and does not start a second loader.
                if (filename != null && filename.length() > 0) {

                    // determine whether the merge extra is present
                    boolean merge = intent.getBooleanExtra("com.torvalin.djngelaburlangit.extra.MERGE_AND_DELETE", false);

                    // check if the merge extra is present
                    if (merge) {

                        // merge the cache map into the current cache
                        if (mergeCacheMap(filename)) {

                            // get the current time
                            lastActivityTime = System.currentTimeMillis();

                            // alert the outside world that the file was loaded
                            broadcastLoaded(filename);
                        }
                    }
                    else {

                        // verify that this filename matches the current file
                        if (filename.equals(currentFilename)) {

                            // make the loaded map the current map, merging the previous map into it
                            setCurrentFile(filename, true);

                            // clear the queue filename string
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";

                            // get the current time
                            lastActivityTime = System.currentTimeMillis();

                            // alert the outside world that the file was loaded
                            broadcastLoaded(filename);

                            // empty the loading filename string
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename))
                            loadingFilename = "";
                    }
                }
            }

            // handle when loading was cancelled
            else if ("com.torvalin.djngelaburlangit.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // get the name of file being loaded and verify that it matches
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is waiting for is reported. A load replaced by a
                // newer load() call is ignored.
                if (filename != null && filename.equals(loadingFilename)) {

                    // send a local broadcast
                    broadcastCancelled(filename);

                    // empty the loading filename string
                    loadingFilename = "";
                }
            }

            // handle when a file was not found
            else if ("com.torvalin.djngelaburlangit.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // get the name of file being loaded
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // determine whether the merge extra is present
                boolean merge = intent.getBooleanExtra("com.torvalin.djngelaburlangit.extra.MERGE_AND_DELETE", false);
                // For a merge load, the file is only marked so isNotFound() reports it. No error
                // is broadcast and loadingFilename is left unchanged.
                if (merge) {

                    // mark the file as not found
                    markNotFound(AudioCacheService.this, filename);
                }
                else {

                    // verify that this filename matches the currently-loading file
                    if (filename != null && filename.equals(loadingFilename)) {

                        // send a general error broadcast
                        broadcastError();

                        // empty the loading filename string
                        loadingFilename = "";
                    }
                }
            }

            // handle when an error occurred during loading
            else if ("com.torvalin.djngelaburlangit.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // get the name of file being loaded and verify that it matches
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // determine whether the merge extra is present
                boolean merge = intent.getBooleanExtra("com.torvalin.djngelaburlangit.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped. Only the load being waited for broadcasts an
                // error and frees loadingFilename.
                if (!merge && filename != null && filename.equals(loadingFilename)) {

                    // send a local broadcast
                    broadcastError();

                    // empty the loading filename string
                    loadingFilename = "";
                }
            }
        }
    }

    /******************************************************************
     * AudioCacheService class
     ******************************************************************/

    /** Creates a new binder for a client that binds to this service */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /** Called when the service is first created */
    @Override
    public void onCreate() {

        // be sure to call needed system methods
        super.onCreate();

        // get the instance of the LocalBroadcastManager for sending messages
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // get the instance of the NotificationManager for managing
        // the download notifications
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // create the channel on the notification manager, if necessary (Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // use a low notification importance level
            final int importance = NotificationManager.IMPORTANCE_LOW;

            // create a new channel for the Android 8.0 notifications
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_AUDIO_CACHE,
                    getString(R.string.audio_manager_notification_channel),
                    importance);

            // do not show these notifications in the lock screen
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            // do not show these notifications as a badge on the app's icon
            channel.setShowBadge(false);

            // do not light up the device
            channel.enableLights(false);

            // do not vibrate
            channel.enableVibration(false);

            // pass the notification channel to Android
            notificationManager.createNotificationChannel(channel);
        }

        // create a new empty cache map if there is none yet
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
        // The field initializer has already created a map, so only a missing map or the shared
        // emptyMap is replaced. The status callback is attached either way, so item changes are
        // broadcast and count as activity for saving.
        cacheMap.statusListener = statusCallback;

        // create a new intent filter for the file downloader receiver
        if (downloaderReceiver == null) {

            // create the filter to receive the download broadcast
            IntentFilter intentFilter = new IntentFilter("com.torvalin.djngelaburlangit.FileDownloader.broadcast.DOWNLOADED");
            // Each receiver is created and registered only once per instance, and onDestroy()
            // unregisters it and sets it to null.
            intentFilter.addAction("com.torvalin.djngelaburlangit.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.torvalin.djngelaburlangit.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.torvalin.djngelaburlangit.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.torvalin.djngelaburlangit.FileDownloader.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category match.
            // Broadcasts without any category match regardless.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // instantiate the broadcast receiver
            downloaderReceiver = new FileDownloaderReceiver();

            // register the broadcast receiver with the local broadcast manager
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // instantiate the receiver for listening to the local broadcast that
        // are generated by the cache saver
        if (saverReceiver == null) {

            // add an intent filter to fetch SAVED, CANCELLED and ERROR intents
            IntentFilter intentFilter = new IntentFilter("com.torvalin.djngelaburlangit.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.torvalin.djngelaburlangit.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.torvalin.djngelaburlangit.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // instantiate the broadcast receiver
            saverReceiver = new AudioCacheSaverReceiver();

            // register the broadcast receiver with the local broadcastManager
            if (saverReceiver != null) {
                // savingFilename starts as an empty string rather than null. The saver receiver
                // compares replies with it, and startSaver() uses it to reject a duplicate save.
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

                // no file is current being saved at the moment
                savingFilename = "";
            }
        }

        // instantiate the receiver for listening to the local broadcast that
        // are generated by the cache loader
        if (loaderReceiver == null) {

            // add an intent filter to fetch LOADED, FILE_NOT_FOUND, CANCELLED and ERROR intents
            IntentFilter intentFilter = new IntentFilter("com.torvalin.djngelaburlangit.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.torvalin.djngelaburlangit.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.torvalin.djngelaburlangit.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.torvalin.djngelaburlangit.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // instantiate the broadcast receiver
            loaderReceiver = new AudioCacheLoaderReceiver();

            // register the broadcast receiver with the local broadcastManager
            if (loaderReceiver != null) {
                // loadingFilename starts as an empty string. The loader receiver and load()
                // compare names against it.
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

                // no file is current being loaded at the moment
                loadingFilename = "";
            }
        }

        // add an intent filter to fetch saved, cancelled and error intents of the cache updater
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvalin.djngelaburlangit.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.torvalin.djngelaburlangit.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.torvalin.djngelaburlangit.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /** Called before the service is destroyed */
    @Override
    public void onDestroy() {

        // unregister the broadcast receiver for the file downloader
        if (downloaderReceiver != null) {
            // All receivers are unregistered before the final save, so the reply to that save
            // reaches no receiver of this instance.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister the broadcast receiver for the cache saver
        if (saverReceiver != null) {
            // savingFilename is reset to empty below. This lets the final saveIfChanged() start a
            // save even while a save of the same file is under way, since startSaver() skips a
            // name equal to savingFilename.
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // no file is current being saved at the moment
            savingFilename = "";
        }

        // unregister the broadcast receiver for the cache loader
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            // no file is current being loaded at the moment
            loadingFilename = "";
        }

        // unregister the broadcast receiver for the cache updater
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // this will attempt to save the cache
        // file if anything has changed since the
        // last time it was saved by the service.
        saveIfChanged();

        // detach the listeners and drop the cache map
        if (cacheMap != null) {
            // cacheMaps is static and can still hold this map for a saver after the service is
            // gone. The listeners that call back into this service are therefore detached.
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
        }
        cacheMap = null;

        // be sure to call needed system methods
        super.onDestroy();
    }

    /** Called when the system is running low on memory */
    @Override
    public void onLowMemory() {

        // be sure to call needed system methods
        super.onLowMemory();
    }

    /**
     * Called every time that a client starts this service with an intent
     * @param intent An intent containing the requested action
     * @param flags Additional data about the start request
     * @param startId Unique id of this start request
     * @return START_NOT_STICKY, so the service is not recreated after being killed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. Because START_NOT_STICKY is returned, the
        // system does not restart this service with a null intent.
        final String action = intent.getAction();
        // Unknown actions pass every branch and are ignored.
        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {

            // get the filename, falling back to the current filename
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to the current file. When both are empty,
            // save() does nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // determine whether to save only when something has changed
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // check if the only-if-changed extra is present and
            // whether anything has actually changed since the last save
            if (onlyIfChanged == false || hasUnsavedChanges()) {

                // save the cache map
                save(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {

            // get the filename, falling back to the current filename
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This uses the same fallback as saving, and load() ignores an empty name.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // load the cache map from the file
            load(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD)) {

            // get the URI to download from the intent
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            // determine whether the overwrite flag is enabled
            boolean overwrite = intent.getBooleanExtra("com.torvalin.djngelaburlangit.extra.OVERWRITE", false);

            // get the autoplay flag and the associated PendingIntent
            boolean autoplay = intent.getBooleanExtra("com.torvalin.djngelaburlangit.extra.AUTOPLAY", false);
            // The OVERWRITE extra read above becomes download()'s reload flag, which only skips
            // the already-in-cache shortcut. The downloader itself is always told not to
            // overwrite. autoplayIntent may be null, in which case no AUTOPLAY_INTENT extra is
            // sent.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.djngelaburlangit.extra.AUTOPLAY_INTENT");

            // queue a download
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {

            // get the URI of the file to delete from the intent
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            // delete the cached file
            delete(fromUri);
        }

        // If the process is killed, the service is not recreated until a new start request
        // arrives. The pending set and the foreground count live only in memory.
        return START_NOT_STICKY;
    }

    /** Called when a task of the application is removed */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // be sure to call needed system methods
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true if you would like to have the service's
        // onRebind(Intent) method later called when new clients bind to it
        return true;
    }

    /**
     * Local broadcast manager used to send and receive the cache broadcasts
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Receives the local broadcasts of the file downloader
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Instance of AudioCacheSaverReceiver for receiving the local broadcasts
     * generated by the audio cache saver
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Instance of AudioCacheLoaderReceiver for receiving the local broadcasts
     * generated by the audio cache loader
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The audio cache updater receiver that receives local broadcast
     * messages from the AudioCacheUpdater
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Instance of NotificationManager for managing the download notifications
     */
    private NotificationManager notificationManager;

    /**
     * NotificationBuilder used to build the foreground notification
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Returns the notification builder, initializing it if needed
     * @return The Android notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        // check if the notification builder has been initialized
        if (notificationBuilder == null) {

            // get the application context
            Context context = this.getApplicationContext();

            // create the notification builder on the audio cache channel
            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_AUDIO_CACHE)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        // return the notification builder
        return notificationBuilder;
    }

    /** Action that starts the service */
    public static final String ACTION_START = "com.torvalin.djngelaburlangit.AudioCache.action.START";

    /** Action that saves the cache map to a file */
    public static final String ACTION_SAVE_CACHE = "com.torvalin.djngelaburlangit.AudioCache.action.SAVE_CACHE";

    /** Action that loads a cache map from a file */
    public static final String ACTION_LOAD_CACHE = "com.torvalin.djngelaburlangit.AudioCache.action.LOAD_CACHE";

    /** Action to set an item of the audio cache */
    public static final String ACTION_SET_ITEM = "com.torvalin.djngelaburlangit.AudioCache.action.SET_ITEM";

    /** Action that downloads audio at the given URI and saves it locally */
    public static final String ACTION_DOWNLOAD = "com.torvalin.djngelaburlangit.AudioCache.action.DOWNLOAD";

    /** Action that deletes the cached file of the given URI */
    public static final String ACTION_DELETE = "com.torvalin.djngelaburlangit.AudioCache.action.DELETE";

    /**
     * Increments the number of foreground operations and shows the given
     * notification as the foreground notification of this service
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        // Each call raises the count. Each accepted download is matched by one decrement when its
        // DOWNLOADED, CANCELLED or ERROR event, or the updater's reply, arrives. The progress
        // handler posts with this same id, so its notify() calls update this foreground
        // notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty string means no file is current. Downloads started then are tagged with the empty
     * name.
     */
    String currentFilename = "";

    /** The name of the file that is currently being saved */
    private String savingFilename;

    /** The name of the file that is currently being loaded */
    private String loadingFilename;

    /** Filename that is queued for the next load operation */
    private String queuedFilename = "";

    /** Set of URIs whose downloads are pending, see download() */
    private Set<String> pendingDownloads;

    /** The timestamp of the most recent activity that occurred */
    private long lastActivityTime;

    /** The time that the last save operation was completed */
    private long lastSaveTime;

    /** The number of foreground requests that are currently active */
    private int foregroundCount;

    // cache maps registered by filename, so that they
    // can be accessed without reading them from disk again
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Listener that is notified of status changes of the cache items
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Registers a cache map under the given filename, or removes
     * the registration when no cache map is given
     * @param filename The filename to register
     * @param cacheMap The cache map to register
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // Null or empty names are ignored. ConcurrentHashMap accepts no null values, so a null map
        // removes the entry instead of being stored.
        if (filename != null && filename.length() > 0) {

            // create the cache map map if one has not yet been instantiated
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            // check if the cache map map has been created
            if (cacheMaps != null) {

                // check if a cache map has been provided
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * This is the name of the private SharedPreferences file that holds the not-found marks.
     */
    static final String SHARED_PREFERENCES = "AudioCacheService";

    /**
     * Determines whether the given cache file has been marked as not-found.
     * @param filename The filename of the cache file
     * @return Whether the given filename has been marked as not-found
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        // filename must not be null. An empty name is reported as not marked without reading
        // preferences. The key is the prefix plus the name, e.g. "a.cache" is looked up as
        // "notfound_a.cache".
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if (sp != null)
                notFound = sp.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * Starts an AudioCacheSaver that stores the cache map
     * to the given file
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {

        // verify the filename and that it is not already being saved
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {

            // create the intent for the cache saver
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            // register the cache map so that the cache saver
            // can access the cache map running in this service
            registerCacheMap(filename, cacheMap);

            // add the filename as an extra and remember it
            // so that it can be verified when the saver reports back
            saverIntent.putExtra(EXTRA_FILENAME, filename);
            // A later save of another file overwrites this name. Replies from the earlier save
            // then no longer match, and the saver receiver ignores them.
            savingFilename = filename;

            // start the saver as a foreground service
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Saves the current cache map to disk using an AudioCacheSaver
     * @param filename File to save the cache map to
     */
    final void save(String filename) {
        // This does nothing for an empty name, a null map, or a file that is already being saved.
        startSaver(filename, cacheMap);
    }

    /**
     * Retrieves the cache map for the given filename, if one exists
     * @param filename The filename to retrieve the map for
     * @return The already-loaded cache map (or null if no cache map could be found)
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // The result is null before anything is registered, for an empty name, or when no map is
        // registered under the name.
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            cacheMap = cacheMaps.get(filename);
        return cacheMap;
    }

    /**
     * Marks the given filename as not-found
     * @param filename The cache filename
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    // This uses the same key as isNotFound(). apply() writes to disk in the
                    // background, but isNotFound() sees the new value at once.
                    spe.putBoolean("notfound_" + filename, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * Makes the cache map registered under the given filename the current map,
     * merging the previous current map into it. The loaded file is then deleted,
     * marked as not found and its registration removed.
     * @return Whether a registered cache map was found and merged
     */
    private boolean mergeCacheMap(final String filename) {
        boolean merged = false;
        // The current file is rejected, since merging it would delete the current cache file and
        // mark it as not found.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

            // get the desired cache map
            AudioCacheMap mergeCache = getCacheMap(filename);

            // check if the desired cacheMap exists
            if (mergeCache != null) {

                // ensure the desired cacheMap's listeners are registered
                if (mergeCache != null) {
                    // The loaded map gets this service's listeners, so its status changes and
                    // deletions are broadcast like those of any current map. It is then registered
                    // under the current filename, so a save of the current file finds the merged
                    // map.
                    mergeCache.fileDeleteListener = fileDeleteListener;
                    mergeCache.statusListener = statusCallback;

                    // merge the current map into this new map
                    if (mergeCache != cacheMap && cacheMap != null)
                        mergeCache.mergeFrom(cacheMap);

                    // set the new map as the current map
                    cacheMap = mergeCache;

                    // register the merged map under the current filename
                    registerCacheMap(currentFilename, cacheMap);
                }

                // get the loaded cache file so that it can be deleted
                File currentCacheFile = getFileStreamPath(filename);
                // The loaded file lives in the app's private files directory. The path is final so
                // the delete callback can report it.
                final String toPath = currentCacheFile.getAbsolutePath();

                // delete the cache file
                if (currentCacheFile.exists()) {
                    // Deletion runs asynchronously. The not-found mark and the unregistering below
                    // happen at once, whether or not the delete later succeeds.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            // Only a failed delete is reported. A successful one sends no
                            // broadcast here.
                            if (!result)
                                broadcastErrorMessage(toPath, getString(R.string.unable_to_delete_file, toPath));
                        }
                    }).execute(toPath);
                }

                // mark the file as not found
                markNotFound(this, filename);

                // remove the file from the cache maps
                if (filename != null && filename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(filename);

                // return true to indicate a change
                merged = true;
            }
        }
        // This is false for an empty name, the current file, or a name with no registered map. The
        // receiver then sends no LOADED broadcast.
        return merged;
    }

    /**
     * Sets the current file. If a cache map is registered for the filename it becomes
     * the current map, otherwise a new empty cache map is registered and the file is loaded.
     * @param filename The new filename
     * @param current Whether the previous current map is merged into the registered map
     */
    final void setCurrentFile(final String filename, final boolean current) {

        // determine if a cache map already exists for this filename
        AudioCacheMap newCache = getCacheMap(filename);
        // With no registered map, the previous current map is replaced rather than merged,
        // whatever current says. The empty map is registered before load(), so a lookup by this
        // name finds it while the file is read.
        if (newCache == null) {

            // create a new empty cache map
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
            cacheMap.statusListener = statusCallback;

            // register this cache map for the filename
            registerCacheMap(filename, cacheMap);

            // load any existing cache map for this filename from disk
            load(filename);
        }
        else {

            // ensure the desired cacheMap's listeners are registered
            newCache.fileDeleteListener = fileDeleteListener;
            // The previous map is merged only when current is set and the two maps differ, so a
            // map is never merged into itself.
            newCache.statusListener = statusCallback;

            // merge the previous current map into the registered map
            if (current && cacheMap != null && newCache != cacheMap)
                newCache.mergeFrom(cacheMap);

            // set the new map as the current map
            cacheMap = newCache;
        }

        // set the current filename
        currentFilename = filename;
    }

    /**
     * Handles the file deletion results reported by the cache map.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String filename, String path, boolean result) {
            // A success goes out as a DELETED broadcast. A failure goes out as an error broadcast
            // with the path in its message.
            if (result)
                broadcastDeleted(filename, path);
            else
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Map used to access the cached audio files and their properties
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);

    /**
     * Handles a status update event from the cacheMap.
     */
    private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {

            // save the timestamp of this modification
            lastActivityTime = System.currentTimeMillis();

            // send a local broadcast with the new status
            Intent progressIntent = new Intent();
            // Every status change counts as activity, so hasUnsavedChanges() becomes true and the
            // next saveIfChanged() writes the map.
            progressIntent.setAction(BROADCAST_STATUS);
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by its enum name, e.g. "DOWNLOADING", which
            // CacheItem.Status.valueOf turns back into the constant.
            progressIntent.putExtra(EXTRA_STATUS, status.name());
            progressIntent.putExtra(EXTRA_FILE, filename);
            localBroadcastManager.sendBroadcast(progressIntent);

            if (statusListener != null)
                statusListener.onStatusChanged(filename, status);
        }
    };

    public final void setProgressWithStatus(String filename, int progress, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setProgressWithStatus(filename, progress, status);
    }

    /** Broadcast sent when the status of a cache item has changed */
    public static final String BROADCAST_STATUS = "com.torvalin.djngelaburlangit.AudioCache.broadcast.STATUS_CHANGE";

    /** Broadcast sent when a file is already in the cache */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.torvalin.djngelaburlangit.AudioCache.broadcast.ALREADY_IN_CACHE";

    /** Broadcast sent when an error has occurred */
    public static final String BROADCAST_ERROR = "com.torvalin.djngelaburlangit.AudioCache.broadcast.ERROR";

    /** Broadcast sent when a cached file was deleted */
    public static final String BROADCAST_DELETED = "com.torvalin.djngelaburlangit.AudioCache.broadcast.DELETED";

    /** Broadcast sent when loading or saving a cache file was cancelled */
    public static final String BROADCAST_CANCELLED = "com.torvalin.djngelaburlangit.AudioCache.broadcast.CANCELLED";

    /** Broadcast sent when a cache file was loaded */
    public static final String BROADCAST_LOADED = "com.torvalin.djngelaburlangit.AudioCache.broadcast.LOADED";

    /** Broadcast sent when a cache file was saved */
    public static final String BROADCAST_SAVED = "com.torvalin.djngelaburlangit.AudioCache.broadcast.SAVED";

    /** Broadcast sent when a file was downloaded */
    public static final String BROADCAST_DOWNLOADED = "com.torvalin.djngelaburlangit.AudioCache.broadcast.DOWNLOADED";

    /** Broadcast sent when a file download has started */
    public static final String BROADCAST_DOWNLOADING = "com.torvalin.djngelaburlangit.AudioCache.broadcast.DOWNLOADING";

    /** Broadcast extra containing the file concerned */
    public static final String EXTRA_FILE = "com.torvalin.djngelaburlangit.extra.FILE";

    /** Broadcast extra containing the error message */
    public static final String EXTRA_ERROR_MESSAGE = "com.torvalin.djngelaburlangit.extra.ERROR_MESSAGE";

    /** Extra containing the name of a cache file */
    public static final String EXTRA_FILENAME = "com.torvalin.djngelaburlangit.extra.FILENAME";

    /** Broadcast extra containing the status of a cache item */
    public static final String EXTRA_STATUS = "com.torvalin.djngelaburlangit.extra.STATUS";

    /** Extra that contains the URI of the file being downloaded */
    public static final String EXTRA_FROM_URI = "com.torvalin.djngelaburlangit.extra.FROM_URI";

    /** Extra that contains the location of the downloaded file */
    public static final String EXTRA_TO_PATH = "com.torvalin.djngelaburlangit.extra.TO_PATH";

    /** Extra that contains the name of the cache file a download belongs to */
    static final String EXTRA_AUDIOCACHE_FILENAME = "com.torvalin.djngelaburlangit.extra.AUDIO_CACHE_FILENAME";

    /** Extra that specifies whether to save only if the cache has changed since the last save */
    static final String EXTRA_ONLY_IF_CHANGED = "com.torvalin.djngelaburlangit.extra.ONLY_IF_CHANGED";

    /**
     * Returns the directory of the current cache map
     * @return The cache directory for this cache map
     */
    public final String getCacheDirectory() {
        // The result is an empty string when there is no map, e.g. after onDestroy().
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    public final void setCached(String key, boolean cached) {
        if (cacheMap != null)
            cacheMap.setCached(key, cached);
    }

    final boolean isPending(String key) {
        // A null key or a null set means not pending. A null URI in download() therefore still
        // reaches its own null check.
        return (pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key));
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final boolean isQueued(String key) {
        boolean queued = false;
        if (cacheMap != null)
            queued = cacheMap.isQueued(key);
        return queued;
    }

    public final CacheItem getCacheItem(String key) {
        // When there is no map, this returns CacheItem.empty() instead of null.
        CacheItem cacheInfo = CacheItem.empty();
        if (cacheMap != null)
            cacheInfo = cacheMap.getItem(key);
        return cacheInfo;
    }

    public final String getFileName(String key) {
        String filename = "";
        if (cacheMap != null)
            filename = cacheMap.getFileName(key);
        return filename;
    }

    public final String getLocalPath(String key) {
        String filename = "";
        if (cacheMap != null)
            filename = cacheMap.getLocalPath(key);
        return filename;
    }

    public final boolean isCached(String key) {
        boolean exists = false;
        if (cacheMap != null)
            exists = cacheMap.isCached(key);
        return exists;
    }

    public final boolean downloadIfNeeded(String fromUri) {
        // download() returns true when the URI is already pending, already on disk, or newly
        // queued. It returns false with no map, an empty URI, or no connection.
        return download(fromUri, false, false, null);
    }

    /** Represents the default channel for our notifications */
    public static final String CHANNEL_AUDIO_CACHE = "audio_cache";

    /** Downloads the file with the given URI and saves it to the local cache */
    public final boolean download(String fromUri, boolean reload, final boolean autoplay, final PendingIntent autoplayIntent) {

        // check if this file is already pending for update
        if (isPending(fromUri))
            return true;

        // verify that the desired filename exists
        if (cacheMap == null || fromUri == null || fromUri.length() == 0)
            return false;

        // check if this file has previously been downloaded
        if (!reload && cacheMap.isCached(fromUri)) {

            // build the local file path for this URI
            String toPath = cacheMap.getLocalPath(fromUri);
            // A cached entry whose file is gone from disk falls through and is downloaded again.
            // With reload set, this shortcut is skipped altogether.
            if (new File(toPath).exists()) {

                // set the status of this item to READY
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                // send a local intent indicating that the file was already available
                broadcastAlreadyInCache(fromUri, toPath);

                // return success since the file was already found
                return true;
            }
        }

        // verify that the device is connected to the Internet
        if (!ConnectivityChecker.isConnected())
            return false;

        // start the foreground notification
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // set the status of this item to QUEUED
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        // create the media cache directory, if needed
        new File(cacheMap.getDirectory()).mkdirs();
        // The foreground count was raised just above, and the terminal event for this URI brings
        // the matching decrement. The path is created and registered before the downloader starts,
        // so getLocalPath() below returns it.
        String toPath = cacheMap.createFileName(fromUri);

        // register this new full path
        cacheMap.registerPath(fromUri, toPath);

        // setup an intent for starting the file downloader service
        Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
        fileDownloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        fileDownloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getLocalPath(fromUri));
        fileDownloadIntent.putExtra("com.torvalin.djngelaburlangit.extra.ACCEPT_HEADER", "audio/*");
        fileDownloadIntent.putExtra("com.torvalin.djngelaburlangit.extra.AUTOPLAY", autoplay);
        // This tags the download with the file that is current now. If another file becomes
        // current before it finishes, the DOWNLOADED event is forwarded to AudioCacheUpdater for
        // this file.
        fileDownloadIntent.putExtra(EXTRA_AUDIOCACHE_FILENAME, currentFilename);
        fileDownloadIntent.putExtra("com.torvalin.djngelaburlangit.extra.TIMESTAMP", System.currentTimeMillis());

        // optionally set as the autoplayIntent
        if (autoplayIntent != null)
            fileDownloadIntent.putExtra("com.torvalin.djngelaburlangit.extra.AUTOPLAY_INTENT", autoplayIntent);

        // never overwrite an existing file
        fileDownloadIntent.putExtra("com.torvalin.djngelaburlangit.extra.OVERWRITE", false);

        ArrayList<String> notMimeTypes = new ArrayList<>();
        notMimeTypes.add("text/html");
        fileDownloadIntent.putStringArrayListExtra("com.torvalin.djngelaburlangit.extra.UNACCEPTABLE_MIME_TYPES", notMimeTypes);

        // start the file downloader
        startService(fileDownloadIntent);

        // add to pending download list to prepare
        // for receiving the next FileDownloader event
        addPendingDownload(fromUri);

        // indicate success
        return true;
    }

    /**
     * delete() returns true whenever the URI has a cached entry, even if its file is already gone
     * or its path is empty. It returns false when the URI is not cached, with no map, an empty
     * URI, or no connection.
     */
    public final boolean delete(final String fromUri) {

        // verify that the desired filename exists
        if (cacheMap == null || fromUri == null || fromUri.length() == 0)
            return false;

        // verify that the device is connected to the Internet
        if (!ConnectivityChecker.isConnected())
            return false;

        // grab the local path for this key
        if (cacheMap.isCached(fromUri)) {

            // check if the file has been downloaded
            final String localPath = cacheMap.getLocalPath(fromUri);
            if (localPath != null && localPath.length() > 0) {
                if (new File(localPath).exists()) {

                    // delete the corresponding file from the local cache
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            // This runs later, after the delete task. On failure the entry stays
                            // cached and only an error is broadcast.
                            if (result) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, localPath);
                            }
                            else
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
                        }
                    }).execute(localPath);
                }
                else {
                    // The file is already gone, so the entry is reset at once without a delete
                    // task.
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts an AudioCacheLoader that loads the cache map from the given file
     */
    final void load(String fromFilename) {

        // verify the filename and that it is not already being loaded
        if (fromFilename != null && fromFilename.length() > 0 && !fromFilename.equals(loadingFilename)) {

            // create the intent for the cache loader
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            // A different name replaces loadingFilename, so CANCELLED and ERROR replies of the
            // earlier load no longer match and are ignored.
            loaderIntent.putExtra(EXTRA_FILENAME, fromFilename);

            // set the loading filename so that we can verify it
            // later when the loading status returns
            loadingFilename = fromFilename;

            // begin loading the cache file
            startService(loaderIntent);

            // clear any queued filename that's the same as
            // the current file that is being loaded
            if (fromFilename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent isDownloadedIntent = new Intent();
        isDownloadedIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        isDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        isDownloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        isDownloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        // This is sent instead of DOWNLOADED when the file is already on disk, and no foreground
        // work is started for it.
        localBroadcastManager.sendBroadcast(isDownloadedIntent);
    }

    /**
     * This is used both for downloads of the current file and for the updater's SAVED reply.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_DOWNLOADED);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_CANCELLED);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progressIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(progressIntent);
    }

    final void broadcastError() {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_ERROR);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty string is sent rather than no extra, so receivers reading EXTRA_FILE get a
        // non-null value.
        progressIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(progressIntent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_ERROR);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progressIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        progressIntent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(progressIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_LOADED);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progressIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(progressIntent);
    }

    final void broadcastDeleted(String filename, String toPath) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_DELETED);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The deleted key travels as EXTRA_FROM_URI, the same extra the download broadcasts use
        // for it.
        progressIntent.putExtra(EXTRA_FROM_URI, filename);
        progressIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(progressIntent);
    }

    private boolean hasUnsavedChanges() {
        // This is a strict comparison. Activity at 1000 ms followed by a save at 1500 ms gives
        // false; new activity at 2000 ms gives true. With both still 0 at start, it is false.
        return this.lastActivityTime > this.lastSaveTime;
    }

    /**
     * Saves the cache map to disk if anything has changed since the last save
     */
    private void saveIfChanged() {
        // With an empty currentFilename, startSaver() ignores the request.
        if (hasUnsavedChanges()) {

            // save the cache map
            save(currentFilename);
        }
    }

    /**
     * Adds the given URI to the set of pending downloads.
     * @param pendingFilename The URI to add to the pending downloads
     */
    private void addPendingDownload(String pendingFilename) {
        // The set is set back to null whenever it empties, so it is recreated here on first use.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        // Because this is a set, marking the same URI twice, in download() and again on its
        // DOWNLOADING event, keeps one entry.
        pendingDownloads.add(pendingFilename);
    }

    /**
     * Extracts the file name without folders from a path.
     * @param filePath The path to the file
     * @return The part of the path after the last '/' or, if there is none, after the last '\'
     */
    static String baseName(final String filePath) {
        String baseName;

        // check if there is no path
        if (filePath == null) {
            // return an empty string
            baseName = "";
        }
        else {
            // look for a '/' separator first, then for a '\' separator
            int dirIndex = filePath.lastIndexOf('/');
            // '/' takes precedence over '\': "a\b/c" gives "c", while "a/b\c" gives "b\c".
            if (dirIndex < 0)
                dirIndex = filePath.lastIndexOf('\\');
            // A trailing separator gives an empty name, e.g. "dir/" gives "". A name with no
            // separator is returned whole.
            if (dirIndex >= 0) {
                // return the rest of the path that is in the folder
                baseName = filePath.substring(dirIndex + 1);
            }
            else {
                // otherwise return the file path
                baseName = filePath;
            }
        }
        return baseName;
    }

    /**
     * Closes the given cache file: it is no longer the current file, and its cache map
     * is no longer registered, unless the file is being saved, since the saver reads
     * the registered map
     * @param filename The name of the cache file to close
     */
    void closeCache(String filename) {
        // Only the registration and the current name are dropped; the cacheMap field still holds
        // the map.
        if (filename != null && filename.length() > 0) {

            // the service no longer has a current file
            if (filename.equals(currentFilename))
                currentFilename = "";

            // keep the map registered while the saver needs it
            if (!filename.equals(savingFilename))
                registerCacheMap(filename, null);
        }
    }

    /**
     * Determines whether the service is loading the given cache file
     * @param service The cache service
     * @param filename The name of the cache file
     * @return Whether the file is currently being loaded by the service
     */
    static boolean isLoadingCache(AudioCacheService service, String filename) {
        // A null service or filename gives false.
        return service != null && filename != null && filename.equals(service.loadingFilename);
    }

    /**
     * Returns the path of a cached file
     * @param path The file's name in the cache directory, as kept in CacheItem.filePath
     * @return The path of the file in the cache directory
     */
    String getCacheFilePath(String path) {
        // For example, a directory "/files/audio" and "a.mp3" give "/files/audio/a.mp3". With no
        // map the directory is empty, and File resolves the child against the default parent,
        // giving "/a.mp3".
        return new File(getCacheDirectory(), path).getPath();
    }

    /**
     * Determines whether the cache has an entry for the given URI
     * @param uri The URI of the entry
     * @return Whether there is an entry, downloaded or not
     */
    boolean contains(String uri) {
        return cacheMap != null && cacheMap.contains(uri);
    }
}
