/*
 * Wraps the Android DownloadManager for a Unity game: request enqueues a download and records an
 * entry keyed by its download ID, and status calls report on it. When the system broadcasts a
 * completed download, the receiver copies the file from the download cache to the requested path,
 * deletes the cached copy, snapshots the status and notifies the Unity object with the remote URL.
 * Status queries use that snapshot once it exists, otherwise they query DownloadManager live, then
 * apply the entry's failure code and local path on top. The entry map is shared between the
 * broadcast thread and callers and is only read or changed inside synchronized blocks on itself.
 */
package com.ea.unitydownloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class UnityDownloader
{
    /**
     * Per-download bookkeeping kept alongside the DownloadManager record.
     */
    private class DownloadEntry
    {
        public long DownloadID;

        /**
         * Null when DownloadManager writes straight into the app's external files directory;
         * non-null means the receiver must copy the finished file here.
         */
        public String LocalDestination;
        public String RemoteURL;
        /**
         * Zero means no local failure; request sets 1000 when enqueue throws and the receiver sets
         * 1001 when the status read or the copy fails.
         */
        public int FailureReason;
        /**
         * Set only by the completion receiver; once present, updateStatus returns this snapshot
         * instead of querying DownloadManager.
         */
        public DownloadStatus CachedStatus;
        /**
         * Guards against handling the same completion broadcast twice.
         */
        public boolean HandledDownloadComplete;
    }

    private final DownloadManager m_DownloadManager;

    /**
     * Keyed by download ID; a failed enqueue is stored under ID 0.
     */
    private final HashMap<Long, DownloadEntry> m_DownloadEntries = new HashMap<Long, DownloadEntry>();

    /**
     * Assigned by the constructor, so the last constructed instance is the one the receiver and
     * instance() use.
     */
    private static UnityDownloader s_Instance;

    private String m_DownloadNotificationTitle;

    private static final String TAG = "UnityDL";
    private static final String UNITY_MESSAGE_GAMEOBJECT_NAME = "UnityDownloader";
    private static final String UNITY_MESSAGE_METHOD_NAME = "OnFileDownloaded";
    private BroadcastReceiver m_DownloadCompleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // IDs with no entry in the map, including ones from other apps' downloads or cancelled
            // ones, fall through and are ignored.
            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            UnityDownloader downloader = UnityDownloader.instance();

            DownloadEntry entry = null;
            synchronized (downloader.m_DownloadEntries)
            {
                entry = downloader.m_DownloadEntries.get(downloadID);
            }

            if (entry != null && !entry.HandledDownloadComplete)
            {
                if (entry.LocalDestination != null)
                {
                    boolean copyResult = false;

                    DownloadStatus status = new DownloadStatus();
                    status.DownloadID = downloadID;

                    // Reads the record before the cached file is deleted below, so the snapshot
                    // still holds the cache URI, final status and byte counts.
                    copyResult = internalUpdateStatus(status);
                    if (copyResult)
                    {
                        Uri downloadCacheLocation = Uri.parse(status.LocalURL);
                        if (status.Status == DownloadManager.STATUS_SUCCESSFUL)
                        {
                            File destFile = new File(entry.LocalDestination);
                            copyResult = downloader.copyDownloadTo(downloadCacheLocation, destFile);
                        }

                        // Remove the file from the download cache location
                        context.getContentResolver().delete(downloadCacheLocation, null, null);

                        entry.CachedStatus = status;
                    }

                    if (!copyResult)
                    {
                        // Set an error state on the download information
                        entry.FailureReason = 1001;
                    }
                }

                // Sent for failures too, and also for direct external downloads that skip the
                // copy; the argument is the remote URL, not the ID.
                UnityPlayer.UnitySendMessage(UNITY_MESSAGE_GAMEOBJECT_NAME, UNITY_MESSAGE_METHOD_NAME, entry.RemoteURL);

                entry.HandledDownloadComplete = true;
            }
        }
    };

    public UnityDownloader()
    {
        if (s_Instance != null)
        {
            Log.w(TAG, String.format("Multiple instances of %s created!", getClass().getName()));
        }

        // Requires UnityPlayer.currentActivity to be set, since the receiver registration and the
        // service lookup below both use it.
        s_Instance = this;

        // Set up a receiver for COMPLETE notifications from DownloadManager
        Context currentActivity = UnityPlayer.currentActivity;
        currentActivity.registerReceiver(m_DownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        m_DownloadManager = (DownloadManager)currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Lazily creates the singleton; not synchronized, so the first call should come from one
     * thread.
     */
    public static UnityDownloader instance()
    {
        if (s_Instance == null)
        {
            s_Instance = new UnityDownloader();
        }

        return s_Instance;
    }

    /**
     * Only affects requests made after this call; until then the notification title is null.
     */
    public void setDownloadNotificationTitle(String newTitle)
    {
        m_DownloadNotificationTitle = newTitle;
    }

    public long request(String remoteURL, String localPath, boolean allowOverMetered)
    {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(remoteURL));
        // Downloads are kept out of the downloads list, barred over roaming, and show a
        // notification while running.
        request.setVisibleInDownloadsUi(false); // Prevent from appearing in the user's downloads list
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(m_DownloadNotificationTitle);

        // API 16 and later have a direct metered flag; older versions instead get a network mask,
        // e.g. allowOverMetered false gives NETWORK_WIFI only, true gives NETWORK_WIFI |
        // NETWORK_MOBILE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            request.setAllowedOverMetered(allowOverMetered);
        }
        else
        {
            int allowedTypes = DownloadManager.Request.NETWORK_WIFI;
            if (allowOverMetered)
            {
                allowedTypes |= DownloadManager.Request.NETWORK_MOBILE;
            }
            request.setAllowedNetworkTypes(allowedTypes);
        }

        // When the target lies inside the app's external files directory, let the DownloadManager
        // write it there directly and avoid the extra (local) copy.
        boolean downloadCopiedDirectly = false;
        // A do/while(false) so each failed check can break out to the copy-afterwards path with
        // downloadCopiedDirectly still false.
        do
        {
            if (!isExternalStorageWritable()) break;

            File externalDir = UnityPlayer.currentActivity.getExternalFilesDir(null);
            if (externalDir == null) break;

            String externalPath = externalDir.getAbsolutePath();

            // A prefix test up to the separator, so a sibling such as ".../files2" stays outside.
            // With "/sdcard/Android/data/app/files" and "/sdcard/Android/data/app/files/a/b.bin",
            // the subpath becomes "/a/b.bin".
            if (!localPath.startsWith(externalPath + File.separator)) break;

            // The leading separator is kept; the subpath is resolved under the external files
            // directory.
            localPath = localPath.substring(externalPath.length());
            request.setDestinationInExternalFilesDir(UnityPlayer.currentActivity, null, localPath);
            downloadCopiedDirectly = true;
        }
        while (false);

        DownloadEntry entry = new DownloadEntry();
        entry.DownloadID = 0;
        entry.FailureReason = 0;
        entry.RemoteURL = remoteURL;
        // Leaving LocalDestination null tells the receiver no copy is needed.
        if (!downloadCopiedDirectly)
        {
            entry.LocalDestination = localPath;
        }

        try
        {
            // If enqueue throws, the ID stays 0, the entry is still stored under key 0 with
            // failure code 1000, and 0 is returned to the caller.
            entry.DownloadID = m_DownloadManager.enqueue(request);
        }
        catch (Exception e)
        {
            Log.e(TAG, String.format("Error while requesting download of '%s': %s", remoteURL, e.getMessage()));

            entry.FailureReason = 1000;
        }

        synchronized (m_DownloadEntries)
        {
            m_DownloadEntries.put(entry.DownloadID, entry);
        }

        return entry.DownloadID;
    }

    /**
     * Returns true only when DownloadManager removed exactly one record; the local entry is
     * dropped either way, so later completion broadcasts for this ID are ignored.
     */
    public boolean cancel(long downloadID)
    {
        boolean result = true;

        int count = m_DownloadManager.remove(downloadID);
        if (count != 1)
        {
            result = false;
        }

        synchronized (m_DownloadEntries)
        {
            m_DownloadEntries.remove(downloadID);
        }

        return result;
    }

    /**
     * The caller must set status.DownloadID; the other fields are filled in. Returns false only
     * when there is no snapshot and DownloadManager has no record for the ID.
     */
    public boolean updateStatus(DownloadStatus status)
    {
        // First, look to see if we can locate an entry for the corresponding downloadID
        DownloadEntry entry = null;
        synchronized (m_DownloadEntries)
        {
            entry = m_DownloadEntries.get(status.DownloadID);
        }

        if (entry != null && entry.CachedStatus != null)
        {
            status.copyFrom(entry.CachedStatus);
        }
        else
        {
            // Query the DownloadManager class for information about the requested DownloadID
            if (!internalUpdateStatus(status))
            {
                return false;
            }
        }

        if (entry != null)
        {
            // If we have an entry that knows something else about the download, apply that overriding info

            if (entry.FailureReason > 0)
            {
                // A local failure code overrides whatever DownloadManager reported, e.g. a
                // successful transfer whose copy failed reads as STATUS_FAILED with reason 1001.
                status.Status = DownloadManager.STATUS_FAILED;
                status.Reason = entry.FailureReason;
            }

            try
            {
                if (entry.LocalDestination != null)
                {
                    // Reports the copy destination instead of the deleted cache URI.
                    status.LocalURL = new File(entry.LocalDestination).toURI().toURL().toString();
                    status.LocalURL = status.LocalURL.replaceFirst("^file:/([^/])", "file:///$1");
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, String.format("Error while converting '%s' to URL: %s", entry.LocalDestination, e.getMessage()));
            }
        }

        return true;
    }

    /**
     * Returns null instead of false when the status can't be found.
     */
    public DownloadStatus getStatusByID(long downloadID)
    {
        DownloadStatus result = new DownloadStatus();
        result.DownloadID = downloadID;

        if (!updateStatus(result))
        {
            result = null;
        }

        return result;
    }

    /**
     * A null remoteURL matches entries whose RemoteURL is also null.
     */
    public DownloadStatus getStatusByURL(String remoteURL)
    {
        long downloadID = 0;

        // Try to find a downloadID in our list with a matching remoteURL
        synchronized (m_DownloadEntries)
        {
            for (DownloadEntry current : m_DownloadEntries.values())
            {
                if (remoteURL == null ? current.RemoteURL != null : !remoteURL.equals(current.RemoteURL))
                {
                    continue;
                }

                // The last match seen is remembered, so if every match has failed or finished, the
                // one visited last wins; HashMap order decides which that is.
                downloadID = current.DownloadID;

                // Keep looking past entries that have already failed or finished
                boolean keepLooking = current.FailureReason > 0
                        || (current.CachedStatus != null && current.CachedStatus.Status == DownloadManager.STATUS_FAILED)
                        || (current.CachedStatus != null && current.CachedStatus.Status == DownloadManager.STATUS_SUCCESSFUL);

                if (!keepLooking)
                {
                    break;
                }
            }
        }

        DownloadStatus result;
        // Zero means no entry with this URL was found.
        if (downloadID == 0)
        {
            // Not found
            result = null;
        }
        else
        {
            result = getStatusByID(downloadID);
        }

        return result;
    }

    /* Determines whether or not external storage is both available and writable */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Fills every field except DownloadID from the first matching DownloadManager row; the cursor
     * is closed by try-with-resources.
     */
    private boolean internalUpdateStatus(DownloadStatus status)
    {
        // Query the DownloadManager class for information about the requested DownloadID
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(status.DownloadID);

        try (Cursor cursor = m_DownloadManager.query(query))
        {
            // A null cursor or an empty result, such as for an unknown or removed ID, returns
            // false and leaves the status untouched.
            if (cursor == null || !cursor.moveToFirst())
            {
                Log.w(TAG, String.format("[UnityDownloader.internalUpdateStatus] Unable to locate download id=%d", status.DownloadID));
                return false;
            }

            status.RemoteURL = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            status.LocalURL = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            status.Status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            status.Reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            status.BytesReceived = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            status.TotalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            return true;
        }
    }

    /**
     * Streams the cached download into destFile in 8 KiB chunks, creating or truncating it; any
     * exception, including a missing source, returns false and is logged.
     */
    private boolean copyDownloadTo(Uri downloadCacheLocation, File destFile)
    {
        try
        {
            Context currentActivity = UnityPlayer.currentActivity;

            try (InputStream inputStream = currentActivity.getContentResolver().openInputStream(downloadCacheLocation))
            {
                try (FileOutputStream outputStream = new FileOutputStream(destFile))
                {
                    byte[] buffer = new byte[8 * 1024];
                    int bytesRead;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((bytesRead = inputStream.read(buffer)) >= 0)
                    {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
            }

            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, String.format("[UnityDownloader.copyDownloadTo] %s encountered copying '%s' to '%s': %s",
                    e.getClass().getName(), downloadCacheLocation, destFile, e.getMessage()));

            return false;
        }
    }
}
