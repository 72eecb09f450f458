/*
 * Drives AudioCacheUpdater through its intents under Robolectric and checks the local broadcasts,
 * foreground notification and cache file each run leaves behind. Requests in a test go through one
 * ServiceController, so successive intents reach the same service and its worker thread. finish
 * drains that worker's looper and then the main looper before the assertions. Results are compared
 * as an action suffix plus the KEY extra, and the cache is read straight from audio_cache.json in
 * the app's files directory.
 */
package com.mivorio.dev230101.app216864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheUpdaterTest
{
    private static final String PREFIX = "com.mivorio.dev230101.app216864.";
    /**
     * Common prefix of the three result actions; assertBroadcasts strips it to leave SAVED, ERROR
     * or CANCELLED.
     */
    private static final String BROADCAST = PREFIX + "AudioCacheUpdater.broadcast.";
    private static final String CACHE = "audio_cache.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioCacheUpdater> controller;

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST + "SAVED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addAction(BROADCAST + "CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before each test, so broadcasts holds every result in the order the main
        // looper delivers them.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void destroy()
    {
        // Only tests that went through start have a controller; the tests that build the service
        // directly or call save alone leave it null.
        if (controller != null)
            controller.destroy();
    }

    @Test
    public void setDownloadedSavesEveryEntryAndBroadcastsSaved() throws Exception
    {
        // The foreground notification is checked right after start and again after finish, when it
        // must be gone.
        AudioCacheUpdater service = start(request("a", audioFile("a")));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("audio_cache", notification.getChannelId());
        assertEquals(context.getString(R.string.audio_notification_saving), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationManager.IMPORTANCE_LOW, context.getSystemService(NotificationManager.class)
                .getNotificationChannel("audio_cache").getImportance());
        finish();
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Both keys must end up in the file, so the entry written by a's run has to survive b's
        // run.
        start(request("b", audioFile("b")));
        finish();

        assertBroadcasts("SAVED a", "SAVED b");
        JSONObject saved = new JSONObject(readCache());
        for (String key : new String[] {"a", "b"})
        {
            assertTrue(saved.getJSONObject(key).getBoolean("downloaded"));
            assertEquals("DOWNLOADED", saved.getJSONObject(key).getString("state"));
        }
    }

    @Test
    public void missingKeyOrUnreadableCacheGivesError() throws Exception
    {
        // A null KEY extra gives ERROR with a null key and creates no cache file.
        start(request(null, audioFile("a")));
        finish();
        assertFalse(cacheFile().exists());

        // Content that isn't JSON makes verify fail; the run reports ERROR for a and leaves the
        // file exactly as it was.
        Files.write(cacheFile().toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        start(request("a", audioFile("a")));
        finish();
        assertEquals("not json", readCache());
        assertBroadcasts("ERROR null", "ERROR a");
    }

    @Test
    public void verifyDropsEntriesWhoseFileIsGone() throws Exception
    {
        String gone = audioFile("a");
        start(request("a", gone));
        finish();
        // Deleting a's audio after it was saved makes the next verify drop it, so the save for b
        // no longer lists a.
        new File(gone).delete();
        start(request("b", audioFile("b")));
        finish();
        assertFalse(new JSONObject(readCache()).has("a"));
    }

    @Test
    public void cancelStopsARunningVerifyAndLeavesTheCacheAsItWas() throws Exception
    {
        // A named pipe holds verify still until the test has sent CANCEL.
        assertEquals(0, new ProcessBuilder("mkfifo", cacheFile().getPath()).start().waitFor());
        String audio = audioFile("a");
        AudioCacheUpdater service = start(request("a", audio));
        // The worker's looper is read from IntentService's private field so that its thread can be
        // joined below.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        FileInputStream pipe;
        // Opening the FIFO for writing waits for a reader, which the service's blocked verify
        // supplies.
        try (FileOutputStream writer = new FileOutputStream(cacheFile()))
        {
            // A reader of the test's own keeps a save, should one run, from blocking.
            pipe = new FileInputStream(cacheFile());
            // CANCEL is sent while verify is stuck reading, so the flag is set before any key is
            // parsed.
            start(new Intent(PREFIX + "AudioCacheUpdater.action.CANCEL"));
            // CANCEL's stopSelf destroys the service, as Android does, while verify still runs.
            controller.destroy();
            // Valid JSON for a is written only after the cancel; closing the writer then ends the
            // stream so verify's read loop can finish.
            writer.write(("{\"a\":{\"path\":" + JSONObject.quote(audio) + ",\"downloaded\":true}}").getBytes(StandardCharsets.UTF_8));
        }
        // Waits for the worker to finish its verify; the destroy above quits its looper, so the
        // thread ends.
        worker.getThread().join();
        shadowOf(Looper.getMainLooper()).idle();

        assertBroadcasts("CANCELLED a");
        // End of stream on the test's own reader shows nothing was written into the pipe, so no
        // save ran after the cancel.
        assertEquals(-1, pipe.read());
        pipe.close();
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceDestroyedDuringSaveBroadcastsCancelled() throws Exception
    {
        Intent intent = request("a", audioFile("a"));
        // onHandleIntent is called directly on the test thread, so the destroy inside
        // openFileOutput happens in the middle of that call.
        Robolectric.buildService(DestroyedDuringSave.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertBroadcasts("CANCELLED a");
    }

    /**
     * Is destroyed once save has begun writing.
     */
    public static class DestroyedDuringSave extends AudioCacheUpdater
    {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException
        {
            // Destroys the service from inside the save, after the JSON has been built and just
            // before the file is opened for writing.
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void cancelledSaveLeavesTheFileAsItWas() throws Exception
    {
        // The file is seeded so that any write would show; the task is cancelled before save
        // starts, so the file must still read {}.
        Files.write(cacheFile().toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap();
        map.put("a", audioFile("a"));
        DownloadTask task = new CancelSignal();
        task.cancel();
        map.save(context, CACHE, task);
        assertEquals("{}", readCache());
    }

    private static Intent request(String key, String path)
    {
        // Every request names the same cache file; a null key or path is still put as an extra,
        // which the null-key test relies on.
        Intent intent = new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED");
        intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", CACHE);
        intent.putExtra(PREFIX + "extra.KEY", key);
        intent.putExtra(PREFIX + "extra.PATH", path);
        return intent;
    }

    /**
     * Starts the service with the intent as Android does; onHandleIntent runs on its worker thread.
     */
    private AudioCacheUpdater start(Intent intent)
    {
        // The service is built and created once; later starts reuse it with the new intent, like
        // repeated startService calls.
        controller = controller == null ? Robolectric.buildService(AudioCacheUpdater.class, intent).create()
                : controller.withIntent(intent);
        controller.startCommand(0, 1);
        return controller.get();
    }

    /**
     * Waits for the worker to handle what it was given, then delivers the broadcasts.
     */
    private void finish()
    {
        // The worker is idled first so its broadcasts get posted, then the main looper delivers
        // them to the receiver.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcasts(String... expected)
    {
        List<String> actual = new ArrayList<String>();
        // Each result becomes its action suffix and key, for example "SAVED a", or "ERROR null"
        // when the key is missing.
        for (Intent intent : broadcasts)
            actual.add(intent.getAction().substring(BROADCAST.length()) + " " + intent.getStringExtra(PREFIX + "extra.KEY"));
        assertEquals(List.of(expected), actual);
    }

    private String audioFile(String name) throws Exception
    {
        // An empty file is enough, since verify only checks that the path exists.
        File file = new File(context.getCacheDir(), name + ".mp3");
        file.createNewFile();
        return file.getPath();
    }

    private File cacheFile()
    {
        // The files directory may not exist yet in a fresh test, and both Files.write and mkfifo
        // need it.
        context.getFilesDir().mkdirs();
        return new File(context.getFilesDir(), CACHE);
    }

    private String readCache() throws Exception
    {
        return new String(Files.readAllBytes(cacheFile().toPath()), StandardCharsets.UTF_8);
    }
}
