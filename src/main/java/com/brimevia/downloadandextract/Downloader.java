package com.brimevia.downloadandextract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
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
            ReadableByteChannel rbc = Channels.newChannel(from.openStream());
            FileOutputStream fos = new FileOutputStream(to);
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            fos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
