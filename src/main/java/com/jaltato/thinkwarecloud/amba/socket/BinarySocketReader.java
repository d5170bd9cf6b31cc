/*
 * Receives a binary download from the socket stream, writes it to an in-memory buffer or a file in
 * the video directory, and posts progress and completion to the listener through the handler.
 * Chunks that arrive before beginDownload names a file are kept in a ByteArrayOutputStream.
 * beginDownload then creates the file, checks free space and moves that buffer into it. Completion
 * needs both all expected bytes and a checksum, so whichever of onBytesRead and endDownload comes
 * second calls reportDownloadDone. receivingBytes starts false, so clear must run before any chunk
 * is accepted.
 */
package com.jaltato.thinkwarecloud.amba.socket;

import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinarySocketReader extends SocketReader {
    private static final String logTag = "BinarySocketReader";
    /**
     * Null between downloads. It is created lazily by beginDownload or the first chunk, and
     * dropped by clear or after the done callback runs.
     */
    protected DownloadInfo downloadInfo;
    /**
     * Only clear sets this true; cancelDownloadingFile sets it false again.
     */
    private boolean receivingBytes;

    public BinarySocketReader(InputStream is, BinarySocketReaderListener listener) {
        super(is, listener);
    }

    /**
     * Joins the directory and filename by plain concatenation, creates the directory if needed,
     * and replaces any existing file with a new empty one. Failures are only logged.
     */
    private void prepareFile(String filename) {
        String filePath = AmbaFile.getVideoDir();
        downloadInfo.filename = filePath + filename;
        File directory = new File(filePath);
        boolean dirMade = directory.mkdirs();
        File file = new File(downloadInfo.filename);
        boolean fileCreated = false;
        try {
            if (file.exists()) {
                boolean deleted = file.delete();
                Logger.v(logTag, "deleted = " + deleted);
            }
            fileCreated = file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.v(logTag, directory + " made = " + dirMade + ". " + file + " created = " + fileCreated);
    }

    /**
     * Resolves both paths canonically, which removes .. segments, and requires the target to start
     * with the directory plus a separator. For example, ../x.mp4 resolves outside and gives false,
     * and the added separator stops a sibling such as videos2 from passing as videos. An
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(String dirPath, String filename) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            String target = new File(dirPath + filename).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens the file in append mode for each chunk and closes it again. An error is posted to
     * onErrorOccurred, but onBytesRead still counts the chunk.
     */
    protected void appendBytesToFile(byte[] bytes, int length) {
        try {
            OutputStream os = new FileOutputStream(downloadInfo.filename, true);
            os.write(bytes, 0, length);
            os.close();
        } catch (final Exception ex) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onErrorOccurred(ex);
                }
            });
        }
    }

    /**
     * Records the expected size. The first time a file name arrives for this download, it checks
     * the path, creates the file, checks free space and moves any buffered bytes into it. Returns
     * false on a bad path or too little space.
     */
    public boolean beginDownload(String filename, int totalBytes) {
        synchronized (this) {
            if (downloadInfo == null) {
                downloadInfo = new DownloadInfo();
            }
            downloadInfo.totalBytes = totalBytes;
            // A null name, or a second call once a name is set, only updates totalBytes.
            if (filename != null && downloadInfo.filename == null) {
                if (!isInsideDirectory(AmbaFile.getVideoDir(), filename)) {
                    Logger.e(logTag, "File name " + filename + " does not resolve inside the video directory");
                    return false;
                }
                prepareFile(filename);
                long space = AmbaFile.getAvailableBytes(downloadInfo.filename);
                // Five times the size is required; the long cast keeps 500,000,000 bytes from
                // overflowing int, since the product is 2,500,000,000.
                long neededSpace = (long) totalBytes * 5;
                if (space < neededSpace) {
                    Logger.e(logTag, "We have " + space + " bytes available. We need " + neededSpace + " bytes.");
                    return false;
                }
                // Flush bytes buffered before the file name was known
                if (downloadInfo.baos != null) {
                    byte[] bytes = downloadInfo.baos.toByteArray();
                    this.appendBytesToFile(bytes, bytes.length);
                    // From here on, chunks go to the file and onDownloadDone receives null bytes.
                    downloadInfo.baos = null;
                }
            }
            return true;
        }
    }

    /**
     * Deletes the partial file and forgets its name. Later chunks and progress posts are then
     * ignored until clear. A download with no file name yet is left untouched, buffer included.
     */
    public void cancelDownloadingFile() {
        synchronized (this) {
            if (downloadInfo == null || downloadInfo.filename == null) {
                Logger.v(logTag, "Doing nothing on cancelDownlaodFile()");
            } else {
                File deleteFile = new File(downloadInfo.filename);
                deleteFile.delete();

                downloadInfo.filename = null;
                receivingBytes = false;
            }
        }
    }

    /**
     * Discards any download state, logging how many buffered bytes are thrown away, and re-enables
     * receiving.
     */
    public void clear() {
        if (downloadInfo != null) {
            Logger.w(logTag, "Has ByteArrayOutputStream = " + (downloadInfo.baos != null));
            if (downloadInfo.baos != null) {
                byte[] bytes = downloadInfo.baos.toByteArray();
                Logger.v(logTag, "Waste Length = " + bytes.length);
            }
        }
        downloadInfo = null;
        receivingBytes = true;
    }

    /**
     * Stores the checksum and fills totalBytes only if it is still 0. It reports completion if the
     * bytes already counted equal the totalBytes argument; otherwise onBytesRead reports once the
     * remaining chunks arrive. With no DownloadInfo it does nothing.
     */
    public void endDownload(String checksum, int totalBytes) {
        synchronized (this) {
            if (downloadInfo != null) {
                downloadInfo.checksum = checksum;
                if (downloadInfo.totalBytes == 0) {
                    downloadInfo.totalBytes = totalBytes;
                }
                Logger.d(logTag, "2. total=" + downloadInfo.totalBytes + " down=" + downloadInfo.downloadedBytes + " checksum=" + downloadInfo.checksum);
                if (downloadInfo.downloadedBytes == totalBytes) {
                    reportDownloadDone();
                }
            }
        }
    }

    /**
     * Buffers each chunk in memory while no file name is known, otherwise appends it to the file.
     * It then adds the chunk's length to downloadedBytes and posts progress.
     */
    @Override
    protected void onBytesRead(byte[] bytes, int length) {
        synchronized (this) {
            if (!receivingBytes) {
                Logger.w(logTag, "receivesBytes is false on onBytesRead(" + length + ")");
                return;
            }

            if (downloadInfo == null) {
                downloadInfo = new DownloadInfo();
            }

            if (downloadInfo.filename == null) {
                if (downloadInfo.baos == null) {
                    Logger.i(logTag, "Creating a ByteArrayOutputStream() for " + length + " bytes");
                    downloadInfo.baos = new ByteArrayOutputStream();
                }
                downloadInfo.baos.write(bytes, 0, length);
            } else {

                appendBytesToFile(bytes, length);
            }

            downloadInfo.downloadedBytes = downloadInfo.downloadedBytes + length;
            if (downloadInfo.downloadedBytes == downloadInfo.totalBytes) {
                Logger.v(logTag, "Calling last reportProgress(): " + downloadInfo.totalBytes);
            }
            reportProgress(downloadInfo.downloadedBytes, downloadInfo.totalBytes);
            // With totalBytes 4096 and 1024-byte chunks, the fourth chunk reaches 4096 and reports
            // completion if the checksum is set. A count that passes the total never matches this
            // equality test.
            if (downloadInfo.downloadedBytes == downloadInfo.totalBytes) {
                Logger.d(logTag, "1. total=" + downloadInfo.totalBytes + " down=" + downloadInfo.downloadedBytes + " checksum=" + downloadInfo.checksum);
                if (downloadInfo.checksum != null) {
                    reportDownloadDone();
                }
            }
        }
    }

    /**
     * On the handler thread, passes the buffered bytes, or null when the data went to a file, to
     * onDownloadDone, then drops DownloadInfo so the next download starts fresh.
     */
    protected void reportDownloadDone() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The field is read when the post runs, so a clear before then leaves it null and
                // the post only logs.
                DownloadInfo savedDownloadInfo = downloadInfo;
                if (savedDownloadInfo == null) {
                    Logger.e(logTag, "DownloadInfo is null on reportDownloadDOne !!");
                    return;
                }
                byte[] bytes = null;
                if (savedDownloadInfo.baos != null) {
                    bytes = savedDownloadInfo.baos.toByteArray();
                }
                ((BinarySocketReaderListener) listener).onDownloadDone(bytes);

                downloadInfo = null;
            }
        });
    }

    /**
     * The receivingBytes check runs when the post executes, so progress queued before a cancel is
     * not delivered.
     */
    protected void reportProgress(final int downloadedBytes, final int totalBytes) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!receivingBytes) {
                    Logger.w(logTag, "ReceivesBytes is false on reportProgress/post(" + downloadedBytes + ")");
                    return;
                }
                if (downloadedBytes == totalBytes) {
                    Logger.v(logTag, "sending last progress: " + totalBytes);
                }
                ((BinarySocketReaderListener) listener).onDownloadProgress(downloadedBytes, totalBytes);
            }
        });
    }

    /**
     * Adds download progress and completion to the base reader callbacks.
     */
    public interface BinarySocketReaderListener extends SocketReader.SocketReaderListener {
        void onDownloadProgress(int downloadedBytes, int totalBytes);

        void onDownloadDone(byte[] bytes);
    }

    /**
     * State for one download: baos holds bytes while filename is null, filename is the full path
     * once beginDownload accepts it, and a non-null checksum means endDownload has run.
     */
    protected class DownloadInfo {
        public ByteArrayOutputStream baos;
        public int downloadedBytes;
        public int totalBytes;
        public String filename;
        public String checksum;
    }
}
