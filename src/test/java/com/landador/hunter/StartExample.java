/*
 * Reads the calls file, prepares the device, starts the app and subscribes the page to both
 * download events. It then handles the file line by line. A reboot line broadcasts BOOT_COMPLETED,
 * creates the BootService it started and waits for the resulting work. Any other line is posted as
 * a plugin call, and the loop waits for its result. After each line, only the page messages that
 * arrived since the previous line are printed. When all lines are done, it waits for outstanding
 * work and prints the files tree, two preference files and all posted notifications.
 */
package com.landador.hunter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.lanrorio.plugins.background.BootService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * The start example (not a test; run as the README says): starts the app as a device does and
 * plays its web page from a calls file (-Dcalls=FILE), one BackgroundJob call a line as
 * {"methodName": ..., "options": {...}}, or `reboot`. Prints each message the native side sends
 * to the page, then what the page and the user can see: files, preferences and notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * 120 s, shared by the wait for a call's result and the wait for pending work.
     */
    private static final long CALL_TIMEOUT_MILLIS = 120000;

    @Test
    public void play() throws Exception {
        // Without -Dcalls the file name calls.txt resolves against the JVM's working directory.
        List<String> calls = Files.readAllLines(Path.of(System.getProperty("calls", "calls.txt")));
        WebPage.prepareDevice();
        WebPage page = new WebPage();
        Context ctx = WebPage.context();
        System.out.println("App started; the page listens for downloadProgress and downloadFinished");
        page.listen("downloadProgress");
        page.listen("downloadFinished");

        // shown is an index into the cumulative message list, which prepareDevice emptied at
        // start. For example, with 3 messages after the first line and 5 after the second, the
        // second pass prints only indexes 3 and 4.
        int shown = 0;
        for (String line : calls) {
            if (line.isBlank()) continue;
            System.out.println("\n> " + line.trim());
            if (line.trim().equals("reboot")) {
                ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                // With a condition that is never true, this just runs the main looper for 200 ms
                // so the broadcast reaches its receiver.
                WebPage.waitFor(() -> false, 200);
                Intent started;
                do { // WorkManager's own foreground service may have been started before
                    started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                } while (!started.getComponent().getClassName().equals(BootService.class.getName()));
                System.out.println("BOOT_COMPLETED started " + started.getComponent().getClassName());
                // Robolectric only records started services, so the recorded intent is used to
                // build the service and run its onCreate.
                Robolectric.buildService(BootService.class, started).create();
                waitForWork(ctx);
            } else {
                // Every line other than reboot must be a JSON object; options may be absent, and
                // optJSONObject then gives null.
                JSONObject call = new JSONObject(line);
                String id = page.call(call.getString("methodName"), call.optJSONObject("options"));
                // A null result means the wait timed out; playback still goes on to the next line.
                if (page.result(id, CALL_TIMEOUT_MILLIS) == null) {
                    System.out.println("(no result within " + CALL_TIMEOUT_MILLIS / 1000 + " s)");
                }
            }
            List<JSONObject> messages = page.messages(null);
            for (JSONObject message : messages.subList(shown, messages.size())) {
                System.out.println("to the page: " + message);
            }
            shown = messages.size();
        }
        waitForWork(ctx);

        System.out.println("\nApp files:");
        print(ctx.getFilesDir(), "");
        for (String prefs : new String[] {"CapacitorStorage", "upload_prefs"}) {
            // A TreeMap sorts the preferences by key, so repeated runs print them in the same
            // order.
            System.out.println(prefs + ": " + new TreeMap<>(ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE).getAll()));
        }
        System.out.println("Notifications:");
        for (Notification n : shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("  " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Lets enqueued or running work (an upload) finish, within the time limit. */
    private static void waitForWork(Context ctx) throws InterruptedException {
        // Work waiting out a retry backoff is ENQUEUED again, so failing work keeps this wait
        // going until the time limit.
        WorkQuery unfinished = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING);
        boolean done = WebPage.waitFor(() -> {
            try {
                return WorkManager.getInstance(ctx).getWorkInfos(unfinished).get().isEmpty();
            } catch (Exception e) {
                // Wraps the checked exceptions of the future so they can pass through the
                // BooleanSupplier.
                throw new IllegalStateException(e);
            }
        }, CALL_TIMEOUT_MILLIS);
        if (!done) System.out.println("(work still unfinished after " + CALL_TIMEOUT_MILLIS / 1000 + " s)");
    }

    /**
     * Prints the tree depth-first in name order, two spaces deeper per level, and prints the
     * contents of each .json file under its entry.
     */
    private static void print(File dir, String indent) throws Exception {
        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a readable directory, which ends that
        // branch.
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                System.out.println(indent + "  " + f.getName() + "/");
                print(f, indent + "  ");
            } else {
                System.out.println(indent + "  " + f.getName() + " (" + f.length() + " bytes)");
                if (f.getName().endsWith(".json")) {
                    System.out.println(indent + "    " + new String(Files.readAllBytes(f.toPath())));
                }
            }
        }
    }
}
