/*
 * Runs DownloadWorker directly with TestWorkerBuilder, using the url of a MockWebServer and
 * filterData "{}". The server answers the worker's requests in the order the responses were
 * queued. The tests check the static transform, resuming from the page and count stored in
 * CapacitorStorage, and replacement of product.json by each new sync. They also check the
 * checkpoint left when a page keeps failing, and that an image is skipped when the product id
 * would place it outside the images folder.
 */
package com.lanrorio.plugins.background.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The rules DownloadWorker's paging and image saving rest on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {

    private final MockWebServer server = new MockWebServer();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void transformPutsTheSuffixBeforeTheLastDot() {
        // _t_c is inserted before the last dot. A string with no dot, or an empty one, comes back
        // unchanged, and null gives null.
        assertEquals("http://h.com/a/b_t_c.jpg", DownloadWorker.transform("http://h.com/a/b.jpg"));
        assertEquals("no_extension", DownloadWorker.transform("no_extension"));
        assertEquals("", DownloadWorker.transform(""));
        assertNull(DownloadWorker.transform(null));
    }

    @Test
    public void runResumesAtTheStoredPageWithTheStoredCount() throws Exception {
        SharedPreferences prefs = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        // Stored page 3 and count 40. The first request must ask for page 3 with size 20; its one
        // product raises the count to 41, and the empty page ends the sync with the index back at
        // 1.
        prefs.edit().putInt("pageIndex", 3).putInt("currentDownloaded", 40).commit();
        server.enqueue(new MockResponse().setBody("{\"products\":{\"list\":[{\"id\":\"41\"}]}}"));
        server.enqueue(new MockResponse().setBody("{\"products\":{\"list\":[]}}"));

        assertEquals(ListenableWorker.Result.success(), run());

        JSONObject firstPage = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals(3, firstPage.getInt("pageNo"));
        assertEquals(20, firstPage.getInt("pageSize"));
        assertEquals(41, prefs.getInt("currentDownloaded", 0));
        assertEquals(1, prefs.getInt("pageIndex", 0));
    }

    @Test
    public void newSyncReplacesTheProductsOnFile() throws Exception {
        // Two full syncs of one product each; the file holding a single product shows that the
        // second sync replaced the first instead of appending.
        for (int sync = 0; sync < 2; sync++) {
            server.enqueue(new MockResponse().setBody("{\"products\":{\"list\":[{\"id\":\"1\"}]}}"));
            server.enqueue(new MockResponse().setBody("{\"products\":{\"list\":[]}}"));
            assertEquals(ListenableWorker.Result.success(), run());
        }
        assertEquals(1, new JSONObject(new String(Files.readAllBytes(new File(ctx.getFilesDir(), "product.json").toPath())))
                .getJSONObject("products").getJSONArray("list").length());
    }

    @Test
    public void pageThatKeepsFailingIsRetriedFromItsCheckpoint() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"products\":{\"list\":[{\"id\":\"1\"}]}}"));
        // Page 1 succeeds and every later response is a 500. The run is expected to end with
        // retry, checkpointed at page 2 with the status still downloading.
        for (int i = 0; i < 7; i++) server.enqueue(new MockResponse().setResponseCode(500));

        assertEquals(ListenableWorker.Result.retry(), run());

        SharedPreferences prefs = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt("pageIndex", 0));
        assertEquals("downloading", prefs.getString("downloadStatus", null));
    }

    @Test
    public void imageOfAnIdOutsideTheImagesFolderIsNotWritten() throws Exception {
        // The id contains ../ segments, so the image path it would produce lies outside
        // PriceHunterImages.
        server.enqueue(new MockResponse().setBody("{\"products\":{\"list\":[{\"id\":\"../../escaped\",\"imageUrl\":\""
                + server.url("/img/x.png") + "\"}]}}"));
        server.enqueue(new MockResponse().setBody("{\"products\":{\"list\":[]}}"));

        assertEquals(ListenableWorker.Result.success(), run());

        // Two requests means only the two product pages were fetched and the image url was never
        // requested.
        assertEquals(2, server.getRequestCount());
        String[] images = new File(ctx.getFilesDir(), "PriceHunterImages").list();
        assertEquals(0, images.length);
        assertFalse(new String(Files.readAllBytes(new File(ctx.getFilesDir(), "product.json").toPath()))
                .contains("localPathImage"));
    }

    /**
     * doWork runs synchronously on the calling thread; the single-thread executor is only what the
     * builder requires.
     */
    private ListenableWorker.Result run() {
        return TestWorkerBuilder.from(ctx, DownloadWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder()
                        .putString("url", server.url("/products").toString())
                        .putString("filterData", "{}")
                        .build())
                .build()
                .doWork();
    }
}
