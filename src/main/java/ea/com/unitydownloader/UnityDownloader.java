package ea.com.unitydownloader;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks downloads enqueued with DownloadManager and reports their completion to Unity by remote
 * URL. The tracked list is mirrored in downloads.tsv so downloads survive a restart. Every read or
 * change of m_DownloadEntries happens while synchronized on that list.
 */
public class UnityDownloader
{
    private static final String TAG = "UnityDL";

    // Metadata about a particular download we have asked Android to perform
    private class DownloadEntry
    {
        public long DownloadID;             // The numerical ID used by the DownloadManager service
        public String RemoteURL;
        public String LocalPath;
    }

    /**
     * The file has one line per entry: ID, remote URL and local path, separated by tabs. A line
     * that does not split into exactly three fields is skipped when read.
     */
    private static final String DOWNLOADS_FILENAME = "downloads.tsv";   // The name of the file containing all active downloads 

    // The name of the C# class and the name of the MonoBehaviour instance in the scene we wish to notify
    private static final String UNITY_MESSAGE_GAMEOBJECT_NAME = "UnityDownloader";
    private static final String UNITY_MESSAGE_METHOD_NAME = "OnFileDownloaded";
    
    private static UnityDownloader s_Instance;                  // Singleton instance to provide access to Unity
    private final List<DownloadEntry> m_DownloadEntries;        // List of all active download entries that we are currently tracking internally
    private final DownloadManager m_DownloadManager;            // Reference to the service used to perform the actual downloads
    private String m_DownloadNotificationTitle;                 // The string to display in the system UI when this download is active  
    
    public static UnityDownloader instance()
    {
        if (s_Instance == null)
        {
            s_Instance = new UnityDownloader();
        }

        return s_Instance;
    }
    
    /**
     * Requires UnityPlayer.currentActivity to be set. Each construction registers another receiver
     * and replaces s_Instance. All receivers act on the current instance, so each download is
     * still reported once.
     */
    public UnityDownloader()
    {
        if (s_Instance != null)
            Log.w(TAG, String.format("Multiple instances of %s created!", this.getClass().getName()));
        s_Instance = this;
        
        m_DownloadEntries = new ArrayList<DownloadEntry>();

        // Cache a reference to the Unity activity
        final Activity currentActivity = UnityPlayer.currentActivity;
        
        // Register for callbacks from the DownloadManager which will tell us when a download has completed
        currentActivity.registerReceiver(m_DownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Cache a reference to the DownloadManager service so we can call it to initiate and cancel downloads
        m_DownloadManager = (DownloadManager) currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);

        // Restore in progress download ids
        synchronized (m_DownloadEntries)
        {
            // Replaces the list, so entries from an earlier instance are reloaded from the file
            // rather than carried over.
            readDownloadsFromFile();
        }
    }

    public void setDownloadNotificationTitle(String notificationTitle)
    {
        m_DownloadNotificationTitle = notificationTitle;
    }
    
    // Used to return the location from where we wish the files to be saved
    public static String getPersistentDataPath()
    {
        // Falls back to internal storage only when getExternalFilesDir returns null.
        // getDownloadsFilePath chooses its directory by mount state instead, so the two locations
        // can differ.
        Context context = UnityPlayer.currentActivity;

        // Set the path to the external data directory provided by the Context, if one exists
        File externalDataDir = context.getExternalFilesDir(null);

        // Otherwise, save the files to the internal storage area
        if (externalDataDir == null) externalDataDir = context.getFilesDir();

        // Return the path of the destination directory
        return externalDataDir.getPath();
    }
    
    // Used to initiate a download of the provided file to a localPath
    // Returns the ID used by the DownloadManager service to identify this download
    public long request(String url, String localPath, boolean allowMobileData)
    {
        final File localFile = new File(localPath);
        
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setVisibleInDownloadsUi(false);
        request.setAllowedOverMetered(allowMobileData);
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setDestinationUri(Uri.fromFile(localFile));
        // Null unless setDownloadNotificationTitle was called before this request.
        request.setTitle(m_DownloadNotificationTitle);

        long downloadID = m_DownloadManager.enqueue(request);
        
        DownloadEntry entry = new DownloadEntry();
        entry.DownloadID = downloadID;
        entry.RemoteURL = url;
        // Stored as an absolute path so the persisted line stays valid whatever the working
        // directory.
        entry.LocalPath = localFile.getAbsolutePath();
        
        synchronized (m_DownloadEntries)
        {
            m_DownloadEntries.add(entry);
            
            // The file is rewritten in full on every change so it always matches the list.
            writeDownloadsToFile();
        }
        
        return downloadID;
    }
    
    // Used to cancel the current download associated with a particular download ID
    // Returns success if the download was cancelled
    public boolean cancel(long downloadId)
    {
        // remove returns the number of downloads removed, so 1 means this ID existed. The tracked
        // entry is dropped even when nothing was removed.
        boolean success = (m_DownloadManager.remove(downloadId) == 1);

        // We must remove this download from our internal list and update the file
        synchronized (m_DownloadEntries)
        {
            DownloadEntry match = null;
            for (DownloadEntry entry : m_DownloadEntries)
            {
                if (entry.DownloadID == downloadId)
                {
                    match = entry;
                    break;
                }
            }
            
            if (match != null)
            {
                m_DownloadEntries.remove(match);
                writeDownloadsToFile();
            }
        }
        
        return success;
    }
    
