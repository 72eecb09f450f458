/*
 * Holds the cache entries in memory in insertion order, and moves them to and from a UTF-8 JSON
 * file in the app's private files. verify fills the map from the file, put and the two setters
 * change entries, and save writes the whole map back. Both file operations poll a DownloadTask and
 * stop early once it is cancelled.
 */
package com.mivorio.dev230101.app216864;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by key, saved as one JSON object in a file of the app's private files.
 */
public class AudioCacheMap
{
    /**
     * verify adds to this map without clearing it, and put replaces whatever entry a key already
     * had.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * Loads the map saved in filename, dropping each entry whose file no longer exists. Throws
     * FileNotFoundException when nothing was saved yet, and IOException for content it can't read.
     */
    public void verify(Context context, String filename, DownloadTask task) throws IOException
    {
        // The whole file is read into memory before parsing, so a parse error is raised only after
        // the stream is closed.
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
        try
        {
            // Reads in chunks of up to 4096 chars; a 10000-char file takes reads of 4096, 4096 and
            // 1808 before read returns -1.
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1)
            {
                text.append(buffer, 0, count);
            }
        }
        finally
        {
            reader.close();
        }

        try
        {
            JSONObject json = new JSONObject(text.toString());
            Iterator<String> keys = json.keys();
            // Cancellation is checked before each key, so a cancelled verify leaves the map
            // holding only the entries read so far.
            while (keys.hasNext() && !task.isCancelled())
            {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem(entry.getString("path"));
                item.downloaded = entry.getBoolean("downloaded");
                // A missing state key gives null, which matches what save writes for an entry
                // whose state is null.
                String state = entry.optString("state", null);
                // valueOf throws IllegalArgumentException for a name not in State, and the catch
                // below turns that into an IOException.
                item.state = state == null ? null : CacheItem.State.valueOf(state);
                // Entries whose audio file was deleted are skipped, so the next save drops them
                // from the file.
                if (new File(item.path).exists())
                {
                    items.put(key, item);
                }
            }
        }
        catch (JSONException | IllegalArgumentException ex)
        {
            // Malformed JSON, a missing path or downloaded field, or an unknown state all reach
            // the caller as one IOException.
            throw new IOException(ex);
        }
    }

    public void put(String key, String path)
    {
        // Starts the entry afresh, with downloaded false and a null state.
        items.put(key, new CacheItem(path));
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        // key must already be in the map through put or verify; otherwise get returns null and
        // this line throws NullPointerException.
        items.get(key).downloaded = downloaded;
    }

    public void setState(String key, CacheItem.State state)
    {
        // Same precondition as setDownloaded: an absent key throws NullPointerException.
        items.get(key).state = state;
    }

    /**
     * Writes the whole map to filename; once task is cancelled the file is left as it was.
     */
    public void save(Context context, String filename, DownloadTask task) throws IOException
    {
        // The whole object is built in memory first, so a cancel seen during building returns
        // before the file is opened.
        JSONObject json = new JSONObject();
        try
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                if (task.isCancelled())
                {
                    return;
                }
                CacheItem item = entry.getValue();
                // A null state leaves the state key out, because JSONObject.put removes a mapping
                // whose value is null.
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("downloaded", item.downloaded)
                        .put("state", item.state));
            }
        }
        catch (JSONException ex)
        {
            throw new IOException(ex);
        }
        // Checked once more before opening, because MODE_PRIVATE truncates the file; past this
        // point a cancel no longer stops the write.
        if (task.isCancelled())
        {
            return;
        }

        Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try
        {
            writer.write(json.toString());
        }
        finally
        {
            writer.close();
        }
    }
}
