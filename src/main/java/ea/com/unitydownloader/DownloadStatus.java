package ea.com.unitydownloader;

// Class which contains data describing the details of a particular download
public class DownloadStatus
{
    public long DownloadID;     // The numerical ID used by the DownloadManager service
    public String RemoteURL;
    public String LocalURL;
    /**
     * Status and Reason hold DownloadManager COLUMN_STATUS and COLUMN_REASON values.
     */
    public int Status;
    public int Reason;
    public long BytesReceived;
    public long TotalBytes;
}
