package com.ElnoBex.djmundur.alonalon;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast v1 status page /7.html on the host and port of a live stream's URL. Its body
 * is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 * where the song title may itself hold commas. A page that can't be read or is no status page (too
 * few fields, or a count that is no number) fails.
 */
class ShoutcastInfoTask extends TrackInfoLoader<String> {

    /** Outcome of a lookup for one item, as the sections' ShoutcastInfoCallback classes take it. */
    interface ResultCallback {
        void onResult(ItemResult r);

        void onError(String msg, int code);
    }

    ShoutcastInfoTask(LoadCallback cb) {
        super(cb);
    }

    @Override
    ItemResult load(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A SHOUTcast server answers a client that doesn't name itself a browser with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        String page;
        try (InputStream in = connection.getInputStream()) {
            page = TextStreams.read(in);
        } finally {
            connection.disconnect();
        }
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String[] fields = start >= 0 && end > start ? page.substring(start + 6, end).split(",", 7) : new String[0];
        if (fields.length < 7) {
            throw new IOException("No SHOUTcast status page at " + url);
        }
        ItemResult result = new ItemResult(true);
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.status = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.songTitle = fields[6];
        return result;
    }
}
