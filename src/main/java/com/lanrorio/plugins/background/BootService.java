/*
 * Foreground service that restores a pending upload when it is created. It shows an ongoing
 * notification on its own low-importance channel, reads the filtered ids and URL that
 * BackgroundJobPlugin.uploadActions last saved to upload_prefs, enqueues UploadWorker under the
 * unique name UploadActionsWorker, and stops itself at once. The channel must exist before
 * startForeground on Android 8+, so onCreate creates it first. After that, WorkManager owns the
 * upload, apart from this service.
 */
package com.lanrorio.plugins.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.lanrorio.plugins.background.job.UploadWorker;

public class BootService extends Service {

    /**
     * Id of the foreground notification; startForeground needs it to be nonzero.
     */
    private static final int NOTIFICATION_ID = 9999;
    private static final String CHANNEL_ID = "boot_service_channel";

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();

        // 1) Create notification for foreground service
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Initializing Upload")
                .setContentText("جارٍ استئناف رفع المنتجات بعد إعادة التشغيل…")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true)
                .build();

        // 2) Start foreground (Android 10+ requires type)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // 3) Re-enqueue the UploadWorker; WorkManager runs it from there, so the service ends
        startUploadWorker();
        // Runs inside onCreate, so the service stops as soon as the work is enqueued; WorkManager
        // keeps the request in its own storage.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is only started.
        return null;
    }

    private void startUploadWorker() {
        // Retrieve the stored filtered IDs from SharedPreferences
        SharedPreferences syncPreferences =
                getSharedPreferences("upload_prefs", MODE_PRIVATE);

        // Falls back to an empty JSON array when uploadActions has never saved ids.
        String filtered = syncPreferences.getString("FILTERED_IDS", "[]");

        Log.e("BootService", "Starting UploadWorker with filteredIds: " + filtered);

        // Keys match those uploadActions uses, so UploadWorker gets the same input shape from
        // either path; the stored URL lookup yields null if none was saved.
        Data inputData = new Data.Builder()
                .putString("filteredActionIds", filtered)
                .putString("url", syncPreferences.getString("URL", null)).build();

        // Required network
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Expedited when quota allows; RUN_AS_NON_EXPEDITED_WORK_REQUEST makes it run as ordinary
        // work rather than fail when quota is out.
        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(UploadWorker.class)
                        .setInputData(inputData)
                        .setConstraints(constraints)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .build();

        // Enqueue unique work (the plugin uses "UploadActionsWorker")
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("UploadActionsWorker", ExistingWorkPolicy.KEEP, workRequest);
    }



    /**
     * Creating a channel whose id already exists leaves it unchanged, so this can run on each
     * start; below Android 8 there are no channels and nothing is done.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            CHANNEL_ID,
                            "Boot Service",
                            NotificationManager.IMPORTANCE_LOW
                    );
            channel.setDescription("Foreground service to resume uploads after reboot");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }
}
