/*
 * Serializable so it can travel in broadcast extras; Gson stores it by its public fields in
 * DataProvider.
 */
package net.melvirix.android.jade.service.download;

import java.io.Serializable;

/** Download state of one pinned experience. */
public class DownloadProgress implements Serializable {
    public enum State { PENDING, DOWNLOADED, FAILED, CANCELLED }

    public String _id;
    public State state;
    public int downloadedFiles;
    public int totalFiles;

    public DownloadProgress(String id) {
        _id = id;
    }
}
