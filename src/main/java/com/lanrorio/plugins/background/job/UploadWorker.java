/*
 * Posts the JSON array string from the filteredActionIds input to the url input. A null or empty
 * array finishes at once with no request. A successful response overwrites FILTERED_IDS in
 * upload_prefs with "[]", so nothing is left to resend. An HTTP error or I/O failure returns retry
 * and leaves the stored ids as they were. getForegroundInfo supplies the ongoing upload
 * notification that WorkManager shows whenever it runs this work in a foreground service.
 */
package com.lanrorio.plugins.background.job;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Expedited worker that POSTs the filtered action ids (a JSON array) to the upload url. Once the
 * server stores them, the ids kept in upload_prefs for a reboot are cleared.
 */
public class UploadWorker extends Worker {

    private static final String TAG = "UploadWorker";
    private static final String CHANNEL_ID = "job_progress_channel";
    private static final int NOTIFICATION_ID = 789;

    private final OkHttpClient client;

    public UploadWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);

        // Only connect and write timeouts are set, because the request carries the data and the
        // response body is never read.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * This may be called more than once; creating a channel whose id already exists does not
     * duplicate it or change its importance.
     */
    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        // Expedited work runs as a foreground service below Android 12 and needs this notification.
        Context ctx = getApplicationContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older releases the builder ignores the
        // channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Background Jobs", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        Notification notif = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle("Uploading actions")
                .setContentText("Sending the saved actions to the server")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true)
                .build();

        // From Android 14 a foreground service must declare a type, and dataSync matches a network
        // upload. Older releases use the constructor without a type.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new ForegroundInfo(NOTIFICATION_ID, notif, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        return new ForegroundInfo(NOTIFICATION_ID, notif);
    }

    @NonNull
    @Override
    public Result doWork() {
        String ids = getInputData().getString("filteredActionIds");
        String url = getInputData().getString("url");

        // The empty check runs before the url check, so "[]" succeeds even with no url. That is
        // right because there is nothing to send and nothing to clear.
        if (ids == null || new Gson().fromJson(ids, JsonArray.class).size() == 0) {
            return Result.success();
        }
        if (url == null) {
            Log.e(TAG, "Missing url");
            return Result.failure();
        }

        // The ids string is sent as given, with no re-encoding, as a UTF-8 JSON body.
        RequestBody body = RequestBody.create(ids, MediaType.get("application/json; charset=utf-8"));
        Request request = new Request.Builder().url(url).post(body).build();

        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status is turned into an IOException so it takes the same retry path as a
            // network failure.
            if (!response.isSuccessful()) {
                throw new IOException("Upload failed code=" + response.code());
            }
            // Stored on the server, so a reboot has nothing left to resend.
            getApplicationContext().getSharedPreferences("upload_prefs", Context.MODE_PRIVATE)
                    .edit().putString("FILTERED_IDS", "[]").apply();
            Log.d(TAG, "Uploaded actions: " + ids);
            return Result.success();
        } catch (IOException ex) {
            Log.e(TAG, "Upload failed", ex);
            return Result.retry();
        }
    }
}
