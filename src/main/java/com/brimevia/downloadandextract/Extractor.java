/*
 * Reads a zip archive once, as a stream, and writes out either a single entry or every file under
 * a folder prefix. An entry whose name equals pathInZip goes to the target file itself. A name
 * that continues past a '/' is made relative to that folder and placed under the target directory.
 * isInside keeps every computed path within the target, mkFile prepares parent directories, and
 * copy streams the current entry's bytes.
 */
package com.brimevia.downloadandextract;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A zip file extractor.
 */
public class Extractor implements Runnable {
    public File from;
    public String pathInZip;
    public File to;
    
    public Extractor(File fromZip, String pathInZip, File to) {
        this.from = fromZip;
        this.pathInZip = pathInZip;
        // Entry names are compared with startsWith, so a leading slash is removed first: "/src"
        // becomes "src".
        if(this.pathInZip.startsWith("/"))
            this.pathInZip = this.pathInZip.replaceFirst("/", "");
        try {
            this.to = to.getCanonicalFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void run() {
        try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(from)))) {
            ZipEntry ze;
            while ((ze = zipIn.getNextEntry()) != null) {
                String zeName = ze.getName();
                // Directory entries are skipped because mkFile creates any parent folders a file
                // needs.
                if(zeName.startsWith(pathInZip) && !ze.isDirectory()) {
                    boolean isInDir = !zeName.equals(pathInZip);
                    // Rejects entries that only share a prefix. With pathInZip "src", the entry
                    // "srcfoo.txt" has 'f' at index 3 and is skipped, while "src/a.java" has '/'
                    // there and is kept.
                    if(isInDir && !pathInZip.endsWith("/") && zeName.charAt(pathInZip.length()) != '/')// Is not in dir
                        continue;
                    if(isInDir) {// Is inside a folder
                        // The slash is added to the field itself, so it persists for later
                        // entries, and the replacement below turns "src/a.java" into "a.java".
                        if(!pathInZip.endsWith("/"))
                            pathInZip += "/";
                        File target = new File(to, zeName.replaceFirst(Matcher.quoteReplacement(pathInZip), ""));
                        // An entry such as "src/../../x" resolves outside the target once made
                        // canonical, so it is skipped.
                        if(!isInside(to, target))
                            continue;
                        Out.println("Extracting file: " + ze.getName() + " in zip, to local file: " + target.getCanonicalPath());
                        mkFile(target);
                        FileOutputStream entryOut = new FileOutputStream(target);
                        // ZipInputStream signals end of stream at the end of each entry, so copy
                        // writes only the current entry.
                        copy(zipIn, entryOut);
                        entryOut.close();
                    } else {// Is individual file
                        Out.println("Extracting file: " + ze.getName() + " in zip, to local file: " + to.getCanonicalPath());
                        mkFile(to);
                        FileOutputStream fileOut = new FileOutputStream(to);
                        copy(zipIn, fileOut);
                        fileOut.close();
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling such as /out2 from matching the base /out.
        if(!basePath.endsWith(File.separator))
            basePath += File.separator;
        return f.getCanonicalPath().startsWith(basePath);
    }
    
    private void mkFile(File f) {
        if(!f.getParentFile().exists())
            f.getParentFile().mkdirs();
        if(!f.exists())
            try {
                f.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
    }
    
    private void copy(InputStream in, FileOutputStream out) {
        ReadableByteChannel rbc = Channels.newChannel(in);
        try {
            out.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
