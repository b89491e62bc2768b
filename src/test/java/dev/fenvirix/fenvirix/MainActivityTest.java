/*
 * Exercises MainActivity's download handling against a local HTTPS server whose handler fakes
 * relative redirects, a cross-host hop, a 404, a truncated body and a request that waits on a
 * latch. setUp loads a PKCS12 key from the test resources as both key and trust material and
 * installs it as HttpsURLConnection's default socket factory, so the activity's connections accept
 * the server's certificate. Downloads run on other threads and report through the static
 * MainActivity.downloads map of JSONObjects. Tests poll that map and also write into it to pause
 * or cancel. Saved bytes land in streams registered on Robolectric's shadow content resolver for
 * MediaStore insert URIs, or in a documents provider's folder once a directory is picked.
 */
package dev.fenvirix.fenvirix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import host.FolderDocumentsProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import unnamed.DownloadRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Filled with 'b' in setUp, so comparing the whole array mainly pins the exact length: any
     * repeated or skipped bytes change it.
     */
    private static final byte[] BOOK = new byte[300_000];
    /**
     * Request headers keyed by Host header plus path, so a test can tell what each host received;
     * it is concurrent because server threads write it.
     */
    private final Map<String, Headers> seen = new ConcurrentHashMap<>();
    /**
     * Counts /short requests so only the first one has its body cut.
     */
    private final AtomicInteger shortCalls = new AtomicInteger();
    /**
     * Released once for each /gated request as it reaches the handler, so a test can wait until
     * the request is in flight.
     */
    private final Semaphore gatedRequests = new Semaphore(0);
    /**
     * Volatile because server threads read it while a test swaps in a fresh latch for each gated
     * download.
     */
    private volatile CountDownLatch gate;
    private HttpsServer server;
    private String origin;
    private MainActivity activity;
    private ShadowContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BOOK, (byte) 'b');
        // downloads and restored are static and outlive the activity, so they are reset before
        // each test; a set restored flag keeps the next activity from loading saved entries.
        MainActivity.downloads.clear();
        MainActivity.restored = false;
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The same store serves as key and trust material, so the certificate the server presents
        // is the one the client trusts.
        try (InputStream in = getClass().getResourceAsStream("/server.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This becomes the default factory for every HttpsURLConnection opened afterwards,
        // including the activity's own.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 takes any free port, and origin is built from the port actually bound.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        // A cached pool gives each exchange its own thread, so a /gated request blocked on the
        // latch does not stall the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        origin = "https://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        resolver = shadowOf(activity.getContentResolver());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** /hop/N redirects N more times by relative Location, /away to another host, /short cuts its first body. */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        seen.put(exchange.getRequestHeaders().getFirst("Host") + path, exchange.getRequestHeaders());
        try {
            if (path.startsWith("/hop/")) {
                // Strips the five-character /hop/ prefix. Locations are relative: from /hop/4 the
                // value 3 resolves to /hop/3, and from /hop/0 ../book.epub resolves to /book.epub,
                // so /hop/N costs N + 1 redirects.
                int left = Integer.parseInt(path.substring(5));
                exchange.getResponseHeaders().set("Location", left == 0 ? "../book.epub" : String.valueOf(left - 1));
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/away")) {
                // Same server and port under the name localhost, which counts as another host for
                // credentials.
                exchange.getResponseHeaders().set("Location", "https://localhost:" + server.getAddress().getPort() + "/book.epub");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                if (path.equals("/gated")) {
                    gatedRequests.release();
                    // Blocks this server thread until the test counts the gate down.
                    gate.await();
                }
                exchange.sendResponseHeaders(200, BOOK.length);
                // Content-Length always promises the full book, but the first /short request
                // writes only half. Closing the exchange then throws an IOException that the catch
                // swallows, so the client gets a short body.
                boolean cut = path.equals("/short") && shortCalls.getAndIncrement() == 0;
                exchange.getResponseBody().write(BOOK, 0, cut ? BOOK.length / 2 : BOOK.length);
            }
            exchange.close();
        } catch (IOException | InterruptedException ignored) {
            // A cut body fails the exchange on purpose.
        }
    }

    private ByteArrayOutputStream sink(int insert) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse("content://media/external/downloads/" + insert), stream);
        return stream;
    }

    private static JSONObject awaitStatus(String id, String... statuses) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        // The entry is fetched once, so it must exist when enqueueDownload returns; the loop then
        // watches the live object that worker threads update, failing with its last state after 30
        // seconds.
        JSONObject item = MainActivity.downloads.get(id);
        while (!Arrays.asList(statuses).contains(item.optString("status"))) {
            if (System.currentTimeMillis() > end) fail("still " + item);
            Thread.sleep(20);
        }
        return item;
    }

    private static void awaitError(String id, String error) throws InterruptedException {
        // Same polling, on the error text, with a 10 second limit.
        long end = System.currentTimeMillis() + 10_000;
        JSONObject item = MainActivity.downloads.get(id);
        while (!item.optString("error").equals(error)) {
            assertTrue(item.toString(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Cancels a /gated download while its request waits, then lets the response come. */
    private void cancelOnceResponding(String fileName) throws Exception {
        // A fresh latch is needed on each call, since a counted-down latch stays open.
        gate = new CountDownLatch(1);
        String cancelled = activity.enqueueDownload(origin + "/gated", fileName, null, null);
        // Waits until the request has reached the server, so the cancel lands while the download
        // is waiting for the response.
        assertTrue(gatedRequests.tryAcquire(10, TimeUnit.SECONDS));
        // Cancelling means writing the status into the shared entry, which the worker reads.
        MainActivity.downloads.get(cancelled).put("status", "cancelled");
        gate.countDown();
        awaitError(cancelled, "已取消");
    }

    private static SharedPreferences prefs() {
        // The preferences file where the activity keeps its download list under the downloads key.
        return RuntimeEnvironment.getApplication().getSharedPreferences("fenvirix", Context.MODE_PRIVATE);
    }

    private static JSONObject entry(String id, String status, String book, long createdAt) throws Exception {
        JSONObject item = new JSONObject().put("id", id).put("status", status).put("createdAt", createdAt);
        // An entry without a book id carries no book object at all.
        return book == null ? item : item.put("book", new JSONObject().put("id", book));
    }

    @Test
    public void startFailsInterruptedEntriesAndKeepsNewestFailurePerBook() throws Exception {
        // setUp's activity has already restored and set the flag, so both are cleared again before
        // the list to restore is saved.
        MainActivity.downloads.clear();
        MainActivity.restored = false;
        // Book A has queued, running and failed entries at times 1, 3 and 2; loose has no book,
        // and done is complete.
        prefs().edit().putString("downloads", new JSONArray().put(entry("a1", "queued", "A", 1))
                .put(entry("a3", "running", "A", 3)).put(entry("a2", "failed", "A", 2))
                .put(entry("loose", "paused", null, 4)).put(entry("done", "complete", "A", 5)).toString()).commit();
        Robolectric.buildActivity(MainActivity.class).setup();

        // Only A's newest unfinished entry, a3 at time 3, survives and becomes failed, while a1
        // and a2 are dropped. The bookless paused entry is kept with the interruption message, the
        // complete one is untouched, and the pruned list of three is written back.
        assertEquals(new HashSet<>(Arrays.asList("a3", "loose", "done")), MainActivity.downloads.keySet());
        assertEquals("failed", MainActivity.downloads.get("a3").getString("status"));
        assertEquals("上次下载被中断，点击重试可重新获取文件", MainActivity.downloads.get("loose").getString("error"));
        assertEquals("complete", MainActivity.downloads.get("done").getString("status"));
        assertEquals(3, new JSONArray(prefs().getString("downloads", "")).length());

        // With restored now set, a second activity ignores the saved list, even an empty one, and
        // keeps the three entries in memory.
        prefs().edit().putString("downloads", "[]").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(3, MainActivity.downloads.size());
    }

    @Test
    public void downloadIsSavedThroughMediaStoreAndCredentialsStayWithTheOrigin() throws Exception {
        ByteArrayOutputStream written = sink(1);
        Map<String, String> headers = Map.of("Cookie", "a=1", "User-Agent", "Reader");
        JSONObject item = awaitStatus(activity.enqueueDownload(origin + "/away", "book.epub", headers, null), "complete", "failed");

        assertEquals(item.toString(), "complete", item.getString("status"));
        assertArrayEquals(BOOK, written.toByteArray());
        assertEquals(BOOK.length, item.getLong("received"));
        assertEquals(BOOK.length, item.getLong("total"));
        assertEquals("content://media/external/downloads/1", item.getString("uri"));
        // The file goes to the MediaStore downloads collection under the Download/Books relative
        // path, with received and total both equal to the book's length.
        assertEquals("Download/Books/book.epub", item.getString("displayPath"));
        assertEquals("Download/Books", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The Cookie reached the original host but was dropped after the redirect to another host,
        // while User-Agent went to both.
        Headers atOrigin = seen.get("127.0.0.1:" + server.getAddress().getPort() + "/away");
        Headers elsewhere = seen.get("localhost:" + server.getAddress().getPort() + "/book.epub");
        assertEquals("a=1", atOrigin.getFirst("Cookie"));
        assertNull(elsewhere.getFirst("Cookie"));
        assertEquals("Reader", elsewhere.getFirst("User-Agent"));
    }

    @Test
    public void fiveRelativeRedirectsAreFollowedAndBadAddressesFail() throws Exception {
        sink(1);
        // /hop/4 takes five redirects and completes.
        assertEquals("complete", awaitStatus(activity.enqueueDownload(origin + "/hop/4", "a.epub", null, null), "complete", "failed").getString("status"));
        // /hop/5 needs six and fails as too many, plain http is refused as an invalid address, and
        // a 404 is reported by its status code.
        String[][] failures = {
                {origin + "/hop/5", "下载地址跳转过多"},
                {origin.replace("https:", "http:") + "/book.epub", "下载地址无效"},
                {origin + "/missing", "HTTP 404："},
        };
        for (String[] failure : failures) {
            JSONObject item = awaitStatus(activity.enqueueDownload(failure[0], "b.epub", null, null), "complete", "failed");
            assertEquals(failure[0], "failed", item.getString("status"));
            assertTrue(item.getString("error"), item.getString("error").startsWith(failure[1]));
        }
    }

    @Test
    public void shortBodyIsRetriedUntilCompleteOrCancelled() throws Exception {
        ByteArrayOutputStream written = sink(2);
        String id = activity.enqueueDownload(origin + "/short", "s.epub", null, null);
        // The first response is cut at half, and the error text announces an automatic retry after
        // 5 seconds, attempt 1 of 3.
        awaitError(id, "网络中断，5 秒后自动重新下载（1/3）");
        // The retry succeeds; the sink holds exactly the book's 300 000 bytes, and the server saw
        // two requests.
        assertEquals("complete", awaitStatus(id, "complete", "failed").getString("status"));
        assertArrayEquals(BOOK, written.toByteArray());
        assertEquals(2, shortCalls.get());

        shortCalls.set(0);
        // This run is cancelled during the retry wait instead.
        String cancelled = activity.enqueueDownload(origin + "/short", "x.epub", null, null);
        awaitError(cancelled, "网络中断，5 秒后自动重新下载（1/3）");
        MainActivity.downloads.get(cancelled).put("status", "cancelled");
        awaitError(cancelled, "已取消");
        assertEquals("cancelled", MainActivity.downloads.get(cancelled).getString("status"));
        // Only one request reached the server, so the cancelled download never retried.
        assertEquals(1, shortCalls.get());
    }

    @Test
    public void pausedDownloadWaitsAndCancelledOneIsDeleted() throws Exception {
        cancelOnceResponding("c.epub");
        // The cancelled download had taken insert 1, and cancelling deleted that MediaStore entry.
        assertEquals(List.of(Uri.parse("content://media/external/downloads/1")), resolver.getDeletedUris());

        // The next download takes insert 2.
        ByteArrayOutputStream written = sink(2);
        gate = new CountDownLatch(1);
        String paused = activity.enqueueDownload(origin + "/gated", "p.epub", null, null);
        assertTrue(gatedRequests.tryAcquire(10, TimeUnit.SECONDS));
        JSONObject item = MainActivity.downloads.get(paused);
        // Paused after the request reached the server; once the response is released, a full
        // second passes with the status still paused and nothing written.
        item.put("status", "paused");
        gate.countDown();
        Thread.sleep(1000);
        assertEquals("paused", item.getString("status"));
        assertEquals(0, written.size());
        // Setting the status back to running resumes the same download to completion.
        item.put("status", "running");
        awaitStatus(paused, "complete");
        assertArrayEquals(BOOK, written.toByteArray());
    }

    @Test
    public void removeDownloadDeletesTheFileOnlyWhenAsked() throws Exception {
        // The two downloads take inserts 1 and 2.
        sink(1);
        sink(2);
        String kept = awaitStatus(activity.enqueueDownload(origin + "/book.epub", "k.epub", null, null), "complete").getString("id");
        JSONObject deleted = awaitStatus(activity.enqueueDownload(origin + "/book.epub", "d.epub", null, null), "complete");
        // Removing without the delete flag drops the entry but keeps the file, while with it the
        // file's URI is deleted. Afterwards both entries are gone from memory and from saved
        // preferences.
        activity.removeDownload(kept, false);
        assertTrue(resolver.getDeletedUris().isEmpty());
        activity.removeDownload(deleted.getString("id"), true);
        assertEquals(List.of(Uri.parse(deleted.getString("uri"))), resolver.getDeletedUris());
        assertTrue(MainActivity.downloads.isEmpty());
        assertEquals("[]", prefs().getString("downloads", ""));
    }

    @Test
    public void chosenFolderReceivesDownloads() throws Exception {
        // Registers the test documents provider under its authority with MANAGE_DOCUMENTS
        // permissions, so a tree URI for its root can come back from the picker.
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        FolderDocumentsProvider provider = Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT);
        List<Map<String, String>> results = new ArrayList<>();

        // The callback receives null when the picker is cancelled.
        activity.pickDirectory(results::add);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        activity.pickDirectory(results::add);
        // A picked tree with read and write grants yields a map holding the URI and a label, and
        // both are saved to preferences.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertNull(results.get(0));
        assertEquals(tree.toString(), results.get(1).get("uri"));
        assertEquals(results.get(1).get("label"), prefs().getString("directoryLabel", null));
        assertEquals(tree.toString(), prefs().getString("directory", null));

        // Once a folder is chosen, the download is written into the provider's folder instead of
        // MediaStore.
        JSONObject item = awaitStatus(activity.enqueueDownload(origin + "/book.epub", "f.epub", null, null), "complete", "failed");
        File saved = new File(provider.folder, "f.epub");
        assertEquals(item.toString(), "complete", item.getString("status"));
        assertArrayEquals(BOOK, Files.readAllBytes(saved.toPath()));
        // Removing with the delete flag removes the file from the folder.
        activity.removeDownload(item.getString("id"), true);
        assertFalse(saved.exists());

        // A cancelled download leaves no partial file behind in the folder.
        cancelOnceResponding("g.epub");
        assertArrayEquals(new String[0], provider.folder.list());
    }

    @Test
    public void storagePermissionResultRunsOrFailsQueuedRequests() throws Exception {
        sink(1);
        String[] ids = {"granted", "denied"};
        for (String id : ids) {
            // Entries go in the map first, since a DownloadRequest carries only the id and the
            // worker reports to this map.
            MainActivity.downloads.put(id, new JSONObject().put("id", id).put("origin", origin + "/book.epub").put("status", "queued"));
        }
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The request waits in pendingPermissionTasks until the permission result arrives; 0 is
        // PackageManager.PERMISSION_GRANTED, so it runs to completion.
        activity.pendingPermissionTasks.add(new DownloadRequest("granted", origin + "/book.epub", "g.epub", null));
        activity.onRequestPermissionsResult(1442, permission, new int[]{0});
        assertEquals("complete", awaitStatus("granted", "complete", "failed").getString("status"));

        activity.pendingPermissionTasks.add(new DownloadRequest("denied", origin + "/book.epub", "d.epub", null));
        // -1 is PERMISSION_DENIED, so the queued request fails with the storage-permission message
        // and the queue is emptied.
        activity.onRequestPermissionsResult(1442, permission, new int[]{-1});
        assertEquals("需要允许存储权限才能保存到 Download/Books", MainActivity.downloads.get("denied").getString("error"));
        assertTrue(activity.pendingPermissionTasks.isEmpty());
    }
}
