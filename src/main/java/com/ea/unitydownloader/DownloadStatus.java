/*
 * Plain holder for one download's state: its ID, remote and local URLs, status and reason codes
 * and byte counts; copyFrom overwrites every field from another instance, including DownloadID.
 */
package com.ea.unitydownloader;

public class DownloadStatus
{
    public long DownloadID;
    public String RemoteURL;
    public String LocalURL;
    public int Status;
    public int Reason;
    public long BytesReceived;
    public long TotalBytes;

    public void copyFrom(DownloadStatus other)
    {
        DownloadID = other.DownloadID;
        RemoteURL = other.RemoteURL;
        LocalURL = other.LocalURL;
        Status = other.Status;
        Reason = other.Reason;
        BytesReceived = other.BytesReceived;
        TotalBytes = other.TotalBytes;
    }
}
