/*
 * Keeps the app's download list and runs the downloads themselves. Entries are JSONObjects in a
 * static map keyed by id, shared by the activity and the executor threads, and changes are written
 * to SharedPreferences as one JSON array through saveDownloads; onCreate reloads that array once
 * per process. enqueueDownload adds an entry and hands a DownloadRequest to a DownloadRunnable on
 * the executor, or parks it until onRequestPermissionsResult below API 29. startDownload follows
 * redirects, copies the body into the chosen folder, MediaStore or Download/Books, and records
 * progress, cancellation and retries in the entry. pickDirectory and onActivityResult store the
 * folder that getDirectoryUri later returns.
 */
package dev.fenvirix.fenvirix;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.RandomAccess;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ArrayUtils;
import unnamed.BaseActivity;
import unnamed.Checks;
import unnamed.CloseableUtils;
import unnamed.CollectionUtils;
import unnamed.DirectoryCallback;
import unnamed.DownloadComparator;
import unnamed.DownloadRequest;
import unnamed.DownloadRunnable;
import unnamed.EmptyLists;
import unnamed.FileNameUtils;
import unnamed.StringChecks;

public final class MainActivity extends BaseActivity {
    /**
     * Static, so entries outlive a recreated activity and are seen by every download thread;
     * removing an id here is also how a running startDownload learns it must stop.
     */
    public static final ConcurrentHashMap<String, JSONObject> downloads = new ConcurrentHashMap<>();
    /**
     * Set once the saved list has been loaded, so later onCreate calls in the same process keep
     * the in-memory map, which holds live progress, instead of reloading the saved copy.
     */
    public static boolean restored = false;
    /**
     * Cached pool: each download gets its own thread and blocks there while it copies, sleeps
     * while paused or waits before a retry.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Requests waiting for the storage permission answer; filled by enqueueDownload and emptied by
     * onRequestPermissionsResult.
     */
    public final ArrayList<DownloadRequest> pendingPermissionTasks = new ArrayList<>();
    public SharedPreferences prefs;
    /**
     * Set by pickDirectory, then taken and cleared by onActivityResult for request code 1441.
     */
    public DirectoryCallback pendingCallback;
    /**
     * True while a permission request is open, so several enqueues below API 29 ask only once.
     */
    public boolean permissionPending = false;

