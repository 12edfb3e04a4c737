/*
 * Checks that UnityDownloader tracks each DownloadManager request by its id and by its remote URL.
 * The table is saved as downloads.tsv under the persistent data path, so a new instance sees the
 * same downloads. A completion broadcast for a tracked id sends OnFileDownloaded to the game once
 * and drops the entry.
 */
package ea.com.unitydownloader;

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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** The downloader in ea.com.unitydownloader, whose tracked downloads live on in downloads.tsv. */
@RunWith(RobolectricTestRunner.class)
public class UnityDownloaderTest {
    private static final String URL = "https://cdn.example.com/packs/pack2.bin";

    private ZindagiActivity activity;
    private File target;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(ZindagiActivity.class).setup().get();
        // Storage is marked as mounted before the persistent data path is taken.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        target = new File(UnityDownloader.getPersistentDataPath(), "pack2.bin");
        // Robolectric numbers downloads from 0; DownloadManager's ids start at 1, and 0 means none here.
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(
                new DownloadManager.Request(Uri.parse("https://cdn.example.com/first")));
    }

    @Test
    public void requestIsTrackedByIdAndUrlUntilCancelled() {
        UnityDownloader downloader = new UnityDownloader();
        long id = downloader.request(URL, target.getPath(), true);
        DownloadStatus status = downloader.getStatusByID(id);
        assertEquals(URL, status.RemoteURL);
        // The local URL is stored as the file URI of the target path.
        assertEquals(Uri.fromFile(target).toString(), status.LocalURL);
        assertEquals(id, downloader.getStatusByURL(URL).DownloadID);
        assertNull(downloader.getStatusByURL("https://cdn.example.com/other.bin"));

        // Cancelling removes the entry from both lookups. A second cancel returns false because
        // the id is no longer tracked.
        assertTrue(downloader.cancel(id));
        assertNull(downloader.getStatusByID(id));
        assertNull(downloader.getStatusByURL(URL));
        assertFalse(downloader.cancel(id));
    }

    @Test
    public void trackedDownloadsComeBackInANewInstance() throws Exception {
        // A separate instance reads back the same id, so the request was already written out when
        // it was made.
        long id = new UnityDownloader().request(URL, target.getPath(), false);
        assertEquals(id, new UnityDownloader().getStatusByURL(URL).DownloadID);

        File tsv = new File(UnityDownloader.getPersistentDataPath(), "downloads.tsv");
        // A line with no tabs and a line whose id field is x give no entries, so after reloading
        // the URL is unknown.
        Files.write(tsv.toPath(), ("not a line\nx\t" + URL + "\t" + target + "\n").getBytes(StandardCharsets.UTF_8));
        assertNull(new UnityDownloader().getStatusByURL(URL));
    }

    @Test
    public void completionTellsTheGameAndStopsTracking() {
        UnityDownloader downloader = new UnityDownloader();
        long id = downloader.request(URL, target.getPath(), true);
        // A completion for an id that is not tracked sends nothing.
        complete(id + 100);
        assertTrue(UnityMessages.all().isEmpty());

        complete(id);
        // The repeated broadcast finds no entry, so the game hears only once. A new instance no
        // longer sees the URL either, so the removal was saved.
        complete(id);
        assertEquals(Collections.singletonList("UnityDownloader.OnFileDownloaded(" + URL + ")"), UnityMessages.all());
        assertNull(downloader.getStatusByURL(URL));
        assertNull(new UnityDownloader().getStatusByURL(URL));
    }

    private void complete(long id) {
        // Completion arrives as a broadcast carrying EXTRA_DOWNLOAD_ID. Idling the main looper
        // delivers it before the checks.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
