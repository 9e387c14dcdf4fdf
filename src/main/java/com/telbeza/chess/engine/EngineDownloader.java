/*
 * Downloads or copies an engine binary on a background thread, hands it to EngineSettings to
 * install into the given slot, then checks that it starts as a UCI engine, reporting progress and
 * the outcome through EngineDownloadListener. Listener callbacks run on the worker thread, so
 * receivers must move UI work to their own thread. The caller sets the shared cancelled flag to
 * stop a running copy, and a cancelled copy ends with no outcome callback.
 */
package com.telbeza.chess.engine;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class EngineDownloader {

    Context context;
    /**
     * Index into EngineSettings' per-slot key and path arrays: 0 is the search engine and 1 is the
     * analysis engine.
     */
    int slot;
    static final String TAG = EngineDownloader.class.getSimpleName();
    /**
     * The worker thread reads this between buffer reads while other code writes it. It is reset at
     * the start of each download.
     */
    boolean cancelled = false;

    public interface EngineDownloadListener {
        void onProgress(EngineInfo engine, int progress);
        void onListLoaded(ArrayList<EngineInfo> engines);
        void onError();
        void onInstalled(EngineInfo engine);
        void onInstallFailed(EngineInfo engine);
    }

    public EngineDownloader(Context context, int slot) {
        this.context = context;
        this.slot = slot;
    }

    public void downloadAndInstallEngine(final EngineInfo engine, final EngineDownloadListener listener) {
        cancelled = false;
        new Thread() {
            @Override
            public void run() {
                InputStream input = null;
                FileOutputStream output = null;
                File tempFile = null;
                int fileLength = 0;
                HttpURLConnection connection = null;
                boolean error = false;
                try {
                    // Files picked through a content provider are copied from the resolver stream.
                    // They report no length, so fileLength stays 0 and no progress is sent.
                    if (engine.url.startsWith("content://")) {
                        input = context.getContentResolver().openInputStream(Uri.parse(engine.url));
                    } else {
                        listener.onProgress(engine, 0);
                        connection = (HttpURLConnection) new URL(engine.url).openConnection();
                        connection.connect();
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && listener != null) {
                            listener.onInstallFailed(engine);
                            return;
                        }
                        // This is -1 when the server sends no length, which also suppresses the
                        // progress updates below.
                        fileLength = connection.getContentLength();
                        input = connection.getInputStream();
                    }

                    // Every download writes to this same fixed temp path under the app's files
                    // directory.
                    tempFile = new File(context.getFilesDir().getPath() + "/tmp");
                    output = new FileOutputStream(tempFile);
                    byte[] buffer = new byte[256];
                    long total = 0;
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // A cancel cleans up and returns without any listener callback, and the
                        // finally block still runs.
                        if (cancelled) {
                            input.close();
                            output.close();
                            if (connection != null) connection.disconnect();
                            tempFile.delete();
                            return;
                        }
                        total += count;
                        if (listener != null && fileLength > 0) {
                            // Long arithmetic keeps 100 * total from overflowing an int. For
                            // example, 512 of 2048 bytes gives 25.
                            listener.onProgress(engine, (int) (100L * total / fileLength));
                        }
                        output.write(buffer, 0, count);
                    }
                    // Moves the temp file into the slot's directory. Once it has been renamed, the
                    // delete in finally no longer reaches the installed file.
                    EngineSettings.installEngine(context, slot, engine.url, tempFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    error = true;
                } finally {
                    try {
                        if (tempFile != null) {
                            tempFile.delete();
                        }
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException ignored) {}
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                // A binary that cannot be started as a UCI engine is removed again
                if (!error && !EngineSettings.configureEngine(context, slot, engine.url)) {
                    error = true;
                    EngineSettings.resetEngine(context, slot);
                }
                // A copy that completed reaches this point and fires exactly one outcome callback.
                if (!error) {
                    listener.onInstalled(engine);
                } else {
                    listener.onInstallFailed(engine);
                }
            }
        }.start();
    }
}
