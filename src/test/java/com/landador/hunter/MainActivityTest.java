/*
 * Robolectric tests of the app's launch. Starting MainActivity is expected to create the Capacitor
 * bridge with a WebView and to register the BackgroundJob plugin as a BackgroundJobPlugin
 * instance. It is also expected to cancel download work tagged with another session id while
 * keeping work tagged with the current AppSession.ID.
 */
package com.landador.hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lanrorio.plugins.background.job.AppSession;
import com.lanrorio.plugins.background.job.BackgroundJobPlugin;
import com.lanrorio.plugins.background.job.DownloadWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void device() throws Exception {
        WebPage.prepareDevice();
    }

    @Test
    public void startBringsUpTheBridgeWithBackgroundJobLoaded() {
        WebPage page = new WebPage();
        assertNotNull(page.controller.get().getBridge().getWebView());
        assertEquals(BackgroundJobPlugin.class,
                page.controller.get().getBridge().getPlugin("BackgroundJob").getInstance().getClass());
    }

    @Test
    public void pluginLoadCancelsDownloadsOfAnotherSessionOnly() throws Exception {
        WorkManager wm = WorkManager.getInstance(WebPage.context());
        // A one-hour initial delay keeps both requests ENQUEUED, so the only state change the test
        // can observe is a cancellation.
        OneTimeWorkRequest old = waiting("session_earlier-process");
        OneTimeWorkRequest own = waiting("session_" + AppSession.ID);
        // Different unique names keep KEEP from discarding the second request in favour of the
        // first.
        wm.enqueueUniqueWork("DownloadProductsJob", androidx.work.ExistingWorkPolicy.KEEP, old);
        wm.enqueueUniqueWork("DownloadBarcodeJob", androidx.work.ExistingWorkPolicy.KEEP, own);

        // Starting the activity again is what triggers the cancellation being tested.
        new WebPage();

        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfoById(old.getId()).get().getState());
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfoById(own.getId()).get().getState());
    }

    private static OneTimeWorkRequest waiting(String sessionTag) {
        return new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInitialDelay(1, TimeUnit.HOURS)
                .addTag(sessionTag)
                .build();
    }
}
