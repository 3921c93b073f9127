package com.torvalin.djngelaburlangit;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of an audio cache by URI, kept in the order of their downloads.
 * Past its capacity of downloaded entries, the map deletes the file of the oldest one.
 * The map is used by the service and by the saver's thread, so its methods are synchronized.
 */
class AudioCacheMap {

    /**
     * Listener that is told of the files that the map deletes.
     */
    interface FileDeleteListener {
        void onFileDeleted(String filename, String path, boolean result);
    }

    /** The map that stands for no map */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    AudioCacheController.StatusListener statusListener;

    FileDeleteListener fileDeleteListener;

    /** The number of downloaded entries past which the oldest one's file is deleted */
    private final int capacity;

    /** The entries by URI, the oldest download first */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, FileDeleteListener fileDeleteListener) {
        this.capacity = capacity;
        this.fileDeleteListener = fileDeleteListener;
    }

    /** @return The entry of the URI, created if there is none */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** @return Whether the map has an entry for the URI, downloaded or not */
    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** @return Whether the download of the URI is queued or running */
    synchronized boolean isQueued(String key) {
        CacheItem.Status status = getStatus(key);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /** Sets the status of the URI and tells the status listener if it changed */
    synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Marks the URI as downloaded or not. A downloaded entry becomes the newest one,
     * and past the capacity the file of the oldest downloaded entry is deleted.
     */
    synchronized void setCached(String key, boolean cached) {
        CacheItem item = item(key);
        item.downloaded = cached;
        if (cached) {
            items.remove(key);
            items.put(key, item);
            trim();
        }
    }

    synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /** Takes over the entries of the other map; they replace the entries of the same URIs */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
            trim();
        }
    }

    /** Deletes the files of the oldest downloaded entries while there are more than the capacity */
    private void trim() {
        int count = 0;
        for (CacheItem item : items.values()) {
            if (item.downloaded)
                count++;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (count <= capacity)
                break;
            if (entry.getValue().downloaded) {
                String path = getLocalPath(entry.getKey());
                File file = new File(path);
                boolean result = !file.exists() || file.delete();
                entry.getValue().downloaded = false;
                setStatus(entry.getKey(), CacheItem.Status.READY);
                count--;
                if (fileDeleteListener != null)
                    fileDeleteListener.onFileDeleted(entry.getKey(), path, result);
            }
        }
    }

    synchronized void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The media cache directory: the app's cache folder on the external storage
     * (where Context.getExternalCacheDir() is), found without a Context.
     * The app's package is the package of this class.
     * @return The path of the directory
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/media").getPath();
    }

    /** @return The entry of the URI, or an empty entry if there is none */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /** @return The name of the URI's file in the cache directory, empty if none */
    synchronized String getFileName(String key) {
        return getItem(key).filePath;
    }

    /** @return The path of the URI's file, empty if none */
    synchronized String getLocalPath(String key) {
        String name = getFileName(key);
        return name.isEmpty() ? "" : new File(getDirectory(), name).getPath();
    }

    /**
     * @return The path of a new file in the cache directory for the URI, named after the
     * URI's last segment, with a number added when a file or an entry has that name
     */
    synchronized String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name != null) ? name.replaceAll("[^\\w.-]", "_") : "audio";
        int dot = name.lastIndexOf('.');
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isNameTaken(file.getName()); n++)
            file = new File(getDirectory(), stem + "-" + n + extension);
        return file.getPath();
    }

    /** @return Whether an entry has a file of this name */
    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.filePath))
                return true;
        }
        return false;
    }

    /** Records the path of a file in the cache directory as the URI's file */
    synchronized void registerPath(String key, String path) {
        item(key).filePath = new File(path).getName();
    }

    /** @return The entries as JSON, the oldest download first */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("filePath", item.filePath)
                    .put("progress", item.progress));
        }
        return array;
    }

    /** Adds the entries of JSON written by toJson() */
    synchronized void putJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
            item.filePath = object.getString("filePath");
            item.progress = object.getInt("progress");
            items.put(object.getString("uri"), item);
        }
    }
}
