/*
 * Builds a URL-encoded form body and posts it over one HttpURLConnection, returning the reply as a
 * UTF-8 string. Parameters accumulate in a shared buffer that execute sends whole. Adding them
 * after execute, or calling execute again, resends everything added so far. The connection is
 * disconnected on every path, and both streams are closed even when writing or reading fails.
 */
package au.com.drarerex.myfunds.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Posts form parameters to a URL and returns the body of the reply.
 */
public class HttpPost {

    /**
     * Used for both the connect and the read timeout, so a stalled server fails the call after 30
     * seconds at each stage.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final String url;
    private final StringBuilder form = new StringBuilder();

    public HttpPost(String url) {
        this.url = url;
    }

    public void addParameter(String name, String value) throws UnsupportedEncodingException {
        // Pairs are joined with '&' only between entries: adding type=FUND and then term "a b"
        // gives "type=FUND&term=a+b", since URLEncoder turns a space into '+'.
        if (form.length() > 0) form.append('&');
        form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    /** Throws an IOException when the server does not answer with HTTP 200. */
    public String execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Must be set before getOutputStream, otherwise the connection will not accept a
            // request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                // Closing the output stream finishes the request body before the response code is
                // read.
                Utils.close(out);
            }
            // The status is checked before getInputStream, because HttpURLConnection throws from
            // getInputStream on error codes, and this way the message carries the code and the
            // URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                // The body is decoded as UTF-8 whatever charset the server declares.
                return Utils.toString(in);
            } finally {
                Utils.close(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
