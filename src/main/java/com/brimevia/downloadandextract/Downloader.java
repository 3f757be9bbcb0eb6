/*
 * Copies the bytes behind a URL into a local file when run. The target is made canonical once, at
 * construction. After the copy, the byte count is checked against the length the server reports.
 * On any I/O failure the partial file is deleted and the error is rethrown unchecked, so it
 * propagates out of run to the caller.
 */
package com.brimevia.downloadandextract;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * Downloads a file from a URL to a local file.
 */
public class Downloader implements Runnable {
    public URL from;
    public File to;
    
    public Downloader(URL from, File to) {
        this.from = from;
        try {
            this.to = to.getCanonicalFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void run() {
        try {
            Out.println("Downloading file from site: " + from + ", to local file: " + to.getCanonicalPath());
            URLConnection connection = from.openConnection();
            try (ReadableByteChannel rbc = Channels.newChannel(connection.getInputStream());
                    FileOutputStream fos = new FileOutputStream(to)) {
                long length = fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                long expected = connection.getContentLengthLong();
                // getContentLengthLong gives -1 when no length is known, so the check runs only
                // for a known length; for example, 900 of 1000 bytes raises EOFException.
                if(expected >= 0 && length != expected)
                    throw new EOFException("Downloaded " + length + " of " + expected + " bytes from " + from);
            }
        } catch (IOException ex) {
            // Deleting first means a failed or short download never leaves a zip that a later step
            // could read.
            to.delete();
            throw new UncheckedIOException(ex);
        }
    }
}
