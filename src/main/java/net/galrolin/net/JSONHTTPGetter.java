/*
 * Fetches a URL's response body as text on its own thread and can report back to a listener.
 * Callers construct it, start the thread, then read getResponse and getResponseCode once run
 * finishes. With a listener, a Handler made at construction posts onJsonDownloaded back to the
 * constructing thread. The request carries an empty body, and only an HTTP 200 reply has its body
 * stored.
 */
package net.galrolin.net;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.galrolin.AppConfig;

/**
 * <p>诸天动漫-数据交互-Json网络交互封装器<p>
 */
public class JSONHTTPGetter extends Thread {
    /**
     * The callback receives the finished getter so it can read the response text and status code.
     */
    public interface Listener {
        void onJsonDownloaded(JSONHTTPGetter sender);
    }

    private Listener mListener = null;
    private Handler mUIHandler = null;

    private URL mUrl;
    private String mData;
    private int mResponseCode;

    /**
     * A malformed url is only logged, which leaves mUrl null, so run skips the request but still
     * notifies the listener.
     */
    public JSONHTTPGetter(String url, Listener listener) {
        try {
            mUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        mListener = listener;
        // new Handler() binds to the calling thread's Looper, so this constructor must run on a
        // thread that has one, and the callback later runs there.
        if (mListener != null)
            mUIHandler = new Handler();
    }

    public JSONHTTPGetter(URL url) {
        mUrl = url;
        // The status stays 204 until run overwrites it, for example when mUrl is null or the
        // connection throws before a status is read.
        mResponseCode = HttpURLConnection.HTTP_NO_CONTENT;
    }

    public JSONHTTPGetter(URL url, Listener listener) {
        mListener = listener;
        mUrl = url;
        if (mListener != null)
            mUIHandler = new Handler();

        mResponseCode = HttpURLConnection.HTTP_NO_CONTENT;
    }

    public String getResponse() {
        return mData;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    public void run() {
        if (mUrl != null) {
            try {
                HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
                conn.setReadTimeout(AppConfig.HTTPS_READTIMEOUT); // milliseconds
                conn.setConnectTimeout(AppConfig.HTTPS_CONNECT_TIMEOUT); // milliseconds
                conn.setDoInput(true);
                // Enabling output makes HttpURLConnection send a POST, and the writer below writes
                // nothing, so the body is empty.
                conn.setDoOutput(true);

                // Send request (empty body)
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8")
                );
                writer.flush();
                writer.close();
                os.close();

                mResponseCode = conn.getResponseCode();

                // Any other status leaves mData untouched, so a fresh getter still returns null.
                if (mResponseCode == HttpURLConnection.HTTP_OK) {
                    mData = "";

                    BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    // Read the stream.
                    String line;
                    // readLine drops line terminators, so a two-line body "{\n}" is stored as
                    // "{}".
                    while ((line = mBufferedReader.readLine()) != null)
                        mData += line;
                    mBufferedReader.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // On any failure the response becomes an empty string rather than null.
                mData = "";
            }
        }

        // The listener is posted whether or not the request succeeded, including when mUrl was
        // null.
        if (mUIHandler != null && mListener != null) {
            final JSONHTTPGetter sender = this;
            // Calls onJsonDownloaded on the handler's thread
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onJsonDownloaded(sender);
                }
            });
        }
    }
}
