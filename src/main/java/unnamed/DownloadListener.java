package unnamed;

import java.io.File;

public interface DownloadListener {
    /**
     * Raw downloaded and total counts arrive alongside a separate progress value.
     */
    void onDownloadProgress(int downloaded, int total, int progress, File file);

    void onDownloadStateChanged(int state, DownloadTask task);
}