    /**
     * Restores the list once per process: loads the saved array, marks interrupted entries failed,
     * keeps one failed entry per book, then saves the result.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // prefs is set before the restored check because saveDownloads and getDirectoryUri
            // need it on every instance.
            prefs = getSharedPreferences("fenvirix", MODE_PRIVATE);
            if (restored) return;
            JSONArray stored;
            // Saved data that does not parse is treated as an empty list rather than failing the
            // activity.
            try {
                stored = new JSONArray(prefs.getString("downloads", "[]"));
            } catch (Throwable ignored) {
                stored = new JSONArray();
            }
            for (int i = 0; i < stored.length(); i++) {
                JSONObject item = stored.optJSONObject(i);
                if (item == null) continue;
                // After a process restart no thread runs these, so unfinished entries become
                // failed ones the user can retry.
                if (ArrayUtils.asSet(new String[]{"queued", "running", "paused"}).contains(item.optString("status"))) {
                    item.put("status", "failed");
                    item.put("error", "上次下载被中断，点击重试可重新获取文件");
                }
                downloads.put(item.optString("id"), item);
            }
            // Collects every failed entry, including those just marked above, so each book can be
            // cut down to one.
            ArrayList<JSONObject> failedItems = new ArrayList<>();
            for (JSONObject item : downloads.values()) {
                if (Checks.areEqual(item.optString("status"), "failed")) {
                    failedItems.add(item);
                }
            }
            LinkedHashMap<String, List<JSONObject>> grouped = new LinkedHashMap<>();
            for (JSONObject item : failedItems) {
                JSONObject bookJson = item.optJSONObject("book");
                // An entry with no book object lands under the empty key, which the loop below
                // skips, so such entries are all kept.
                String key = bookJson == null ? null : bookJson.optString("id");
                if (key == null) key = "";
                List<JSONObject> list = grouped.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    grouped.put(key, list);
                }
                list.add(item);
            }
            for (Map.Entry<String, List<JSONObject>> entry : grouped.entrySet()) {
                String bookId = entry.getKey();
                List<JSONObject> list = entry.getValue();
                if (StringChecks.isBlank(bookId)) continue;
                // Sort the failed entries of one book and drop all but the first
                List sorted;
                if (list.size() <= 1) {
                    sorted = CollectionsKt.toList(list);
                } else {
                    Object[] array = list.toArray(new Object[0]);
                    if (array.length > 1) {
                        Arrays.sort(array, new DownloadComparator());
                    }
                    sorted = Arrays.asList(array);
                }
                // Example: three failed entries of one book sort to x, y, z; remaining is 2, so y
                // and z go into rest and only x stays. With two entries remaining is 1 and only
                // the last one, at index 1, is dropped.
                int remaining = sorted.size() - 1;
                Iterable drop;
                if (remaining <= 0) {
                    drop = EmptyLists.EMPTY;
                } else if (remaining == 1) {
                    if (sorted.isEmpty()) {
                        throw new NoSuchElementException("List is empty.");
                    }
                    drop = CollectionUtils.listOf(sorted.get(sorted.size() - 1));
                } else {
                    ArrayList rest = new ArrayList<>(remaining);
                    // Both branches copy the elements from index 1 on; the indexed loop is for
                    // lists with fast random access.
                    if (sorted instanceof RandomAccess) {
                        for (int index = 1; index < sorted.size(); index++) {
                            rest.add(sorted.get(index));
                        }
                    } else {
                        Iterator iterator = sorted.listIterator(1);
                        while (iterator.hasNext()) {
                            rest.add(iterator.next());
                        }
                    }
                    drop = rest;
                }
                for (Object element : drop) {
                    // Removal is from the shared map only; the saveDownloads call below then
                    // overwrites the stored array without these ids.
                    downloads.remove(((JSONObject) element).getString("id"));
                }
            }
            restored = true;
            saveDownloads();
        } catch (Throwable thrown) {
            // Any throwable, checked ones included, leaves as is through rethrow instead of being
            // wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Answers the storage permission request made by enqueueDownload.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // 1442 is the code enqueueDownload passes to requestPermissions; other results are
            // left to the base class.
            if (requestCode != 1442) return;
            permissionPending = false;
            // The waiting list is copied and cleared first, so requests queued after this answer
            // start a new round with a fresh request.
            List<DownloadRequest> tasks = CollectionsKt.toList(pendingPermissionTasks);
            pendingPermissionTasks.clear();
            // An empty result array counts as a denial.
            Integer result = grantResults.length == 0 ? null : grantResults[0];
            // Granted: each parked request starts now with retry count 1, as in enqueueDownload.
            if (result != null && result == PackageManager.PERMISSION_GRANTED) {
                for (DownloadRequest task : tasks) {
                    executor.execute(new DownloadRunnable(this, task, 1));
                }
                return;
            }
            // Denied: each parked entry still in the map is marked failed with a message that the
            // storage permission is needed; entries removed meanwhile are skipped.
            for (DownloadRequest task : tasks) {
                JSONObject item = downloads.get(task.id);
                if (item == null) continue;
                item.put("status", "failed");
                item.put("error", "需要允许存储权限才能保存到 Download/Books");
            }
            saveDownloads();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Stores the tree the user picked after pickDirectory and reports it to the waiting callback.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1441 pairs with pickDirectory; the callback is taken and cleared before any return, so
        // it is answered at most once.
        if (requestCode != 1441) return;
        DirectoryCallback callback = pendingCallback;
        pendingCallback = null;
        // A cancelled picker or a missing result gives the callback null and leaves the saved
        // directory as it was.
        Uri uri = resultCode != RESULT_OK || data == null ? null : data.getData();
        if (uri == null) {
            if (callback != null) callback.onResult(null);
            return;
        }
        try {
            // Keeps access across restarts, passing only the read and write bits of the returned
            // flags. A failure here is ignored and the folder is still saved.
            getContentResolver().takePersistableUriPermission(uri, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception ignored) {
        }
        String label = null;
        try {
            // Asks the provider for the display name of the tree's root document, shown as the
            // folder label.
            Cursor cursor = getContentResolver().query(DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)), new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    label = cursor.moveToFirst() ? cursor.getString(0) : null;
                } catch (Throwable error) {
                    // On an error the cursor is closed with the error attached and the error
                    // rethrown; the outer catch then swallows it, leaving the label null.
                    CloseableUtils.closeFinally(cursor, error);
                    throw error;
                }
                cursor.close();
            }
        } catch (Exception ignored) {
            label = null;
        }
        // A missing name falls back to a fixed default label.
        if (label == null) label = "自定义下载目录";
        // getDirectoryUri reads this key, so from now on startDownload writes into this tree.
        prefs.edit().putString("directory", uri.toString()).putString("directoryLabel", label).apply();
        if (callback != null) {
            // The callback gets a two-entry map holding the tree URI string and the label.
            Map<String, String> result = new LinkedHashMap<>(CollectionUtils.mapCapacity(2));
            result.put("uri", uri.toString());
            result.put("label", label);
            callback.onResult(result);
        }
    }

    /**
     * Adds a queued entry for the URL, saves it and starts its download. Below API 29 the public
     * Download folder needs the storage permission: without it, and with no chosen directory, the
     * request waits in pendingPermissionTasks and the permission is asked for once.
     */
    public final String enqueueDownload(String url, String fileName, Map headers, JSONObject book) {
        try {
            // A random UUID gives the id that the caller, removeDownload and the running download
            // all use for this entry.
            String id = UUID.randomUUID().toString();
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("url", url);
            // origin keeps the first URL; startDownload compares each hop's authority with it to
            // decide which headers to send.
            item.put("origin", url);
            item.put("fileName", fileName);
            item.put("book", book);
            item.put("status", "queued");
            item.put("received", 0);
            item.put("total", 0);
            item.put("error", "");
            item.put("createdAt", System.currentTimeMillis());
            downloads.put(id, item);
            // Saved before the download starts, so the entry is listed and persisted even while it
            // waits for permission.
            saveDownloads();
            DownloadRequest request = new DownloadRequest(id, url, fileName, headers);
            // Only the public-folder fallback needs the permission; with a chosen directory or on
            // API 29 and above the download starts at once.
            if (Build.VERSION.SDK_INT < 29 && getDirectoryUri() == null
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissionTasks.add(request);
                if (!permissionPending) {
                    permissionPending = true;
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1442);
                }
                return id;
            }
            executor.execute(new DownloadRunnable(this, request, 1));
            return id;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Lets the user choose a download folder; the callback gets its result in onActivityResult. */
    public final void pickDirectory(DirectoryCallback callback) {
        // The tree is requested with persistable read and write grants so onActivityResult can
        // keep access to it.
        pendingCallback = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, 1441);
    }

