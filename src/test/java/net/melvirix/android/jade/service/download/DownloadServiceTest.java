/*
 * Robolectric tests of the download service's visible behaviour: pin order, notifications per
 * experience, failure of an unreachable resource, resuming stored pending downloads, cancelling by
 * unpinning, reuse of files on disk, and cleanup of a notification and the wake lock. A real JDK
 * HttpServer on the api_url port serves files written to a fresh temp directory for each test. It
 * records every request path and can run a hook per request. runService plays the system's part by
 * draining started-service intents into one ServiceController. Checks read DataProvider,
 * broadcasts caught by local receivers, notifications and stored resource files.
 */
package net.melvirix.android.jade.service.download;

import static net.melvirix.android.jade.service.download.DownloadProgress.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /** The API: serves the files under root on the port of the api_url setting. */
    private static HttpServer server;
    /**
     * Replaced in each setUp; the handler reads it per request, so earlier tests' files are not
     * served.
     */
    private static File root;
    /**
     * Written on server threads and read on the test thread, hence the concurrent list.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because tests reassign it while a server thread calls it.
     */
    private static volatile Consumer<String> onRequest;

    private final Application app = RuntimeEnvironment.getApplication();
    private final String api = app.getString(R.string.api_url);
    /**
     * Filled by the receiver on the main looper, so it grows only when that looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("api").toFile();
        requests.clear();
        onRequest = path -> {};
        // Started once per JVM and kept in a static field, since the port is fixed by api_url and
        // binding it a second time would throw.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(Uri.parse(api).getPort()), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                onRequest.accept(path);
                File file = new File(root, path);
                // A length of -1 means no body, so a missing file gives an empty 404.
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
                if (file.isFile())
                    Files.copy(file.toPath(), exchange.getResponseBody());
                exchange.close();
            });
            server.start();
        }
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // Both filters feed one list, so tests tell data-updated and progress intents apart by
        // action or by the progress extra.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, DownloadService.getDataUpdatedIntentFilter());
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, DownloadService.getDownloadProgressIntentFilter());
    }

    /** Serves experience id named "Name of id" whose resources are the given paths or URLs. */
    private void experience(String id, String... files) throws Exception {
        List<String> resources = new ArrayList<>();
        for (String file : files) {
            // An entry with a colon is used as an absolute URL, and any other entry is served from
            // root. For example a1 gets the URL <api_url>a1 and, like every entry, a local file
            // whose text is content of a1.
            String url = file.contains(":") ? file : api + file;
            resources.add("\"" + file + "\":{\"url\":\"" + url + "\"}");
            write(file, "content of " + file);
        }
        // Writes what the API returns for experiences/<id>; for b with b1 that is
        // {"_id":"b","name":"Name of b","resources":{"b1":{"url":"<api_url>b1"}}}.
        write("experiences/" + id, "{\"_id\":\"" + id + "\",\"name\":\"Name of " + id + "\",\"resources\":{"
                + String.join(",", resources) + "}}");
    }

    private static void write(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private String resourceText(String path) throws Exception {
        // Reads the permanent copy of a served path, located by the same URL-based name the app
        // uses.
        return new String(Files.readAllBytes(ResourceLoader.getResourceFile(app, api + path).toPath()));
    }

    /** Plays Android: hands each started intent to the service and waits until it is handled. */
    private ServiceController<DownloadService> runService() throws Exception {
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create();
        Intent intent;
        // Start ids count up from 1, and the loop ends only when no started intent is left,
        // including any started while earlier ones ran.
        for (int startId = 1; (intent = shadowOf(app).getNextStartedService()) != null; startId++) {
            // Caps the loop at nine starts, so a service that keeps starting itself fails rather
            // than looping forever.
            assertTrue("service keeps restarting", startId < 10);
            assertEquals(new ComponentName(app, DownloadService.class), intent.getComponent());
            controller.withIntent(intent).startCommand(0, startId);
            int id = startId;
            // Handling runs on the service's worker thread, so the main looper is spun until
            // stopSelf reports this start id.
            idleUntil(() -> shadowOf(controller.get()).getStopSelfId() == id);
        }
        return controller;
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        // Gives up after a minute. Idling every 10 ms delivers posted work and broadcasts, and a
        // last idle flushes whatever was posted just before done turned true.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<DownloadProgress> progress() {
        // Only progress broadcasts carry the extra, so data-updated intents are skipped; the list
        // keeps delivery order.
        return broadcasts.stream().filter(intent -> intent.hasExtra(DownloadService.EXTRA_DOWNLOAD_PROGRESS))
                .map(intent -> (DownloadProgress) intent.getSerializableExtra(DownloadService.EXTRA_DOWNLOAD_PROGRESS))
                .collect(Collectors.toList());
    }

    private static List<String> remainingIds() {
        return DataProvider.getRemainingDownloads().stream().map(p -> p._id).collect(Collectors.toList());
    }

    private DownloadProgress.State state(String id) {
        // Throws if the id is not pinned, since get then returns null.
        return DataProvider.getDownloads().get(id).state;
    }

    /**
     * Pins a with two files and b with one, then expects both downloaded, a's progress before b's,
     * one data-updated broadcast per experience and the wake lock released after destroy.
     */
    @Test
    public void pinnedExperiencesDownloadInPinOrderAndTheirNotificationsOpenThem() throws Exception {
        experience("a", "a1", "a2");
        experience("b", "b1");
        DownloadService.pinExperience(app, "a");
        DownloadService.pinExperience(app, "b");
        runService().destroy();

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(DOWNLOADED, state("a"));
        assertEquals(DOWNLOADED, state("b"));
        assertEquals("content of a2", resourceText("a2"));
        assertEquals(Arrays.asList("a", "b"), progress().stream().map(p -> p._id).distinct().collect(Collectors.toList()));
        assertEquals(2, broadcasts.stream().filter(i -> DownloadService.getDataUpdatedIntentFilter().matchAction(i.getAction())).count());

        // Notifications are looked up by the experience id as tag with id 20.
        Notification done = notifications.getNotification("a", 20);
        assertEquals("Download complete", shadowOf(done).getContentText());
        assertNotNull(manager.getNotificationChannel(done.getChannelId()));
        // The content intent must open the details screen, which loads the name from the API
        // through the Store.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        ExperienceDetailsActivity activity = Robolectric.buildActivity(ExperienceDetailsActivity.class, open).setup().get();
        idleUntil(() -> "Name of a".contentEquals(((TextView) shadowOf(activity).getContentView()).getText()));

        // Unpinning must remove both the notification and the stored entry.
        DownloadService.unpinExperience(app, "a");
        assertNull(notifications.getNotification("a", 20));
        assertFalse(DataProvider.getDownloads().containsKey("a"));
    }

    /**
     * The second resource points outside the test server, so it cannot be fetched. The experience
     * must end FAILED, with the failure message formatted with the argument 1.
     */
    @Test
    public void resourceFailingThreeTimesFailsTheExperience() throws Exception {
        experience("a", "a1", "http://localhost:1/a2");
        DownloadService.pinExperience(app, "a");
        runService();

        assertEquals(FAILED, state("a"));
        assertEquals(app.getString(R.string.download_failed_notification_message, 1),
                shadowOf(notifications.getNotification("a", 20)).getContentText());
    }

    /**
     * Seeds unknown and a as PENDING without any pin call. The run must request unknown, get a
     * 404, drop it, and still finish a.
     */
    @Test
    public void startDownloadGoesOnWithPendingAndUnpinsUnknownExperiences() throws Exception {
        experience("a", "a1");
        LinkedHashMap<String, DownloadProgress> downloads = new LinkedHashMap<>();
        for (String id : new String[] {"unknown", "a"}) {
            downloads.put(id, new DownloadProgress(id));
            downloads.get(id).state = PENDING;
        }
        DataProvider.setDownloads(downloads);
        DownloadService.startDownload(app);
        runService();

        assertTrue(requests.contains("/experiences/unknown"));
        assertEquals(Collections.singleton("a"), DataProvider.getDownloads().keySet());
        assertEquals(DOWNLOADED, state("a"));
    }

    @Test
    public void unpinStopsTheRunningDownloadBetweenFiles() throws Exception {
        experience("a", "a1", "a2");
        // Unpinning something never pinned must neither start the service nor broadcast anything.
        DownloadService.unpinExperience(app, "a");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(broadcasts.isEmpty());

        DownloadService.pinExperience(app, "a");
        // The hook runs on the server thread while a1 is served, so the unpin lands between the
        // two files. The last progress must be CANCELLED, a2 never requested, and no entry or
        // notification left.
        onRequest = path -> {
            if (path.equals("/a1"))
                DownloadService.unpinExperience(app, "a");
        };
        runService();

        assertEquals(CANCELLED, progress().get(progress().size() - 1).state);
        assertFalse(requests.contains("/a2"));
        assertTrue(DataProvider.getDownloads().isEmpty());
        assertNull(notifications.getNotification("a", 20));
    }

    /**
     * An empty file already sits at a1's permanent path, yet the first run must still fetch its
     * content. After that, pinning a again, though DOWNLOADED, must make it pending ahead of b
     * with downloadedFiles kept at 1.
     */
    @Test
    public void freshStartFetchesAgainWhileRepinResumesFromDisk() throws Exception {
        experience("a", "a1");
        experience("b", "b1");
        ResourceLoader.getResourceFile(app, api + "a1").createNewFile();
        DownloadService.pinExperience(app, "a");
        runService();
        assertEquals("content of a1", resourceText("a1"));

        // updateDownload must ignore ids that are not pinned.
        DataProvider.updateDownload(new DownloadProgress("unpinned"));
        assertFalse(DataProvider.getDownloads().containsKey("unpinned"));
        DownloadService.pinExperience(app, "b");
        assertEquals(Collections.singletonList("b"), remainingIds());
        DownloadService.pinExperience(app, "a");
        assertEquals(Arrays.asList("a", "b"), remainingIds());
        assertEquals(1, DataProvider.getDownloads().get("a").downloadedFiles);

        // The server copy changes, but a1 must not be requested a second time; the file already on
        // disk is kept.
        write("a1", "changed");
        runService();
        assertEquals(DOWNLOADED, state("a"));
        assertEquals("content of a1", resourceText("a1"));
        assertFalse(requests.stream().filter(path -> path.equals("/a1")).count() > 1);
    }

    /**
     * Posts notification 10 before each phase and expects it gone after the run, after
     * onTaskRemoved and after destroy. The wake lock must be held while the service lives and be
     * released on destroy.
     */
    @Test
    public void serviceClearsItsProgressNotificationAndWakeLock() throws Exception {
        manager.notify(10, new Notification());
        DownloadService.startDownload(app);
        ServiceController<DownloadService> controller = runService();
        assertNull(notifications.getNotification(10));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        manager.notify(10, new Notification());
        controller.get().onTaskRemoved(null);
        assertNull(notifications.getNotification(10));
        manager.notify(10, new Notification());
        controller.destroy();
        assertNull(notifications.getNotification(10));
        assertFalse(wakeLock.isHeld());
    }
}
