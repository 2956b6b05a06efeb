/*
 * Downloads a paged product list from a JSON POST endpoint as a WorkManager job, saves each
 * product's image under the app's files directory, and keeps the growing list in
 * <productType>.json. doWork drives everything: it asks for one page at a time, retries empty
 * replies, hands each product to processProductImage, rewrites the whole JSON file, and then
 * checkpoints the next page index in SharedPreferences. On a later run that checkpoint lets the
 * job resume: loadProductsFromFile reloads the saved list and counting continues. A foreground
 * notification and setProgressAsync report the count as it grows, and saveOfflineFlags records a
 * status string that others can read from the same preferences group.
 */
package com.lanrorio.plugins.background.job;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DownloadWorker extends Worker {

    private static final String TAG = "DownloadWorker";
    private static final String CHANNEL_ID = "job_progress_channel";
    /**
     * Preferences file that holds the checkpoint keys (pageIndex, currentDownloaded, totalItems)
     * and the status keys written by saveOfflineFlags.
     */
    private static final String PREF_GROUP = "CapacitorStorage";
    /**
     * Used for the ongoing foreground notification; the completion notice uses NOTIFICATION_ID + 1
     * so that it does not overwrite the progress one.
     */
    private static final int NOTIFICATION_ID = 456;

    /**
     * Shared by the API page calls and by every image download, so all of them get the same
     * 60/180/60 second timeouts.
     */
    private final OkHttpClient client;
    private final Gson gson;

    public DownloadWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);

        this.gson = new GsonBuilder().disableHtmlEscaping().create();

        this.client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        return createForegroundInfo(0, 0, true);
    }

    /**
     * Returns the "list" array inside {"products":{"list":[...]}}; a missing file, an unparsable
     * file or a missing key all give an empty array, so a resumed run then continues from an empty
     * list.
     */
    private JsonArray loadProductsFromFile(String productType) {
        File file = new File(getApplicationContext().getFilesDir(), productType + ".json");

        if (!file.exists()) {
            // File doesn't exist yet, return empty list
            return new JsonArray();
        }

        try (FileReader fr = new FileReader(file)) {
            // An empty file parses to null, which the null check below handles.
            JsonObject wrapper = gson.fromJson(fr, JsonObject.class);

            if (wrapper != null && wrapper.has("products")) {
                JsonObject prodObj = wrapper.getAsJsonObject("products");
                if (prodObj != null && prodObj.has("list")) {
                    // If "list" is not an array this throws, and the catch turns it into an empty
                    // array.
                    return prodObj.getAsJsonArray("list");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading products from file", e);
        }
        return new JsonArray();
    }

    @NonNull
    @Override
    public Result doWork() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_GROUP, Context.MODE_PRIVATE);

        // Get inputs
        String url = getInputData().getString("url");
        // A null token is later replaced by "", which sends the header "Bearer " with nothing
        // after it.
        String token = getInputData().getString("token");
        String filterData = getInputData().getString("filterData");
        if (filterData == null) filterData = getInputData().getString("filter");

        // Selects the output file name (<productType>.json)
        String productType = getInputData().getString("productType");
        if (productType == null || productType.trim().isEmpty()) {
            productType = "product"; // Default fallback
        }

        // Returns failure rather than retry, because rerunning with the same input data cannot
        // supply the missing values.
        if (url == null || filterData == null) {
            Log.e(TAG, "Missing url/filterData");
            return Result.failure();
        }

        // Show notification immediately
        setForegroundAsync(createForegroundInfo(0, 0, true));

        try {
            // Filter text that is not a JSON object throws, and the literal null yields null and
            // fails on the next line; both reach the outer catch, which returns retry.
            JsonObject filterObj = gson.fromJson(filterData, JsonObject.class);
            // Overrides any pageSize already in the caller's filter.
            filterObj.addProperty("pageSize", 20);

            // Defaults to 1 when no checkpoint exists; it is reset to 1 after a completed run, so
            // only an interrupted run resumes mid-way.
            int currentPage = prefs.getInt("pageIndex", 1);
            // Upper bound on the number of downloaded items
            int totalItems = 21000;

            // On a fresh start at page 1 the count restarts at 0 and the list on file is replaced.
            int processedCount = (currentPage == 1) ? 0 : prefs.getInt("currentDownloaded", 0);
            // Becomes false only when the item cap is reached; the usual end is the empty-page
            // break below.
            boolean hasMore = true;

            // Load existing data for THIS specific type when resuming
            JsonArray allProductsList = (currentPage == 1) ? new JsonArray() : loadProductsFromFile(productType);

            File imagesDir = new File(getApplicationContext().getFilesDir(), "PriceHunterImages");
            // The result of mkdirs is not checked; if the folder is missing, each image write
            // fails inside processProductImage's catch, and the list still syncs.
            if (!imagesDir.exists()) imagesDir.mkdirs();

            // Set Flag: "I am starting"
            saveOfflineFlags("downloading", productType);

            // With 20 items per page and a cap of 21000, full pages stop the loop after page 1050,
            // when processedCount reaches exactly 21000.
            while (hasMore) {
                // The same filterObj is reused, so only pageNo changes between requests.
                filterObj.addProperty("pageNo", currentPage);
                String currentFilterJson = gson.toJson(filterObj);

                Log.d(TAG, "Fetching Page: " + currentPage);

                // Retry Logic
                String apiJson = null;
                int maxNumberOfRetry = 7;
                int retryCount = 0;

                while (retryCount < maxNumberOfRetry) {
                    if (token == null) {
                        token = "";
                    }
                    // Only null or empty bodies are retried here, up to 7 tries one second apart.
                    // An IOException leaves this loop and reaches the outer catch, which asks
                    // WorkManager to retry, as giving up on the page below does.
                    apiJson = executeApiCall(url, token, currentFilterJson);

                    if (apiJson != null && !apiJson.isEmpty()) break;

                    retryCount++;
                    Log.e(TAG, "API Response empty, retry " + retryCount + " for page " + currentPage);
                    // An interrupt ends the retries at once; apiJson is still empty, so the check
                    // below returns retry.
                    try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                }

                if (apiJson == null || apiJson.isEmpty()) {
                    Log.e(TAG, "API failed after retries for page " + currentPage);
                    // The checkpoint still names this page, so the retried run resumes here.
                    return Result.retry();
                }

                JsonObject root = gson.fromJson(apiJson, JsonObject.class);
                // safeObj also copes with a null root (a body of just "null"), because obj.get
                // then throws inside its try.
                JsonObject productsObj = safeObj(root, "products");
                JsonArray list = (productsObj != null) ? safeArray(productsObj, "list") : null;

                // An empty or missing list means there is no more data
                if (list == null || list.size() == 0) {
                    // Leaves the loop without a checkpoint; the code after the loop resets
                    // pageIndex to 1.
                    break;
                }

                for (int i = 0; i < list.size(); i++) {
                    processedCount++;
                    // A list element that is not an object throws here; the outer catch returns
                    // retry, and that page's items are not written to the file.
                    JsonObject prod = list.get(i).getAsJsonObject();

                    // Process Image
                    processProductImage(prod, imagesDir);

                    allProductsList.add(prod);

                    // Update Notification, and the same counts as progress for the plugin
                    setForegroundAsync(createForegroundInfo(processedCount, Math.max(totalItems, processedCount), false));
                    setProgressAsync(new Data.Builder()
                            .putInt("processed", processedCount)
                            .putInt("total", Math.max(totalItems, processedCount))
                            .build());
                }

                // Incremental Save to File
                saveBatchToJson(allProductsList, productType);

                // When the cap is reached no checkpoint is written, since pageIndex is reset right
                // after the loop.
                if (processedCount >= totalItems) {
                    hasMore = false;
                } else {
                    currentPage++;
                    // Checkpoint: "I finished this page"
                    prefs.edit()
                            .putInt("currentDownloaded", processedCount)
                            .putInt("pageIndex", currentPage)
                            .putInt("totalItems", totalItems)
                            .apply();
                }
            }

            // FINISH TASK
            prefs.edit().putInt("pageIndex", 1).apply(); // Reset page for next sync
            // currentDownloaded is left in preferences, but the next run starts at page 1 and so
            // ignores it.
            saveOfflineFlags("finished", productType); // Flag: "All Done"
            showDoneNotification(processedCount);

            return Result.success();

        } catch (Exception ex) {
            Log.e(TAG, "Worker failed", ex);
            // Any exception here, including the UncheckedIOException from saveBatchToJson, asks
            // WorkManager to run the job again from the last checkpoint.
            return Result.retry();
        }
    }

    // --- Helper Methods ---

    public static String transform(String input) {
        // Check for null or empty string to avoid NullPointerException or issues
        if (input == null || input.isEmpty()) {
            // Null and empty input are returned unchanged.
            return input;
        }

        int lastDotIndex = input.lastIndexOf('.');

        // If no dot is found (e.g., "image_no_extension"), return input unchanged
        if (lastDotIndex == -1) {
            return input;
        }

        String body = input.substring(0, lastDotIndex);
        String extension = input.substring(lastDotIndex);

        return body + "_t_c" + extension;
    }

    /**
     * Changes prod in place, so a localPathImage added here is already part of the list that
     * doWork saves.
     */
    private void processProductImage(JsonObject prod, File imagesDir) {
        String id = safeString(prod, "id");
        String imageUrl = safeString(prod, "imageUrl");

        if (imageUrl == null || imageUrl.isEmpty() || id == null || id.isEmpty()) return;

        try {
            String ext = guessImageExtensionFromUrl(imageUrl);
            // For id 42 and a .png URL this gives 42_<current millis>.png, so each run writes a
            // new file name.
            String fileName = String.format(Locale.US, "%s_%d%s", id, System.currentTimeMillis(), ext);
            File out = new File(imagesDir, fileName);
            // An id that contains path parts such as ../ can resolve outside imagesDir; such a
            // product is rejected, logged by the catch below, and gets no localPathImage.
            if (!isInsideDir(imagesDir, out)) {
                throw new IOException("Image file name outside images folder for id=" + id);
            }

            // IMPORTANT: Download the image bytes
            downloadImageToFile(transform(imageUrl), out);

            // Update JSON field
            // This String looks like a URL (http://localhost/...) to Capacitor
            String fakeCapacitorUrl = "http://localhost/_capacitor_file_" + out.getAbsolutePath();
            // Set only after a successful download; products whose image failed keep no
            // localPathImage.
            prod.addProperty("localPathImage", fakeCapacitorUrl);

        } catch (Exception imgErr) {
            // Log but don't crash; image download failure shouldn't stop list sync
            Log.w(TAG, "Image download failed id=" + id + " err=" + imgErr.getMessage());
        }
    }

    /**
     * The trailing separator stops a sibling folder whose name only starts the same way from
     * passing the prefix test.
     */
    private boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns the body only for a 2xx reply; any other status, or a missing body, gives null,
     * which doWork's retry loop treats as empty. Network errors propagate as IOException.
     */
    private String executeApiCall(String url, String token, String filterData) throws IOException {
        RequestBody body = RequestBody.create(filterData, MediaType.get("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Content-Type", "application/json")
                .addHeader("Allowencrypt", "YOUR_ALLOW_ENCRYPT_KEY")
                .addHeader("PriceHunterLang", "ar")
                .post(body).build();

        try (Response response = client.newCall(request).execute()) {
            if (response.body() != null) {
                // The body is read before the status check, so the body is consumed in either case
                // before try-with-resources closes the response.
                String respStr = response.body().string();
                if (response.isSuccessful()) {
                    return respStr;
                }
            }
        }
        return null;
    }

    /**
     * Buffers the whole image in memory, then overwrites outFile; any failure throws to
     * processProductImage's catch.
     */
    private void downloadImageToFile(String imageUrl, File outFile) throws IOException {
        Request request = new Request.Builder()
                .url(imageUrl)
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Image download failed code=" + response.code());
            }

            byte[] bytes = response.body().bytes(); // load
            try (FileOutputStream fos = new FileOutputStream(outFile, false)) {
                fos.write(bytes);
                fos.flush();
            }
        }
    }

    /**
     * Uses the same <productType>.json path that loadProductsFromFile reads, so a resumed run
     * picks up what this wrote.
     */
    private void saveBatchToJson(JsonArray allItems, String productType) {
        // 1. Target file: filesDir/<productType>.json
        File outJson = new File(getApplicationContext().getFilesDir(), productType + ".json");

        // 2. Build the standard structure: { "products": { "list": [ ...all items... ] } }
        JsonObject wrapper = new JsonObject();
        JsonObject productsObj = new JsonObject();
        // Adds the caller's array itself, not a copy, into the wrapper.
        productsObj.add("list", allItems);
        wrapper.add("products", productsObj);

        // 3. Write to the same file (Overwrite with updated full list)
        try (FileWriter fw = new FileWriter(outJson, false)) {
            fw.write(gson.toJson(wrapper));
            fw.flush();
        } catch (IOException e) {
            Log.e(TAG, "Error saving batch JSON", e);
            // Reaches doWork's catch before the page is checkpointed, so the page is fetched again.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * doWork writes "downloading" before the first page and "finished" after the last; a run that
     * fails or retries leaves "downloading" in place.
     */
    private void saveOfflineFlags(String flag, String productType) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_GROUP, Context.MODE_PRIVATE);
        prefs.edit()
                .putString("downloadStatus", flag)
                .putString("lastOfflineType", productType) // Track which type is synced
                .apply();
    }

    /**
     * Creates the channel again before posting; registering a channel ID that already exists does
     * not add a second channel.
     */
    private void showDoneNotification(int totalCount) {
        Context ctx = getApplicationContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Background Jobs", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        Notification notif = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle("\u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a")
                .setContentText("\u062a\u0645 \u062d\u0641\u0638 " + totalCount + " \u0645\u0646\u062a\u062c \u0628\u0646\u062c\u0627\u062d")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(false)
                .build();
        nm.notify(NOTIFICATION_ID + 1, notif);
    }

    /**
     * Builds both the first notification, with zero counts and indeterminate, and the per-item
     * ones; with indeterminate set, setProgress ignores the numbers.
     */
    private ForegroundInfo createForegroundInfo(int current, int total, boolean indeterminate) {
        Context ctx = getApplicationContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Background Jobs", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        // The text depends on indeterminate: a fixed message when true, otherwise a message built
        // around current and total.
        String content = indeterminate ? "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0636\u064a\u0631..." : "\u062a\u0645\u062a \u0645\u0639\u0627\u0644\u062c\u0629 " + current + " \u0645\u0646 " + total;
        Notification notif = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle("\u0645\u0632\u0627\u0645\u0646\u0629 \u0627\u0644\u0645\u0646\u062a\u062c\u0627\u062a")
                .setContentText(content)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(total, current, indeterminate)
                .build();

        // From API 34 on, the foreground notification is tagged with the data-sync service type;
        // older versions use the constructor without a type.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new ForegroundInfo(NOTIFICATION_ID, notif, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        return new ForegroundInfo(NOTIFICATION_ID, notif);
    }

    // Safe JSON helpers...
    private JsonObject safeObj(JsonObject obj, String key) {
        // Returns null for a missing key, a value of another type, or a null obj.
        try { JsonElement el = obj.get(key); return (el != null && el.isJsonObject()) ? el.getAsJsonObject() : null; } catch (Exception e) { return null; }
    }
    private JsonArray safeArray(JsonObject obj, String key) {
        try { JsonElement el = obj.get(key); return (el != null && el.isJsonArray()) ? el.getAsJsonArray() : null; } catch (Exception e) { return null; }
    }
    private String safeString(JsonObject obj, String key) {
        // Numbers come back as text (id 42 gives "42"); objects and arrays throw in getAsString
        // and give null.
        try { JsonElement el = obj.get(key); return (el != null && !el.isJsonNull()) ? el.getAsString() : null; } catch (Exception e) { return null; }
    }

    /**
     * Returns 0 for a missing key or a value that cannot be read as an int.
     */
    private int safeInt(JsonObject obj, String key) {
        try {
            return obj.get(key).getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Checks run in a fixed order on the whole URL, so "a.webp?f=.png" yields ".png"; a URL that
     * matches none of them gets ".jpg".
     */
    private String guessImageExtensionFromUrl(String url) {
        try {
            String lower = url.toLowerCase(Locale.US);
            if (lower.contains(".png")) return ".png";
            if (lower.contains(".webp")) return ".webp";
            if (lower.contains(".jpeg")) return ".jpeg";
            if (lower.contains(".jpg")) return ".jpg";
            return ".jpg";
        } catch (Exception e) {
            return ".jpg";
        }
    }
}
