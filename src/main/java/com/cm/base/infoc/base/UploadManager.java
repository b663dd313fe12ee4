/*
 * Queues report rows for known tables into a file in the app's files directory and posts that file
 * to one server URL. init stores the application context and URL, rebuilds the singleton and
 * schedules the job. report hands "table:data" to a ConsumerQueue whose callback appends it to the
 * file, and upload streams the file and deletes it on a 2xx reply. The static context, URL and
 * instance are shared by all callers.
 */
package com.cm.base.infoc.base;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The library's start: init keeps the context and the report server's address, report queues rows
 * of the tables in kfmt.dat into the cache, and MyJobService uploads the cache.
 */
public final class UploadManager {
    static final int JOB_ID = 1;
    // Appending to and uploading the cache never interleave, whichever manager does them.
    private static final Object CACHE_LOCK = new Object();
    static Context context;
    static String serverUrl;
    static UploadManager instance;

    File cache;
    private FormatLoader loader;
    private ConsumerQueue<String> queue;

    /**
     * Without a context, or when the formats failed to load, cache stays null and report drops
     * every row.
     */
    private UploadManager() {
        if (context == null) {
            return;
        }
        loader = new FormatLoader(context);
        if (loader.formats == null) {
            return;
        }
        cache = new File(context.getFilesDir(), "infoc.cache");
        ConsumerQueue.Builder<String> builder = new ConsumerQueue.Builder<>();
        builder.callback = this::append;
        queue = builder.build();
    }

    public static void init(Context context, String serverUrl) {
        UploadManager.context = context.getApplicationContext();
        UploadManager.serverUrl = serverUrl;
        synchronized (UploadManager.class) {
            instance = new UploadManager();
        }
        // Scheduling under the fixed JOB_ID replaces a pending job with that id, so a repeated
        // init leaves only one.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(UploadManager.context, MyJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        ((JobScheduler) UploadManager.context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    public static synchronized UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    public void report(String table, String data) {
        // cache is null whenever loader or its formats are missing, so testing it first guards the
        // lookup. E.g. report("launcher_click", "item=a") queues "launcher_click:item=a".
        if (cache == null || !loader.formats.containsKey(table)) {
            Logger.warn("未知的表 " + table + "，丢弃数据");
            return;
        }
        queue.offer(table + ":" + data);
    }

    private void append(String line) {
        synchronized (CACHE_LOCK) {
            try (FileWriter writer = new FileWriter(cache, true)) {
                writer.write(line + "\n");
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }

    public void upload(UploadCallback callback) {
        // The lock spans the whole post, so no row can be appended after the file is streamed and
        // then be lost to the delete.
        synchronized (CACHE_LOCK) {
            try {
                if (cache.length() > 0) {
                    HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(cache)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                    int code = conn.getResponseCode();
                    conn.disconnect();
                    // Any 2xx counts as delivered, e.g. 204 / 100 = 2. Other codes keep the file
                    // for the next run.
                    if (code / 100 == 2) {
                        cache.delete();
                    } else {
                        Logger.warn("上报失败 " + code);
                    }
                }
            } catch (IOException e) {
                Logger.error(e);
            }
        }
        // Reached after the lock is released, also when an IOException was logged.
        callback.onFinish();
    }

    public void clear() {
        // context and serverUrl stay set, so the next getInstance builds a manager that reloads
        // the formats.
        synchronized (UploadManager.class) {
            instance = null;
        }
    }
}
