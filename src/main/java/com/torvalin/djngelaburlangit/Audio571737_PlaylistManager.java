package com.torvalin.djngelaburlangit;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Service that loads, expands and saves the playlist of the Audio571737 screen, one job at a time on its
 * worker thread, and answers each job with a local broadcast. The playlist is handed over through static state.
 */
public class Audio571737_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.torvalin.djngelaburlangit.Audio571737.PlaylistManager";
    static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    /**
     * Extra names use this prefix, not PREFIX.
     */
    private static final String EXTRA = "com.torvalin.djngelaburlangit.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA + "STATUS";

    /** Connect and read timeout in ms of a playlist track's fetch */
    private static final int TIMEOUT = 10000;

    /** The playlist handed over: the template before EXPAND, the one to write before SAVE, the result of LOAD and EXPAND */
    private static volatile Playlist playlist;

    /** LOAD and EXPAND jobs started and not finished: each still has a broadcast to send */
    private static int loadsPending;
    private static int expandsPending;

    /** Result of the last job that finished, null before any */
    private static PlaylistStatus status;

    public Audio571737_PlaylistManager() {
        super("Audio571737_PlaylistManager");
    }

    /**
     * Must be set before EXPAND, which copies it as the template, and before SAVE, which writes
     * it. A SAVE with a null playlist reports ERROR_SAVING.
     */
    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /** @return The prefix of the manager's actions and broadcasts */
    static String getPrefix() {
        return PREFIX;
    }

    /** @return The intent that loads the playlist saved in the file, whatever its age */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio571737_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /** @return Whether a screen will get its playlist from the manager: a LOAD or EXPAND is under way */
    static boolean isInitialized(Context context) {
        return isBusy(context);
    }

    static synchronized boolean isExpanding(Context context) {
        return expandsPending > 0;
    }

    /** @return Whether a LOAD or EXPAND is under way, whose playlist a SAVE must not replace */
    static synchronized boolean isBusy(Context context) {
        return loadsPending > 0 || expandsPending > 0;
    }

    /** @return EXPANDING or LOADING while such a job is under way, else the result of the last job */
    static synchronized PlaylistStatus getStatus(Context context) {
        // EXPANDING is checked first, so it is reported when both kinds of job are pending.
        if (expandsPending > 0)
            return PlaylistStatus.EXPANDING;
        if (loadsPending > 0)
            return PlaylistStatus.LOADING;
        return status;
    }

    private static synchronized void changePending(String action, int change) {
        if (ACTION_LOAD.equals(action))
            loadsPending += change;
        else if (ACTION_EXPAND.equals(action))
            expandsPending += change;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Counted on the main thread when the job is queued, not when the worker takes it, so
        // isBusy and getStatus report the job at once. SAVE jobs are not counted.
        changePending(intent.getAction(), 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (ACTION_LOAD.equals(action)) {
            // Without the extra the age is 0, meaning any age. createLoadIntent never sets it.
            load(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0));
        }
        else if (ACTION_EXPAND.equals(action)) {
            expand(getStringArray(intent, EXTRA_FILES_RES_ID), getStringArray(intent, EXTRA_TITLES_RES_ID),
                    getStringArray(intent, EXTRA_DESCRIPTIONS_RES_ID), getStringArray(intent, EXTRA_TRACK_TYPES_RES_ID),
                    filename, intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever playlist is handed over when the job runs, not the one handed
            // over when it was queued.
            boolean saved = write(playlist, filename);
            finish(action, saved ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING,
                    saved ? BROADCAST_PLAYLIST_SAVED : BROADCAST_ERROR);
        }
    }

    /** @return The string array resource named by the intent's extra */
    String[] getStringArray(Intent intent, String extra) {
        return getResources().getStringArray(intent.getIntExtra(extra, 0));
    }

    /** Makes the playlist saved in the file the manager's one, when the file is not older than maxAgeMillis (0: any age) */
    private void load(String filename, long maxAgeMillis) {
        File file = getFileStreamPath(filename);
        Playlist loaded = null;
        // For example, with a max age of 3600000 (one hour) and a file written two hours ago,
        // nothing is loaded and NOT_LOADED is sent. A missing file gives the same result.
        if (file.exists() && (maxAgeMillis == 0 || System.currentTimeMillis() - file.lastModified() <= maxAgeMillis)) {
            try {
                // Lines are trimmed and joined again. JSON strings cannot hold raw line breaks, so
                // the parsed content is unchanged.
                loaded = fromJson(new JSONObject(TextUtils.join("\n", readLines(openFileInput(filename)))));
            }
            catch (IOException | JSONException e) {
                // an unreadable file is not loaded
            }
        }
        if (loaded != null) {
            // The playlist is set before the broadcast, so receivers of LOADED can read it with
            // getPlaylist.
            playlist = loaded;
            finish(ACTION_LOAD, PlaylistStatus.LOADED, BROADCAST_PLAYLIST_LOADED);
        }
        else {
            finish(ACTION_LOAD, PlaylistStatus.NOT_LOADED, BROADCAST_PLAYLIST_NOT_LOADED);
        }
    }

    /**
     * Fills a copy of the template playlist (the screen may hand over another one meanwhile) with the tracks of
     * the arrays, each M3U or PLS track replaced by its entries, and saves the result when asked: the status is
     * then SAVED, else EXPANDED.
     */
    private void expand(String[] files, String[] titles, String[] descriptions, String[] types, String filename,
            boolean save) {
        // Read once, so a playlist handed over later does not change this expansion.
        Playlist template = playlist;
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = template.id;
        builder.refreshMode = template.refreshMode;
        builder.shuffleMode = template.shuffleMode;
        builder.repeatMode = template.repeatMode;
        builder.ownerClassName = template.activityClassName;
        Playlist expanded = builder.setTracks(files, titles, descriptions, types).build();
        expanded.name = template.name;
        expanded.url = template.url;
        expanded.folder = template.folder;
        List<AudioItem> items = new ArrayList<>();
        try {
            // One failed list fetch aborts the whole expansion, and the handed-over playlist is
            // left as it was.
            for (AudioItem track : expanded.items) {
                if (track.type.isPlaylist())
                    items.addAll(fetchEntries(track));
                else
                    items.add(track);
            }
        }
        catch (IOException e) {
            finish(ACTION_EXPAND, PlaylistStatus.ERROR_EXPANDING, BROADCAST_ERROR);
            return;
        }
        expanded.items = items;
        // Shuffled after expanding, so the entries of a list are mixed among the other tracks
        // instead of staying together.
        if (expanded.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            expanded.shuffle();
        playlist = expanded;
        // write runs only when saving was asked for. A failed write still reports EXPANDED, and
        // the broadcast is EXPANDED either way.
        finish(ACTION_EXPAND, save && write(expanded, filename) ? PlaylistStatus.SAVED : PlaylistStatus.EXPANDED,
                BROADCAST_PLAYLIST_EXPANDED);
    }

    /** Marks the job finished with its result, then sends the broadcast (ERROR carries the status) */
    private void finish(String action, PlaylistStatus result, String broadcast) {
        Intent intent = new Intent(broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only ERROR carries the status, because one broadcast serves both expanding and saving
        // errors.
        if (BROADCAST_ERROR.equals(broadcast))
            intent.putExtra(EXTRA_STATUS, result.name());
        // Status and counter change together under the class lock, which getStatus also takes, so
        // it never sees a job gone without its result. The broadcast is sent afterwards, so
        // receivers read the new status.
        synchronized (Audio571737_PlaylistManager.class) {
            status = result;
            changePending(action, -1);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** @return Whether the playlist was written as JSON into the file of the app's storage */
    private boolean write(Playlist list, String filename) {
        if (list == null)
            return false;
        try {
            // Encoded before the file is opened. openFileOutput truncates the file, so a JSON
            // failure here leaves the old file in place.
            byte[] bytes = toJson(list).toString().getBytes("UTF-8");
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(bytes);
            }
            finally {
                out.close();
            }
            return true;
        }
        catch (IOException | JSONException e) {
            return false;
        }
    }

    /**
     * Fetches the entries that an M3U or PLS playlist track lists, in order. An entry takes the title the list gives
     * it, else the track's title, and is a live stream when the list gives it a length of -1. A relative entry is
     * resolved against the list's URL.
     */
    private static List<AudioItem> fetchEntries(AudioItem track) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(track.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        List<String> lines;
        try {
            lines = readLines(connection.getInputStream());
        }
        finally {
            // Disconnected once the body is read, and also when reading fails.
            connection.disconnect();
        }
        List<AudioItem> entries = new ArrayList<>();
        if (track.type == AudioItem.Type.M3U) {
            // #EXTINF:length,title before an entry's line
            String info = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    // 8 is the length of "#EXTINF:". The line "#EXTINF:-1,Radio" gives the info
                    // "-1,Radio", so the entry's title is "Radio" and it is a live stream.
                    info = line.substring(8);
                }
                else if (line.length() > 0 && !line.startsWith("#")) {
                    int comma = info != null ? info.indexOf(',') : -1;
                    entries.add(entry(track, line, comma >= 0 ? info.substring(comma + 1) : null,
                            info != null && info.startsWith("-1")));
                    // An info line applies only to the entry that follows it.
                    info = null;
                }
            }
        }
        else {
            // FileN=, TitleN=, LengthN= for N from 1
            Map<String, String> values = new HashMap<>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                // Lines without '=', such as "[playlist]", or starting with it are skipped. Keys
                // are lower-cased so "File1" matches "file1", and a repeated key keeps its last
                // value.
                if (equals > 0)
                    values.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
            }
            // The numbers must run on from 1. With File1 and File3 present, only File1 is taken.
            for (int n = 1; values.containsKey("file" + n); n++)
                entries.add(entry(track, values.get("file" + n), values.get("title" + n), "-1".equals(values.get("length" + n))));
        }
        return entries;
    }

    private static AudioItem entry(AudioItem track, String uri, String title, boolean live) throws IOException {
        return new AudioItem(new URL(new URL(track.uri), uri).toString(),
                title != null && title.trim().length() > 0 ? title.trim() : track.title,
                track.description, live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.AUDIO);
    }

    /** @return The trimmed lines of the stream, which is closed */
    private static List<String> readLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                lines.add(line.trim());
        }
        finally {
            reader.close();
        }
        return lines;
    }

    /** @return The playlist as JSON: its fields, modes, current index and tracks */
    private static JSONObject toJson(Playlist list) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", list.id);
        // JSONObject.put with a null value leaves the key out, so null fields are absent from the
        // file.
        json.put("name", list.name);
        json.put("url", list.url);
        json.put("folder", list.folder);
        json.put("activityClassName", list.activityClassName);
        json.put("shuffleMode", list.shuffleMode.name());
        json.put("repeatMode", list.repeatMode.name());
        json.put("refreshMode", list.refreshMode.name());
        json.put("currentIndex", list.getCurrentIndex());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : list.items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("description", item.description);
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist list = new Playlist();
        list.id = getString(json, "id");
        list.name = getString(json, "name");
        list.url = getString(json, "url");
        list.folder = getString(json, "folder");
        list.activityClassName = getString(json, "activityClassName");
        // A missing mode or track type key throws JSONException, and the file is then not loaded.
        list.shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
        list.repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
        list.refreshMode = Playlist.RefreshMode.valueOf(json.getString("refreshMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int index = 0; index < tracks.length(); index++) {
            JSONObject track = tracks.getJSONObject(index);
            AudioItem item = new AudioItem(getString(track, "uri"), getString(track, "title"),
                    getString(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
            item.artist = getString(track, "artist");
            item.album = getString(track, "album");
            item.year = getString(track, "year");
            list.items.add(item);
        }
        // Set after the tracks are added, so the index refers to the loaded tracks.
        list.setCurrentIndex(json.getInt("currentIndex"));
        return list;
    }

    /** @return The string value, null when the key is missing (a null field is not written) */
    private static String getString(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }
}