    // Query the system for the current state of the provided download and update the provided
    // status object so that it contains relevant information such as the state of the download
    // number of bytes currently downloaded, the total number of bytes in the file etc.
    public boolean updateStatus(DownloadStatus status)
    {
        DownloadManager.Query query = new DownloadManager.Query();

        // Restrict the query to the download identified by the provided status
        query.setFilterById(status.DownloadID);

        // Returns false when DownloadManager no longer knows the ID. In that case only
        // status.DownloadID is left set, and the other fields are unchanged.
        try (Cursor cursor = m_DownloadManager.query(query))
        {
            // Check if the query returned at least one entry of data
            if (!cursor.moveToFirst())
            {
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
    
    // Used to return a copy of the download status via the current download ID
    public DownloadStatus getStatusByID(long downloadID)
    {
        DownloadStatus status = new DownloadStatus();
        status.DownloadID = downloadID;
        
        boolean success = updateStatus(status);
        if (success)
        {
            return status;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Finds the first tracked entry with this URL. Completed or cancelled downloads are no longer
     * tracked, so they return null. The status query runs outside the lock.
     */
    public DownloadStatus getStatusByURL(String url)
    {
        // If the download URL was found return a new instance of the current status
        long downloadID = 0;
        synchronized (m_DownloadEntries)
        {
            for (DownloadEntry entry : m_DownloadEntries)
            {
                if (entry.RemoteURL.equals(url))
                { 
                    downloadID = entry.DownloadID;
                    break;
                }
            }
        }

        // ID 0 serves as "not found", so an entry with ID 0 would never be returned.
        if (downloadID == 0)
        {
            return null;
        }
        else
        {
            return getStatusByID(downloadID);
        }
    }
    
    /**
     * Caller must hold the m_DownloadEntries lock. A missing file leaves the list empty. On a read
     * error, entries parsed before the error are kept.
     */
    private void readDownloadsFromFile()
    {
        m_DownloadEntries.clear();
        
        File downloadsFile = new File(getDownloadsFilePath());
        if (downloadsFile.exists())
        {
            try (BufferedReader br = new BufferedReader(new FileReader(downloadsFile.getAbsolutePath())))
            {
                String line;
                while((line = br.readLine()) != null)
                {
                    DownloadEntry entry = parseDownloadEntry(line);
                    if (entry != null)
                    {
                        m_DownloadEntries.add(entry);
                    }
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, e.getMessage());
            }
        }
    }
    
    /**
     * Caller must hold the m_DownloadEntries lock. The existing file is truncated. Failures are
     * only logged, so the file can then lag behind the list.
     */
    private void writeDownloadsToFile()
    {
        String downloadsFilePath = getDownloadsFilePath();
        
        try(BufferedWriter bw = new BufferedWriter(new FileWriter(downloadsFilePath, false)))
        {
            for (DownloadEntry entry : m_DownloadEntries)
            {
                bw.write(String.format("%d\t%s\t%s\n", entry.DownloadID, entry.RemoteURL, entry.LocalPath));
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, e.getMessage());
        }        
    }
    
    private static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }    
    
    private static String getDownloadsFilePath()
    {
        final Context context = UnityPlayer.currentActivity;
        // The directory depends on the storage state at call time. Reads and writes reach the same
        // file only while that state stays unchanged.
        final File privateRootDirectory = isExternalStorageWritable() ? context.getExternalFilesDir(null) : context.getFilesDir();
        
        return privateRootDirectory.getAbsolutePath() + File.separatorChar + DOWNLOADS_FILENAME;
    }
    
    private DownloadEntry parseDownloadEntry(String entryString)
    {
        String[] split = entryString.split("\t");
        if (split.length != 3)
        {
            return null;
        }
            
        try
        {
            long downloadID = Long.parseLong(split[0]);
            
            DownloadEntry entry = new DownloadEntry();
            entry.DownloadID = downloadID;
            entry.RemoteURL = split[1];
            entry.LocalPath = split[2];
            return entry;
        }
        catch(NumberFormatException e)
        {
            // Unable to parse download ID
        }
        
        return null;
    }
    
    // BroadcastReceiver to receive callbacks from the download service
    private BroadcastReceiver m_DownloadCompleteReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            // Defaults to 0 when the extra is absent, which matches only an entry with ID 0.
            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            
            DownloadEntry matchedEntry = null;
            
            // ACTION_DOWNLOAD_COMPLETE is also sent for failed downloads, so Unity must check the
            // status itself. Untracked IDs are ignored.
            UnityDownloader downloader = UnityDownloader.instance();
            synchronized (downloader.m_DownloadEntries)
            {
                for (DownloadEntry entry : downloader.m_DownloadEntries)
                {
                    if (entry.DownloadID == downloadID)
                    {
                        matchedEntry = entry;
                        break;
                    }
                }
                
                if (matchedEntry != null)
                {
                    // Notify Unity that the file has been downloaded
                    UnityPlayer.UnitySendMessage(UNITY_MESSAGE_GAMEOBJECT_NAME, UNITY_MESSAGE_METHOD_NAME, matchedEntry.RemoteURL);
                    
                    // Remove this entry and update the file
                    downloader.m_DownloadEntries.remove(matchedEntry);
                    downloader.writeDownloadsToFile();
                }
            }
        }
    };
}
