/*
 * Static helpers for array lookup, null-to-empty, tearing down view trees, a version label and
 * plain HTTP GET reads. openUrl returns the body stream, or null on a non-200 status. readAll
 * turns a stream into text, or null for a null stream. fetchAsync chains the two on a new thread.
 */
package com.telbeza.chess;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Utils {
    public static String tag = Utils.class.getSimpleName();

    public interface StringCallback {
        void onResult(String result);
    }

    /**
     * Returns 0 when nothing matches, the same result as a match at the first index.
     */
    public static int indexOf(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) return i;
        }
        return 0;
    }

    public static String nullToEmpty(String string) {
        return string == null ? "" : string;
    }

    /**
     * Clears background drawable callbacks through the whole tree, then empties each group
     * bottom-up; AdapterView is skipped because its removeAllViews throws.
     */
    public static void recycleView(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    recycleView(((ViewGroup) view).getChildAt(i));
                }
                if (!(view instanceof AdapterView)) {
                    ((ViewGroup) view).removeAllViews();
                }
            }
        }
    }

    public static String getVersionLabel(Context context) {
        try {
            // A versionName X gives "vX", or "vXE" when Build.PRODUCT is one of the four listed
            // names; any failure returns null.
            return "v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT) || "sdk_x86".equals(Build.PRODUCT) || "vbox86p".equals(Build.PRODUCT) ? "E" : "");
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }
    }

    public static InputStream openUrl(String urlString) throws IOException {
        InputStream inputStream = null;
        URL url = new URL(urlString);
        URLConnection urlConnection = url.openConnection();
        // A non-HTTP URL, such as a file URL, fails here before any request is made.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP connection");
        }
        try {
            HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setUseCaches(false);
            // A non-200 status returns null rather than throwing.
            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = httpUrlConnection.getInputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Error connecting");
        }
        return inputStream;
    }

    /**
     * The callback runs on the new thread, not the caller's. It gets null when opening or reading
     * throws, and also on a non-200 status through readAll's null branch.
     */
    public static void fetchAsync(final String url, final StringCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream response = openUrl(url);
                    callback.onResult(readAll(response));
                } catch (Exception error) {
                    callback.onResult(null);
                }
            }
        }.start();
    }

    public static String readAll(InputStream inputStream) throws IOException {
        String text;
        if (inputStream != null) {
            StringBuilder total = new StringBuilder();
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                while (true) {
                    String line = r.readLine();
                    if (line == null) {
                        break;
                    }
                    // Every line, the last included, ends with "\n", so "a\r\nb" comes back as
                    // "a\nb\n" and an empty body as "".
                    total.append(line).append("\n");
                }
            } finally {
                // Closes the stream even when reading throws.
                inputStream.close();
            }
            text = total.toString();
        } else {
            Log.e(tag, "Error obtaining data!!!");
            text = null;
        }
        return text;
    }
}
