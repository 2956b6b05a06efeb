/*
 * Each test prepares a fresh device and page, drives one plugin method through WebPage.call, and
 * answers its HTTP traffic from a MockWebServer. The assertions then check the result message sent
 * to the page, the files and preferences left behind and the requests the server received.
 * Download results are polled with generous timeouts because the work runs on WorkManager threads
 * while the main looper is driven by the polling.
 */
package com.lanrorio.plugins.background.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.landador.hunter.WebPage;
import com.lanrorio.plugins.background.BootService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Each job as the web page starts it: the call posted through Capacitor's androidBridge. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobPluginTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void device() throws Exception {
        WebPage.prepareDevice();
        // Routes by path, and for /products by the page number in the request body. Page 1 returns
        // two products, the first with an image, page 2 returns one and any later page returns an
        // empty list. A full sync therefore totals three products over three requests, each
        // delayed by 100 ms.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/products")) {
                    String body = request.getBody().readUtf8();
                    String list = body.contains("\"pageNo\":1")
                            ? "[{\"id\":\"1\",\"imageUrl\":\"" + server.url("/img/1.png") + "\"},{\"id\":\"2\"}]"
                            : body.contains("\"pageNo\":2") ? "[{\"id\":\"3\"}]" : "[]";
                    return new MockResponse().setBody("{\"products\":{\"list\":" + list + "}}")
                            .setHeadersDelay(100, TimeUnit.MILLISECONDS);
                }
                // Only the _t_c name of the image is served, so the plain /img/1.png would get a
                // 404. The download must fetch the transformed url, as DownloadWorkerTest checks
                // for transform.
                if (path.equals("/img/1_t_c.png")) return new MockResponse().setBody(new Buffer().write(new byte[] {1, 2, 3}));
                if (path.equals("/barcodes")) return new MockResponse().setBody("[{\"code\":\"100\"},{\"code\":\"200\"}]");
                // An empty 200 response is all the upload worker needs to count the ids as stored.
                if (path.equals("/actions")) return new MockResponse();
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void downloadProductsPagesProductsAndImagesIntoFiles() throws Exception {
        WebPage page = new WebPage();
        String progress = page.listen("downloadProgress");
        String finished = page.listen("downloadFinished");
        // filter is passed as a JSON string, not as a nested object.
        String call = page.call("downloadProducts", new JSONObject()
                .put("url", server.url("/products").toString())
                .put("token", "tok")
                .put("filter", "{\"category\":\"food\"}")
                .put("productType", "products"));

        JSONObject result = page.result(call, 30000);
        assertNotNull(result);
        assertTrue(result.getBoolean("success"));

        Context ctx = WebPage.context();
        JSONArray list = new JSONObject(new String(Files.readAllBytes(
                new File(ctx.getFilesDir(), "products.json").toPath()))).getJSONObject("products").getJSONArray("list");
        assertEquals(3, list.length());
        // localPathImage is a Capacitor local-file url; stripping its prefix leaves the absolute
        // path of the saved image.
        String image = list.getJSONObject(0).getString("localPathImage").replace("http://localhost/_capacitor_file_", "");
        assertTrue(new File(image).isFile());
        assertEquals(new File(ctx.getFilesDir(), "PriceHunterImages"), new File(image).getParentFile());

        SharedPreferences storage = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        assertEquals("finished", storage.getString("downloadStatus", null));
        // After a finished sync the stored page index is expected to be back at 1.
        assertEquals(1, storage.getInt("pageIndex", 0));

        // Progress events may arrive in any number, so the test only requires that the highest
        // processed count is above zero.
        int processed = 0;
        for (JSONObject event : page.messages(progress)) {
            processed = Math.max(processed, event.getJSONObject("data").getInt("processed"));
        }
        assertTrue(processed > 0);
        assertTrue(page.messages(finished).get(0).getJSONObject("data").getBoolean("success"));
        // takeRequest returns the first recorded request, which is the page 1 products request.
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void downloadProductsWhileOneRunsResolvesWithIt() throws Exception {
        WebPage page = new WebPage();
        JSONObject options = new JSONObject().put("url", server.url("/products").toString()).put("filter", "{}");
        // Both calls are posted before either result is read. The second is expected to resolve
        // successfully within 5 s of the first, without a second full download being awaited.
        String first = page.call("downloadProducts", options);
        String second = page.call("downloadProducts", options);

        assertTrue(page.result(first, 30000).getBoolean("success"));
        JSONObject result = page.result(second, 5000);
        assertNotNull(result);
        assertTrue(result.getBoolean("success"));
    }

    @Test
    public void downloadProductsWithoutFilterIsRejected() throws Exception {
        WebPage page = new WebPage();
        // Without a filter the call must be rejected with this exact message before any request
        // reaches the server.
        JSONObject result = page.result(page.call("downloadProducts",
                new JSONObject().put("url", server.url("/products").toString())), 5000);
        assertFalse(result.getBoolean("success"));
        assertEquals("url & filter are required", result.getJSONObject("error").getString("message"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void downloadBarCodeSavesTheList() throws Exception {
        WebPage page = new WebPage();
        String call = page.call("downloadBarCode", new JSONObject()
                .put("url", server.url("/barcodes").toString()).put("token", "tok"));

        JSONObject result = page.result(call, 30000);
        assertNotNull(result);
        assertTrue(result.getBoolean("success"));
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"));
        // The file must hold the response body byte for byte.
        assertEquals("[{\"code\":\"100\"},{\"code\":\"200\"}]", new String(Files.readAllBytes(
                new File(WebPage.context().getFilesDir(), "barcodes.json").toPath())));
    }

    @Test
    public void uploadActionsPostsTheIdsAndClearsThemOnceStored() throws Exception {
        WebPage page = new WebPage();
        String url = server.url("/actions").toString();
        // The call resolves before the upload happens and saves the url under URL in upload_prefs.
        // The POST itself is awaited separately below.
        JSONObject result = page.result(page.call("uploadActions",
                new JSONObject().put("filteredActionIds", "[5,6]").put("url", url)), 5000);
        assertTrue(result.getBoolean("success"));
        SharedPreferences prefs = WebPage.context().getSharedPreferences("upload_prefs", Context.MODE_PRIVATE);
        assertEquals(url, prefs.getString("URL", null));

        assertTrue(WebPage.waitFor(() -> server.getRequestCount() > 0, 30000));
        RecordedRequest upload = server.takeRequest();
        assertEquals("/actions", upload.getPath());
        assertEquals("[5,6]", upload.getBody().readUtf8());
        // FILTERED_IDS becomes "[]" only after the server has answered the upload successfully.
        assertTrue(WebPage.waitFor(() -> "[]".equals(prefs.getString("FILTERED_IDS", null)), 10000));
    }

    @Test
    public void rebootResendsTheSavedIdsToTheSavedUrl() throws Exception {
        Context ctx = WebPage.context();
        ctx.getSharedPreferences("upload_prefs", Context.MODE_PRIVATE).edit()
                .putString("FILTERED_IDS", "[9]").putString("URL", server.url("/actions").toString()).commit();

        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Running the looper for 100 ms delivers the broadcast; the receiver's service start is
        // recorded, not run, so the service is built by hand.
        WebPage.waitFor(() -> false, 100);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BootService.class.getName(), started.getComponent().getClassName());
        BootService service = Robolectric.buildService(BootService.class, started).create().get();
        // After onCreate the service is expected to have stopped itself, with the upload left to
        // background work that the server then receives.
        assertTrue(shadowOf(service).isStoppedBySelf());

        assertTrue(WebPage.waitFor(() -> server.getRequestCount() > 0, 30000));
        RecordedRequest upload = server.takeRequest();
        assertEquals("/actions", upload.getPath());
        assertEquals("[9]", upload.getBody().readUtf8());
    }
}
