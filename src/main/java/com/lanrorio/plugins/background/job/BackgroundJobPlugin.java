/*
 * Capacitor plugin that runs product, barcode and upload jobs through WorkManager as unique work
 * with the KEEP policy. Both download methods enqueue a worker tagged with the current AppSession
 * id and find which request actually holds the unique name. They observe that request on the UI
 * thread, forward its progress to JavaScript listeners and resolve the call when the work
 * finishes. load cancels download work still tagged with another process's session id.
 * uploadActions also saves its input to upload_prefs, where BootService reads it back to enqueue
 * the same upload again.
 */
package com.lanrorio.plugins.background.job;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

@CapacitorPlugin(
        name = "BackgroundJob",
        permissions = { @Permission(alias = "notify", strings = { "android.permission.POST_NOTIFICATIONS" }) }
)
public class BackgroundJobPlugin extends Plugin {

    // Overwritten by each download call and holds only the id of the work the latest call follows.
    private UUID workId;

    // Blocks on future.get(). Only RUNNING or ENQUEUED entries are checked, and the first session_
    // tag that differs from this process's AppSession.ID cancels the whole unique work and ends
    // the scan. Example: a job enqueued before the app was killed carries the old random id, so it
    // is cancelled after restart; a job from this process matches and is kept.
    private void cancelOldSessionWork(String uniqueWorkName) {
        WorkManager wm = WorkManager.getInstance(getContext());

        ListenableFuture<List<WorkInfo>> future = wm.getWorkInfosForUniqueWork(uniqueWorkName);

        try {
            List<WorkInfo> workInfos = future.get();

            if (workInfos == null) return;

            for (WorkInfo info : workInfos) {
                if (info.getState() == WorkInfo.State.RUNNING || info.getState() == WorkInfo.State.ENQUEUED) {
                    for (String tag : info.getTags()) {
                        if (tag.startsWith("session_")) {
                            String storedSessionId = tag.replace("session_", "");

                            if (!AppSession.ID.equals(storedSessionId)) {
                                wm.cancelUniqueWork(uniqueWorkName);
                                return;
                            }
                        }
                    }
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    // The id of the unique work's unfinished entry, which under KEEP is the one that runs; the
    // given id when none is found. Blocks the calling thread on future.get().
    private UUID unfinishedWorkId(String uniqueWorkName, UUID requestId) {
        try {
            // isFinished is true for SUCCEEDED, FAILED and CANCELLED, so the first ENQUEUED,
            // RUNNING or BLOCKED entry is picked.
            for (WorkInfo info : WorkManager.getInstance(getContext()).getWorkInfosForUniqueWork(uniqueWorkName).get()) {
                if (!info.getState().isFinished()) return info.getId();
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return requestId;
    }

    @Override
    public void load() {
        // Runs when the plugin loads, ahead of any download call in this process, so work from an
        // earlier process does not hold a name under KEEP.
        cancelOldSessionWork("DownloadProductsJob");
        cancelOldSessionWork("DownloadBarcodeJob");
    }

    @PluginMethod
    public void downloadProducts(PluginCall call) {
        String url = call.getString("url");
        String token = call.getString("token");
        String filterData = call.getString("filter");
        String productType = call.getString("productType");

        // token and productType are optional; a missing token becomes an empty string, and
        // productType is passed as it is.
        if (url == null || filterData == null) {
            call.reject("url & filter are required");
            return;
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Build WorkRequest
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInputData(new Data.Builder()
                        .putString("productType", productType)
                        .putString("url", url)
                        .putString("token", token != null ? token : "")
                        .putString("filterData", filterData)
                        .build())
                .setConstraints(constraints)
                .addTag("download_products")
                .addTag("session_" + AppSession.ID)
                .build();
        // Provisional id, replaced below if the unique name already has unfinished work. The
        // session_ tag added above is what cancelOldSessionWork checks in a later process.
        workId = request.getId();

        // Enqueue
        WorkManager wm = WorkManager.getInstance(getContext());
        wm.enqueueUniqueWork("DownloadProductsJob", ExistingWorkPolicy.KEEP, request);
        // Under KEEP, an unfinished DownloadProductsJob causes this request to be ignored, so this
        // call follows the kept work instead.
        workId = unfinishedWorkId("DownloadProductsJob", workId);

        // Observe progress until finished
        LiveData<WorkInfo> liveData = wm.getWorkInfoByIdLiveData(workId);
        // One-element array so the anonymous observer can reach itself through a captured final
        // variable and remove itself once the work ends.
        final androidx.lifecycle.Observer<WorkInfo>[] observerRef = new androidx.lifecycle.Observer[1];

        observerRef[0] = new androidx.lifecycle.Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                if (workInfo == null) return;

                // Example: a worker that published processed 40 and total 100 yields a
                // downloadProgress event with state RUNNING, processed 40 and total 100.
                Data progress = workInfo.getProgress();
                JSObject data = new JSObject();
                data.put("state", workInfo.getState().name());
                // Counts are 0 until the worker publishes its first progress.
                data.put("processed", progress.getInt("processed", 0));
                data.put("total", progress.getInt("total", 0));
                notifyListeners("downloadProgress", data);

                // SUCCEEDED gives success true, and FAILED or CANCELLED give false. Either way the
                // observer is detached and the call resolves with no data, so the outcome reaches
                // JavaScript only through downloadFinished.
                if (workInfo.getState().isFinished()) {
                    JSObject finish = new JSObject();
                    finish.put("success", workInfo.getState() == WorkInfo.State.SUCCEEDED);
                    notifyListeners("downloadFinished", finish);

                    liveData.removeObserver(observerRef[0]);
                    call.resolve();
                }
            }
        };

        // LiveData.observe must be called on the main thread; tying it to the activity's lifecycle
        // ends updates when the activity is destroyed.
        getActivity().runOnUiThread(() -> {
            liveData.observe(getActivity(), observerRef[0]);
        });
    }

    @PluginMethod
    public void uploadActions(PluginCall call) {
        // Falls back to an empty JSON array when filteredActionIds is absent.
        String filteredIdsJson = call.getData().getString("filteredActionIds", "[]");

        SharedPreferences syncPreferences = getContext()
                .getSharedPreferences("upload_prefs", Context.MODE_PRIVATE);

        String url = call.getData().getString("url");
        // Saved before enqueuing so BootService can rebuild the same input after a reboot; apply
        // writes to disk asynchronously.
        syncPreferences.edit().putString("FILTERED_IDS", filteredIdsJson).putString("URL", url).apply();

        Data inputData = new Data.Builder()
                .putString("filteredActionIds", filteredIdsJson)
                .putString("url", url)
                .build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(UploadWorker.class)
                        .setInputData(inputData)
                        .setConstraints(constraints)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .build();

        // Under KEEP, if an UploadActionsWorker entry is unfinished, this request is dropped and
        // that entry runs with its old input, while the preferences above already hold the new
        // ids.
        WorkManager.getInstance(getContext())
                .enqueueUniqueWork("UploadActionsWorker", ExistingWorkPolicy.KEEP, workRequest);

        // Resolves right after enqueuing; the upload's progress and result are not reported to
        // this call.
        call.resolve();
    }


    @PluginMethod
    public void downloadBarCode(PluginCall call) {
        String url = call.getString("url");
        String token = call.getString("token");

        // Only url is required; token becomes an empty string when missing.
        if (url == null) {
            call.reject("url is required");
            return;
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Build WorkRequest
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadBarCodeWorker.class)
                .setInputData(new Data.Builder()
                        .putString("url", url)
                        .putString("token", token != null ? token : "")
                        .build())
                .setConstraints(constraints)
                .addTag("download_barcode")
                .addTag("session_" + AppSession.ID)
                .build();
        workId = request.getId();

        // Enqueue
        WorkManager wm = WorkManager.getInstance(getContext());
        wm.enqueueUniqueWork("DownloadBarcodeJob", ExistingWorkPolicy.KEEP, request);
        // Same KEEP handling as downloadProducts: follow the unfinished DownloadBarcodeJob entry
        // if one exists.
        workId = unfinishedWorkId("DownloadBarcodeJob", workId);

        // Observe progress until finished
        LiveData<WorkInfo> liveData = wm.getWorkInfoByIdLiveData(workId);
        final androidx.lifecycle.Observer<WorkInfo>[] observerRef = new androidx.lifecycle.Observer[1];

        observerRef[0] = new androidx.lifecycle.Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                if (workInfo == null) return;

                // Progress events use the same downloadProgress name as downloadProducts, with the
                // same zero defaults before the first report.
                Data progress = workInfo.getProgress();
                JSObject data = new JSObject();
                data.put("state", workInfo.getState().name());
                data.put("processed", progress.getInt("processed", 0));
                data.put("total", progress.getInt("total", 0));
                notifyListeners("downloadProgress", data);

                // On finish, whether the work succeeded, failed or was cancelled, the observer is
                // detached and the call resolves with no data.
                if (workInfo.getState().isFinished()) {
                    JSObject finish = new JSObject();
                    finish.put("success", workInfo.getState() == WorkInfo.State.SUCCEEDED);
                    liveData.removeObserver(observerRef[0]);
                    call.resolve();
                }
            }
        };

        getActivity().runOnUiThread(() -> {
            liveData.observe(getActivity(), observerRef[0]);
        });
    }
}