    /**
     * Deletes the file first when asked: by path for files written below API 29, otherwise by the
     * stored URI, through the resolver for MediaStore rows and through DocumentsContract for a
     * chosen folder. Removing the id also makes a running startDownload stop at its next check and
     * delete what it wrote.
     */
    public final void removeDownload(String id, boolean deleteFile) {
        JSONObject obj = downloads.get(id);
        if (deleteFile && obj != null) {
            String path = obj.optString("path");
            try {
                if (path.length() > 0) {
                    new File(path).delete();
                } else {
                    String uriValue = obj.optString("uri");
                    if (uriValue.length() > 0) {
                        Uri uri = Uri.parse(uriValue);
                        if (Checks.areEqual(uri.getAuthority(), "media")) {
                            getContentResolver().delete(uri, null, null);
                        } else {
                            DocumentsContract.deleteDocument(getContentResolver(), uri);
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        // Deletion errors are ignored above, so the entry is removed and saved either way.
        downloads.remove(id);
        saveDownloads();
    }

    /**
     * Runs one attempt of a download on the calling thread, which blocks until it ends. A
     * network-type failure while retryCount is below 3 waits and calls this method again with the
     * next count, so a start at 1 makes at most three attempts.
     */
    public final void startDownload(String id, String url, String fileName, Map headers, int retryCount) {
        try {
            JSONObject item = downloads.get(id);
            // An entry removed before its thread ran is never downloaded.
            if (item == null) return;
            HttpURLConnection conn = null;
            Uri createdUri = null;
            try {
                // A paused entry waits here, polling every 250 ms, until it is resumed or removed.
                while (true) {
                    JSONObject current = downloads.get(id);
                    if (current == null || !Checks.areEqual(current.optString("status"), "paused")) break;
                    Thread.sleep(250);
                }
                if (!downloads.containsKey(id)) return;
                item.put("status", "running");
                item.put("error", "");
                // received restarts at 0 because each attempt downloads from the beginning.
                item.put("received", 0);
                saveDownloads();
                Uri originUri = Uri.parse(item.optString("origin"));
                Uri requestUri = Uri.parse(url);
                int redirects = 0;
                // Redirects are followed by hand so that every hop is checked
                while (true) {
                    String scheme = requestUri.getScheme();
                    String host = requestUri.getHost();
                    // Each hop must be https with a nonblank host and no user info; otherwise it
                    // fails as an invalid address, which is not retried.
                    if (!Checks.areEqual(scheme, "https") || host == null || StringChecks.isBlank(host) || requestUri.getUserInfo() != null) {
                        throw new IllegalArgumentException("下载地址无效");
                    }
                    conn = (HttpURLConnection) new URL(requestUri.toString()).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(120000);
                    conn.setInstanceFollowRedirects(false);
                    conn.setUseCaches(false);
                    // identity asks for an unencoded body so the byte count can be compared with
                    // Content-Length.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    if (headers != null) {
                        for (Object element : headers.entrySet()) {
                            Map.Entry entry = (Map.Entry) element;
                            Object key = entry.getKey();
                            Object value = entry.getValue();
                            // Caller headers all go to the origin's authority; other hosts only
                            // get those that StringChecks.isSafeHeader accepts.
                            if (value != null && key != null && (Checks.areEqual(requestUri.getAuthority(), originUri.getAuthority()) || StringChecks.isSafeHeader(key.toString()))) {
                                conn.setRequestProperty(key.toString(), value.toString());
                            }
                        }
                    }
                    // A redirect resolves Location against the current URL, so relative targets
                    // work. Five hops are followed; the sixth throws.
                    if (ArrayUtils.asSet(new Integer[]{301, 302, 303, 307, 308}).contains(conn.getResponseCode())) {
                        redirects++;
                        if (redirects > 5) throw new IllegalArgumentException("下载地址跳转过多");
                        String location = conn.getHeaderField("Location");
                        if (location == null) throw new IllegalArgumentException("Required value was null.");
                        requestUri = Uri.parse(new URL(conn.getURL(), location).toString());
                        conn.disconnect();
                        continue;
                    }
                    // Any other status outside 200 to 299 fails with the code in the message.
                    if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) {
                        throw new IllegalStateException("HTTP " + conn.getResponseCode() + "：下载链接不可用，请重新获取链接或切换线路");
                    }
                    // A missing or nonpositive length is stored as 0 and turns off the size check
                    // after the copy.
                    long expectedBytes = conn.getContentLengthLong();
                    boolean hasDeclaredLength = expectedBytes > 0;
                    item.put("total", hasDeclaredLength ? expectedBytes : 0L);
                    saveDownloads();
                    // Target order: a new document in the chosen tree, then a MediaStore row in
                    // Download/Books on API 29 and above, then a plain file in Download/Books.
                    Uri tree = getDirectoryUri();
                    if (tree != null) {
                        try {
                            ContentResolver resolver = getContentResolver();
                            Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                            createdUri = DocumentsContract.createDocument(resolver, parent, getMimeType(fileName), fileName);
                        } catch (IllegalArgumentException | SecurityException ignored) {
                            createdUri = null;
                        }
                    }
                    // If a chosen folder refuses the new document, the download fails instead of
                    // falling back to the public folder.
                    if (tree != null && createdUri == null) {
                        throw new IllegalStateException("无法写入已选目录，请在侧边栏重新选择下载目录");
                    }
                    File output = null;
                    if (createdUri == null && Build.VERSION.SDK_INT >= 29) {
                        ContentValues values = new ContentValues();
                        values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                        values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
                        values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Books");
                        // IS_PENDING 1 hides the row from other apps until the copy ends and it is
                        // set back to 0 below.
                        values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
                        createdUri = getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        if (createdUri == null) throw new IllegalStateException("无法创建 Download/Books 文件");
                        item.put("displayPath", "Download/Books/" + fileName);
                    } else if (createdUri == null) {
                        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Books");
                        directory.mkdirs();
                        File baseFile = new File(directory, fileName);
                        // Comparing canonical parents rejects names that would leave
                        // Download/Books, such as ones with path separators or "..".
                        if (!directory.getCanonicalFile().equals(baseFile.getCanonicalFile().getParentFile())) {
                            throw new IllegalArgumentException("文件名无效");
                        }
                        File candidate = baseFile;
                        int suffix = 1;
                        // Pick "name (n).ext" until an unused file name is found
                        while (!candidate.createNewFile()) {
                            // Example: if getBaseName gives Book and getExtension gives epub and
                            // Book.epub exists, Book (1).epub is tried, then Book (2).epub, each
                            // built from the original name.
                            candidate = new File(directory, FileNameUtils.getBaseName(baseFile) + " (" + suffix + ")." + FileNameUtils.getExtension(baseFile));
                            suffix++;
                        }
                        output = candidate;
                        // fileName and path record the name actually used; path lets
                        // removeDownload and deletePartialOutput delete the file directly.
                        item.put("fileName", output.getName());
                        item.put("path", output.getAbsolutePath());
                        // The plain file also gets a content URI from the app's FileProvider
                        // authority, stored later as the entry's uri.
                        createdUri = FileProvider.getUriForFile(this, "dev.fenvirix.fenvirix.fileprovider", output);
                    }
                    OutputStream outputStream = output != null ? new FileOutputStream(output) : getContentResolver().openOutputStream(createdUri);
                    if (outputStream == null) throw new IllegalStateException("无法打开下载目录");
                    try (InputStream input = conn.getInputStream(); outputStream) {
                        byte[] buffer = new byte[256 * 1024];
                        long total = 0;
                        int read;
                        long lastSaved = System.currentTimeMillis();
                        while (true) {
                            // Before each 256 KiB read, removal or the cancelled status ends the
                            // copy as a cancellation through InterruptedException.
                            if (!downloads.containsKey(id)) throw new InterruptedException("cancelled");
                            JSONObject state = downloads.get(id);
                            if (state != null && Checks.areEqual(state.optString("status"), "cancelled")) {
                                throw new InterruptedException("cancelled");
                            }
                            // Pausing blocks between chunks, with the connection held open, until
                            // resumed or removed.
                            while (true) {
                                JSONObject current = downloads.get(id);
                                if (current == null || !Checks.areEqual(current.optString("status"), "paused")) break;
                                Thread.sleep(250);
                            }
                            if (!downloads.containsKey(id)) throw new InterruptedException("cancelled");
                            read = input.read(buffer);
                            if (read < 0) break;
                            outputStream.write(buffer, 0, read);
                            total += read;
                            long now = System.currentTimeMillis();
                            // Progress is saved once 1,048,576 bytes have come since the stored
                            // value or a second has passed; with full 256 KiB reads that is every
                            // fourth read at the latest.
                            if (total - item.optLong("received") >= 1_048_576 || now - lastSaved >= 1000) {
                                JSONObject target = downloads.get(id);
                                if (target != null) target.put("received", total);
                                saveDownloads();
                                lastSaved = now;
                            }
                        }
                        // An empty body or a length mismatch throws EOFException, which the catch
                        // below treats as a network failure and retries.
                        if (total == 0) throw new EOFException("下载文件为空");
                        if (hasDeclaredLength && total != expectedBytes) throw new EOFException("下载中断，文件不完整");
                        item.put("received", total);
                    }
                    if (createdUri == null) throw new IllegalStateException("下载文件位置不可用");
                    // Only MediaStore rows, whose authority is media, were inserted pending and
                    // need clearing.
                    if (Build.VERSION.SDK_INT >= 29 && Checks.areEqual(createdUri.getAuthority(), "media")) {
                        ContentValues values = new ContentValues();
                        values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
                        getContentResolver().update(createdUri, values, null, null);
                    }
                    // With a declared length the stored count is that length, which the check
                    // above already matched.
                    item.put("received", hasDeclaredLength ? expectedBytes : item.optLong("received"));
                    item.put("status", "complete");
                    item.put("uri", createdUri.toString());
                    saveDownloads();
                    return;
                }
            } catch (InterruptedException ignored) {
                deletePartialOutput(createdUri, item);
                item.put("status", "cancelled");
                item.put("error", "已取消");
                saveDownloads();
            } catch (Exception failure) {
                deletePartialOutput(createdUri, item);
                if (conn != null) conn.disconnect();
                // A removal during the attempt ends it without marking anything.
                if (!downloads.containsKey(id)) return;
                boolean transientFailure = failure instanceof SocketException || failure instanceof SocketTimeoutException || failure instanceof UnknownHostException || failure instanceof EOFException;
                if (transientFailure && retryCount < 3) {
                    int nextRetry = retryCount + 1;
                    item.put("error", "网络中断，" + (nextRetry * 5) + " 秒后自动重新下载（" + nextRetry + "/3）");
                    item.put("received", 0);
                    saveDownloads();
                    // Wait nextRetry * 5 seconds, not counting time spent paused
                    int remainingTicks = nextRetry * 20;
                    while (remainingTicks > 0) {
                        if (!downloads.containsKey(id)) return;
                        Thread.sleep(250);
                        // A cancel during the wait ends it as a cancel during the copy does.
                        if (Checks.areEqual(item.optString("status"), "cancelled")) {
                            item.put("error", "已取消");
                            saveDownloads();
                            return;
                        }
                        if (!Checks.areEqual(item.optString("status"), "paused")) {
                            remainingTicks--;
                        }
                    }
                    // The retry runs as a nested call on the same thread, starting again from the
                    // original url rather than the last redirect target.
                    startDownload(id, url, fileName, headers, nextRetry);
                } else {
                    // Other failures, or a network failure at retryCount 3, mark the entry failed
                    // with the message and a hint to retry.
                    item.put("status", "failed");
                    String message = failure.getMessage();
                    item.put("error", (message == null ? "下载失败" : message) + "；可点重试重新获取链接，或在侧边栏检测线路");
                    saveDownloads();
                }
            } finally {
                // Runs after every outcome, the successful return included.
                if (conn != null) conn.disconnect();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Deletes what a failed or cancelled download wrote. A document in the chosen tree is deleted
     * through DocumentsContract; document providers refuse the generic delete.
     */
    private void deletePartialOutput(Uri createdUri, JSONObject item) {
        // Both the URI and any recorded path are tried; errors are ignored so a cleanup problem
        // does not replace the original failure.
        try {
            if (createdUri != null) {
                if (DocumentsContract.isTreeUri(createdUri)) {
                    DocumentsContract.deleteDocument(getContentResolver(), createdUri);
                } else {
                    getContentResolver().delete(createdUri, null, null);
                }
            }
            String path = item.optString("path");
            if (path.length() > 0) new File(path).delete();
        } catch (Exception ignored) {}
    }

    /**
     * Maps a file name's last extension to a MIME type for createDocument and the MediaStore row.
     */
    public static String getMimeType(String fileName) {
        // Example: Book.EPUB gives epub after lowercasing, while a name with no dot looks up the
        // empty extension; types the map does not know fall back to application/octet-stream.
        int dot = fileName.lastIndexOf('.', fileName.length() - 1);
        String extension = dot == -1 ? "" : fileName.substring(dot + 1);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return mime == null ? "application/octet-stream" : mime;
    }

    public final Uri getDirectoryUri() {
        // Null until a folder has been chosen through onActivityResult.
        String uri = prefs.getString("directory", null);
        return uri == null ? null : Uri.parse(uri);
    }

    public final void saveDownloads() {
        // Locking the map makes the snapshot and the write one step per caller, so download
        // threads cannot interleave their saves; apply writes to disk asynchronously.
        synchronized (downloads) {
            JSONArray array = new JSONArray(CollectionsKt.toList(downloads.values()));
            prefs.edit().putString("downloads", array.toString()).apply();
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, and the erased cast lets any
        // Throwable leave unchanged; the return type lets callers write throw rethrow(...) so the
        // compiler sees the path end.
        throw (T) thrown;
    }
}
