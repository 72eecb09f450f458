/*
 * Background worker that marks an audio cache entry as downloaded and persists the cache file. A
 * SET_DOWNLOADED intent must carry non-empty file name, key and path extras. On the worker thread
 * the cache file is verified, the key is stored with its path and DOWNLOADED state, and the map is
 * saved; the result goes out as a local SAVED, CANCELLED or ERROR broadcast. Each long step gets a
 * fresh task in downloadTask, which CANCEL in onStartCommand and onDestroy cancel from the main
 * thread. On API 26+ every start also runs in foreground with a low-importance notification,
 * dropped when each intent finishes.
 */
package com.mivorio.dev230101.app216864;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
    /**
     * The channel is created with this id in onCreate and used by the foreground notification in
     * onStartCommand, so the two must match.
     */
    private static String channelId = "audio_cache";
    /**
     * The same id is used for every start, so repeated startForeground calls replace one
     * notification rather than adding more.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Cancel handle for the long call running on the worker thread. onHandleIntent writes it, and
     * main-thread callbacks (CANCEL and onDestroy) read it. It is null between calls.
     */
    private DownloadTask downloadTask;
	/**
	 * True while startForeground is in effect, so stopForeground runs only when the service is
	 * actually in foreground.
	 */
	private boolean isForeground;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater()
	{
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so receivers can tell which file and key the cancellation refers
     * to.
     */
    private void sendCancelledBroadcast(Intent intent)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app216864.AudioCacheUpdater.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            i.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(i);
    }

    /**
     * putExtras(Intent) copies every extra of the failed request into the ERROR broadcast.
     */
    private void sendErrorBroadcast(Intent intent)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app216864.AudioCacheUpdater.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            i.putExtras(intent);
        broadcastManager.sendBroadcast(i);
    }

    @Override
	public void onCreate()
	{
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the channel introduced in API 26
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			// The channel is hidden on the lock screen and has no badge, lights or vibration. The
			// app cannot change its importance or these behaviours once the channel exists.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

    @Override
    public void onDestroy()
    {
        // The field is copied first because the worker thread may clear it at any moment.
        DownloadTask task = downloadTask;
        if (task != null)
        {
            task.cancel();
            downloadTask = null;
        }
        if (isForeground)
        {
            isForeground = false;
            stopForeground(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The label lets each outcome leave the nested checks at once. Falling out of the
        // SET_DOWNLOADED branch without a break means a missing extra or a failed save, and ends
        // in the ERROR broadcast.
        handleIntent:
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app216864.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev230101.app216864.extra.AUDIO_CACHE_FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    final String key = intent.getStringExtra("com.mivorio.dev230101.app216864.extra.KEY");
                    if (key != null && key.length() > 0)
                    {
                        final String path = intent.getStringExtra("com.mivorio.dev230101.app216864.extra.PATH");
                        if (path != null && path.length() > 0)
                        {
                            AudioCacheMap audioCache = new AudioCacheMap();

                            // onDestroy may clear the field, so the worker keeps its own reference.
                            DownloadTask task = new CancelSignal();
                            downloadTask = task;
                            try
                            {
                                // The task is handed to verify, and its cancel flag is checked
                                // right after the call returns.
                                audioCache.verify(this, filename, task);
                                if (task.isCancelled())
                                {
                                    sendCancelledBroadcast(intent);
                                    downloadTask = null;
                                    break handleIntent;
                                }
                                downloadTask = null;
                            }

                            catch (FileNotFoundException ignoredEx)
                            {
                            }
                            catch (IOException ex)
                            {
                                // Any IO failure other than FileNotFoundException aborts the
                                // request with an ERROR broadcast.
                                ex.printStackTrace();
                                sendErrorBroadcast(intent);
                                downloadTask = null;
                                break handleIntent;
                            }

                            // This point is reached after a successful verify or a swallowed
                            // FileNotFoundException. In both cases the key, path and DOWNLOADED
                            // state are recorded in the map.
                            audioCache.put(key, path);
                            audioCache.setDownloaded(key, true);
                            audioCache.setState(key, CacheItem.State.DOWNLOADED);

                            if (filename != null && filename.length() > 0)
                            {
                                task = new CancelSignal();
                                downloadTask = task;
                                try
                                {
                                    // Persists the updated map under the same filename. A fresh
                                    // task lets a CANCEL during the save be detected separately
                                    // from the verify.
                                    audioCache.save(this, filename, task);
                                    if (task.isCancelled())
                                    {
                                        sendCancelledBroadcast(intent);
                                        break handleIntent;
                                    }
                                    downloadTask = null;

                                    // On success, SAVED carries the request extras, and the label
                                    // break then skips the ERROR broadcast.
                                    Intent i = new Intent();
                                    i.setAction("com.mivorio.dev230101.app216864.AudioCacheUpdater.broadcast.SAVED");
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null)
                                        i.putExtras(intent.getExtras());
                                    broadcastManager.sendBroadcast(i);

                                    break handleIntent;
                                }
                                catch (IOException ex)
                                {
                                    // A failed save falls through to the ERROR broadcast below.
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }

                sendErrorBroadcast(intent);
            }
            else if ("com.mivorio.dev230101.app216864.AudioCacheUpdater.action.CANCEL".equals(action))
            {

            }
        }

		// Each intent ends by leaving foreground. The next start puts the service back into it.
		if (isForeground)
		{
            isForeground = false;
		    stopForeground(true);
		}
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
	    // Runs on the main thread as soon as an intent arrives, before it is queued for the
	    // worker. That is why CANCEL takes effect here and not in onHandleIntent.
	    if (intent != null)
        {
            // On API 26 and above, every start, CANCEL included, enters foreground with the saving
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                final Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                isForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null)
            {
                if (action.equals("com.mivorio.dev230101.app216864.AudioCacheUpdater.action.CANCEL"))
                {
                    // The field is copied first because the worker thread can null it between the
                    // check and the call.
                    DownloadTask task = downloadTask;
                    if (task != null)
                    {
                        task.cancel();
                    }
                    isForeground = false;
                    stopForeground(true);
                    // stopSelf leads to onDestroy, which repeats the cancel and clears any
                    // foreground state.
                    stopSelf();
                }
            }
        }

		// The CANCEL intent is still queued here. onHandleIntent later treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
