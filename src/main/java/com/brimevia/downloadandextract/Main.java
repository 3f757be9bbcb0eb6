/*
 * Checks the working directory for a fixed list of project files and folders. Only when some are
 * absent does it download a source zip and restore each missing item from it. The version is read
 * from build.properties and names both the remote path and the local zip. The download runs to
 * completion before extraction, since each Extractor reads that zip, and the zip is deleted
 * afterwards.
 */
package com.brimevia.downloadandextract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Checks for the required project files and, if any are missing, downloads the
 * forge-version-src.zip file and extracts the missing files from it.
 */
public class Main {
    /**
     * The names are relative to the working directory and are also used as paths inside the zip,
     * so a folder such as src is restored with all its contents.
     */
    public static String[] requiredFiles = new String[] {
        "eclipse",
        "gradle",
        "src",
        "build.gradle",
        "gradlew",
        "gradlew.bat"
    };
    
    public static void main(String[] args) throws FileNotFoundException, IOException {
        Out.println("Searching for missing files...");
        ArrayList<String> missingFiles = new ArrayList<String>();
        for(String s : requiredFiles) {
            File f = new File(s);
            if(!f.exists()) {
                Out.println("Missing file: " + s);
                missingFiles.add(s);
            } else {
                Out.println("Found file: " + s);
            }
        }
        if(!missingFiles.isEmpty()) {
            Properties p = new Properties();
            // If build.properties is absent, the FileNotFoundException leaves main before anything
            // is downloaded.
            try (FileInputStream in = new FileInputStream(new File("build.properties"))) {
                p.load(in);
            }
            String version = p.getProperty("minecraft.version", "1.7.10-10.13.0.1189");
            File zipFile = new File("forge-" + version + "-src.zip");
            new Downloader(
                new URL("http://files.minecraftforge.net/maven/net/minecraftforge/forge/" + version + "/forge-" + version + "-src.zip"), 
                zipFile).run();
            Out.println("Extracting Files...");
            for(String toExtract : missingFiles) {
                File extractFile = new File(toExtract);
                new Extractor(zipFile, toExtract, extractFile).run();
            }
            if(!zipFile.delete())
                Out.println("Unable to delete " + zipFile.getCanonicalPath());
        } else {
            Out.println("No missing files.");
        }
    }
}
