package com.torvalin.djngelaburlangit;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Service that downloads FROM_URI over HTTP to the file TO_PATH, one request after the other.
 * It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED; every broadcast
 * carries the extras of the request. The CANCEL action cancels the running and the queued
 * downloads of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.torvalin.djngelaburlangit.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.torvalin.djngelaburlangit.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.torvalin.djngelaburlangit.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.torvalin.djngelaburlangit.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.torvalin.djngelaburlangit.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.torvalin.djngelaburlangit.FileDownloader.broadcast.ERROR";

    static final String EXTRA_ACCEPT_HEADER = "com.torvalin.djngelaburlangit.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torvalin.djngelaburlangit.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.torvalin.djngelaburlangit.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.torvalin.djngelaburlangit.extra.TOTAL_BYTES";

    /** URIs whose downloads are cancelled, until their CANCEL request comes out of the queue */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A CANCEL takes effect at once, for the running download as for the queued ones */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelledUris.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

        // the downloads that were queued before this CANCEL have been handled
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(fromUri);
            return;
        }
        if (cancelledUris.contains(fromUri)) {
            send(new Intent(BROADCAST_CANCELLED).putExtras(intent));
            return;
        }

        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));

            // an answer that can't be read throws here (closed by disconnect)
            InputStream in = connection.getInputStream();

            // refuse an answer of an unacceptable type (e.g. an HTML page instead of audio)
            String type = connection.getContentType();
            ArrayList<String> refusedTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refusedTypes != null
                    && refusedTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                send(new Intent(BROADCAST_ERROR).putExtras(intent)
                        .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.unacceptable_mime_type, type)));
                return;
            }
            send(new Intent(BROADCAST_DOWNLOADING).putExtras(intent));

            // copy the answer, reporting each percent (or each 64 KB when the length is unknown)
            long total = connection.getContentLength();
            long step = (total > 0) ? Math.max(total / 100, 1) : 65536;
            long done = 0;
            long reported = 0;
            boolean cancelled = false;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    cancelled = cancelledUris.contains(fromUri);
                    if (cancelled)
                        break;
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= step || done == total) {
                        reported = done;
                        send(new Intent(BROADCAST_PROGRESS).putExtras(intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            if (cancelled) {
                file.delete();
                send(new Intent(BROADCAST_CANCELLED).putExtras(intent));
            }
            else {
                send(new Intent(BROADCAST_DOWNLOADED).putExtras(intent));
            }
        }
        catch (IOException e) {
            file.delete();
            send(new Intent(BROADCAST_ERROR).putExtras(intent)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
