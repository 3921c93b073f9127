package com.torvalin.djngelaburlangit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page /7.html of a live stream's SHOUTcast server, e.g. http://host:port/7.html
 * for the stream http://host:port/;stream.mp3. Its result is the page's comma-separated values.
 */
class ShoutcastInfoTask extends TrackInfoTask<String> {

    /**
     * Gets the metadata of the stream, ShoutcastMetadata.empty() when the page couldn't be had or read.
     * Declared here so that it hides TrackInfoTask.Listener in ShoutcastInfoTask.Listener.
     */
    interface Listener {
        void onShoutcastInfo(ShoutcastMetadata metadata);
    }

    /** Number of values on the status page, the song title last */
    private static final int FIELD_COUNT = 7;

    /** The text inside the page's body */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE);

    /** Connect and read timeout in ms */
    private static final int TIMEOUT = 10000;

    private final Listener listener;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** @return The values of the status page of the stream's server, null when it can't be had or read */
    @Override
    protected String[] doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // SHOUTcast v1 answers other clients with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null)
                    page.append(line);
            }
            finally {
                reader.close();
            }
            Matcher body = BODY.matcher(page);
            if (!body.find())
                return null;
            // the title may hold commas itself
            String[] fields = body.group(1).trim().split(",", FIELD_COUNT);
            return fields.length == FIELD_COUNT ? fields : null;
        }
        catch (IOException e) {
            return null;
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String[] fields) {
        listener.onShoutcastInfo(ShoutcastMetadata.fromFields(fields));
    }
}
