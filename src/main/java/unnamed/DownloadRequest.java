/*
 * Bundles a download's id, URL, file name and headers so they can be handed to a worker thread.
 */
package unnamed;

import java.util.Map;

/** What startDownload needs to run one download entry. */
public final class DownloadRequest {
    public final String id;
    public final String url;
    public final String fileName;
    /**
     * A raw map of headers, passed by reference to startDownload.
     */
    public final Map headers;

    public DownloadRequest(String id, String url, String fileName, Map headers) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.headers = headers;
    }
}
