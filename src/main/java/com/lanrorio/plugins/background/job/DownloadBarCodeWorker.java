/*
 * Downloads a JSON array from an authorized GET request and stores it in filesDir/barcodes.json.
 * The body is read once as text and parsed with Gson only to count its entries. The same text is
 * then written to the file unchanged, and the count is published as both processed and total
 * before the worker succeeds. A missing url fails the work for good. Any other exception, such as
 * an HTTP error, a body that is not an array, a write error or an interrupted progress update,
 * asks WorkManager to retry.
 */
package com.lanrorio.plugins.background.job;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Worker that downloads the barcode list (a JSON array) from one GET endpoint into
 * filesDir/barcodes.json and reports how many entries it holds as progress.
 */
public class DownloadBarCodeWorker extends Worker {

    private static final String TAG = "DownloadBarCodeWorker";

    private final OkHttpClient client;
    private final Gson gson = new Gson();

    public DownloadBarCodeWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);

        // Connects within 60 s and allows 180 s between reads; the write timeout stays at OkHttp's
        // default.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        String url = getInputData().getString("url");
        String token = getInputData().getString("token");

        if (url == null) {
            Log.e(TAG, "Missing url");
            return Result.failure();
        }

        // A null token still sends the header, as "Bearer " with nothing after it.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + (token != null ? token : ""))
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Barcode download failed code=" + response.code());
            }
            String json = response.body().string();
            // Parsing happens before the write, so a body that is not a JSON array throws here and
            // leaves the previous barcodes.json in place.
            int total = gson.fromJson(json, JsonArray.class).size();

            File out = new File(getApplicationContext().getFilesDir(), "barcodes.json");
            // Passing false truncates the file, so each run replaces the whole list instead of
            // appending to it.
            try (FileWriter fw = new FileWriter(out, false)) {
                fw.write(json);
            }

            // The get() blocks until the progress is stored, so observers see the final count
            // before success. For example, a two-entry list reports processed=2 and total=2.
            setProgressAsync(new Data.Builder()
                    .putInt("processed", total)
                    .putInt("total", total)
                    .build()).get();
            return Result.success();
        } catch (Exception ex) {
            Log.e(TAG, "Worker failed", ex);
            return Result.retry();
        }
    }
}
