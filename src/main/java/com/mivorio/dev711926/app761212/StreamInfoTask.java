/*
 * Runs in the background to fetch and parse a stream host's status page, then reports on the main
 * thread. doInBackground saves the stream uri and, on failure, an error code in fields;
 * onPostExecute reads them to call onError before onResult(null). fetchStatusPage builds the
 * page's URL from the stream's host and port and reads the whole body. statusLine strips any HTML
 * wrapper before the seven comma-separated fields are split and parsed.
 */
package com.mivorio.dev711926.app761212;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's statistics from its host's Shoutcast status page (7.html), whose body
 * is the line currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle. The result goes to the listener on the main thread.
 */
public class StreamInfoTask extends TrackInfoTask<String, PlaylistResponse> {
    /** The page is not a status page: it has fewer than seven fields. */
    public static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The page could not be fetched. */
    public static final int ERROR_FETCH = -2;
    /** A number field of the page is not a number. */
    public static final int ERROR_BAD_NUMBER = -3;

    /**
     * Matches lazily up to </body> or the end of input, and DOTALL lets it span lines. For
     * <html><body>3,1,9</body></html> group 1 is 3,1,9.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;
    /** Some hosts answer the status page only to a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    /**
     * Told the outcome on the main thread: after a failure, onError and then onResult(null).
     */
    public interface ResultListener {
        void onResult(PlaylistResponse response);

        /**
         * streamUri is the stream uri that was asked; errorCode is one of the ERROR_ constants.
         */
        void onError(String streamUri, int errorCode);
    }

    /**
     * Set in the constructor and called only from onPostExecute, on the main thread.
     */
    private final ResultListener listener;
    /**
     * requestUri and errorCode are written in doInBackground and read in onPostExecute. AsyncTask
     * makes those writes visible to the main thread.
     */
    private String requestUri;
    private int errorCode;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistResponse doInBackground(String... uris) {
        // Only the first uri is used; each task checks one stream.
        requestUri = uris[0];
        String page;
        try {
            page = fetchStatusPage(requestUri);
        } catch (IOException e) {
            errorCode = ERROR_FETCH;
            return null;
        }
        // The limit of 7 keeps commas inside the title. For 5,1,10,100,4,128,Artist, Song the
        // seventh field is Artist, Song.
        String[] fields = statusLine(page).split(",", 7);
        if (fields.length < 7) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        try {
            // The title is taken before the numbers are parsed, but a bad number throws away the
            // whole response.
            PlaylistResponse response = new PlaylistResponse(fields[6].trim());
            // The fields are read in the page's order: current, status, peak, max, unique,
            // bitrate.
            response.currentListeners = Integer.parseInt(fields[0].trim());
            response.streamStatus = Integer.parseInt(fields[1].trim());
            response.peakListeners = Integer.parseInt(fields[2].trim());
            response.maxListeners = Integer.parseInt(fields[3].trim());
            response.uniqueListeners = Integer.parseInt(fields[4].trim());
            response.bitrate = Integer.parseInt(fields[5].trim());
            return response;
        } catch (NumberFormatException e) {
            errorCode = ERROR_BAD_NUMBER;
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaylistResponse response) {
        // On failure the listener gets onError first, then onResult(null), so it can record the
        // cause before handling the empty result.
        if (response == null) {
            listener.onError(requestUri, errorCode);
        }
        listener.onResult(response);
    }

    /**
     * The status page sits at the root of the stream's host and port.
     */
    private static String fetchStatusPage(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // The second getResponseCode call returns the value already read, without a new
            // request.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + statusUrl);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Decodes the body as UTF-8, whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Releases the connection whether the read succeeded or threw.
            connection.disconnect();
        }
    }

    /**
     * The text inside body when the page is HTML, else the whole page.
     */
    private static String statusLine(String page) {
        Matcher body = BODY.matcher(page);
        // Trimming removes the line breaks around the body's text before it is split into fields.
        return (body.find() ? body.group(1) : page).trim();
    }
}
