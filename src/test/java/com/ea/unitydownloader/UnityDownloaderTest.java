/*
 * Calls UnityDownloader against Robolectric's DownloadManager shadow. After a request, the test
 * itself writes the file into the cache and sets the request's status. It then sends
 * ACTION_DOWNLOAD_COMPLETE and runs the main looper so the downloader's receiver handles it.
 * Results are read from getStatusByID, getStatusByURL, the target file and the messages
 * UnityMessages recorded for the game.
 */
package com.ea.unitydownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.evritor.UnityMessages;
import com.evritor.ZindagiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The downloader in com.ea.unitydownloader: DownloadManager requests copied out of its cache. */
@RunWith(RobolectricTestRunner.class)
public class UnityDownloaderTest {
    private static final String URL = "https://cdn.example.com/packs/pack1.bin";
    /**
     * A list of exactly one message, so a second report of the same download fails the test.
     */
    private static final List<String> REPORTED = Collections.singletonList("UnityDownloader.OnFileDownloaded(" + URL + ")");

    private ZindagiActivity activity;
    private UnityDownloader downloader;
    private ShadowDownloadManager downloads;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(ZindagiActivity.class).setup().get();
        downloader = new UnityDownloader();
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Robolectric numbers downloads from 0; DownloadManager's ids start at 1, and 0 means none here.
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(
                new DownloadManager.Request(Uri.parse("https://cdn.example.com/first")));
    }

    @Test
    public void requestIsTrackedByIdAndUrlUntilCancelled() throws Exception {
        File target = new File(activity.getFilesDir(), "pack1.bin");
        // False here, so the request must not allow metered networks (checked next).
        // downloadedIntoCache passes true.
        long id = downloader.request(URL, target.getPath(), false);
        assertTrue(id > 0);
        assertFalse(shadowOf(downloads.getRequest(id)).getAllowedOverMetered());
        // The request now points at a cache file that is still partial.
        intoCache(id, "partial");

        DownloadStatus status = downloader.getStatusByID(id);
        assertEquals(URL, status.RemoteURL);
        // LocalURL is the target as a file URI, even before the download completes.
        assertEquals("file://" + target.getPath(), status.LocalURL);
        assertEquals(id, downloader.getStatusByURL(URL).DownloadID);
        assertNull(downloader.getStatusByURL("https://cdn.example.com/other.bin"));

        // Cancelling returns true once and false the second time, and both lookups return null
        // after it.
        assertTrue(downloader.cancel(id));
        assertNull(downloader.getStatusByID(id));
        assertNull(downloader.getStatusByURL(URL));
        assertFalse(downloader.cancel(id));
    }

    @Test
    public void completedDownloadIsCopiedAndReportedOnce() throws Exception {
        File target = new File(activity.getFilesDir(), "pack1.bin");
        long id = downloadedIntoCache(target);
        // Completes a second time, but the game still gets only one report.
        complete(id); // DownloadManager may report a download more than once
        assertEquals(REPORTED, UnityMessages.all());
        assertEquals("pet data", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        DownloadStatus status = downloader.getStatusByID(id);
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, status.Status);
        assertEquals("file://" + target.getPath(), status.LocalURL);
    }

    @Test
    public void aCopyThatFailsMarksTheDownloadFailed() throws Exception {
        // The directories do not exist, so the copy out of the cache fails. The download is still
        // reported once, then read back as FAILED with reason 1001.
        File target = new File(activity.getFilesDir(), "missing/dir/pack1.bin");
        long id = downloadedIntoCache(target);
        assertEquals(REPORTED, UnityMessages.all());
        DownloadStatus status = downloader.getStatusByID(id);
        assertEquals(DownloadManager.STATUS_FAILED, status.Status);
        assertEquals(1001, status.Reason);
    }

    @Test
    public void targetsInTheExternalFilesDirAreDownloadedThereDirectly() {
        // Mounted storage makes getExternalFilesDir return a directory. A target there becomes
        // DownloadManager's destination itself, with no copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File target = new File(activity.getExternalFilesDir(null), "packs/pack1.bin");
        long id = downloader.request(URL, target.getPath(), false);
        assertEquals(target, new File(shadowOf(downloads.getRequest(id)).getDestination().getPath()));

        complete(id);
        assertEquals(REPORTED, UnityMessages.all());
    }

    /** Where DownloadManager would keep the file while it downloads into its own cache. */
    private DownloadManager.Request intoCache(long id, String content) throws Exception {
        // Named after the id, so each request gets its own cache file.
        File cached = new File(activity.getCacheDir(), "download-" + id);
        Files.write(cached.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return downloads.getRequest(id).setDestinationUri(Uri.fromFile(cached));
    }

    /** A download of URL to target that DownloadManager finished in its cache, then reported complete. */
    private long downloadedIntoCache(File target) throws Exception {
        long id = downloader.request(URL, target.getPath(), true);
        // Sets the destination and content before marking the download successful, so the
        // completion handler finds the finished file.
        shadowOf(intoCache(id, "pet data")).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(id);
        return id;
    }

    private void complete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the main looper so the receivers handle the broadcast before the caller's checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
