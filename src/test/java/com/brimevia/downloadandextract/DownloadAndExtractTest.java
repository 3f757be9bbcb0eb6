/*
 * Tests the download-and-extract program by running its Main as a child JVM inside a temporary
 * folder, with plain HTTP routed through a proxy setting to an in-process HttpServer that plays
 * the Forge maven. Each test lays out a folder, serves a zip or a failing response, and checks the
 * child's output, exit status and the files left behind. One test calls Extractor directly on a
 * zip on disk. The server field is shared by the helpers and is stopped after every test and
 * before every new serve.
 */
package com.brimevia.downloadandextract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadAndExtractTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds the running server so serve can replace it and stopServer can shut it down; it stays
     * null in tests that never serve.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Tests that run Main without serving leave server null, so there is nothing to stop.
        if (server != null)
            server.stop(0);
    }

    /** A zip of the given entry names, each followed by its text. */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        // Arguments alternate name and text, so an odd count ends in an
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndTexts[i]));
            out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        // Closing finishes the zip by writing its central directory; without it the bytes could
        // not be read back as a zip.
        out.close();
        return bytes.toByteArray();
    }

    private static void write(File dir, String path, String text) throws IOException {
        // Parent folders are made first so a path such as src/Mine.java can be written into an
        // empty folder.
        new File(dir, path).getParentFile().mkdirs();
        Files.write(new File(dir, path).toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File dir, String path) throws IOException {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), "UTF-8");
    }

    /** Serves body at path under the given Content-Length, 404 elsewhere; returns the port. */
    private int serve(String path, byte[] body, long length) throws IOException {
        stopServer();
        // Port 0 lets the system choose a free port, which is returned for the child's proxy
        // setting.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The child uses this server as its HTTP proxy, so the request URI holds the whole URL
            // and only its path is compared.
            boolean found = exchange.getRequestURI().getPath().equals(path);
            // length can differ from body.length, which lets a test announce more bytes than it
            // sends; -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** Main resolves its files against the working folder, so it runs as a child java process in dir. */
    private static String runMain(File dir, int proxyPort, int exitStatus) throws Exception {
        // The proxy properties send the child's HTTP download to the local server; port 1 in the
        // first test points at no server started here.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dhttp.proxyHost=localhost",
            "-Dhttp.proxyPort=" + proxyPort, "-cp", System.getProperty("java.class.path"), Main.class.getName())
            .directory(dir).redirectErrorStream(true).start();
        // The \A delimiter makes next() return all of the merged stdout and stderr, read to the
        // end before waitFor so the child never blocks on a full pipe.
        String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The output is the assertion message, so a wrong exit status shows what the child
        // printed.
        assertEquals(out, exitStatus, p.waitFor());
        return out;
    }

    @Test
    public void findsAllSixFilesAndDownloadsNothing() throws Exception {
        File dir = tmp.newFolder();
        for (String name : new String[] {"eclipse/", "gradle/", "src/"})
            new File(dir, name).mkdir();
        for (String name : new String[] {"build.gradle", "gradlew", "gradlew.bat"})
            write(dir, name, "");

        String out = runMain(dir, 1, 0);

        for (String name : Main.requiredFiles)
            assertTrue(out, out.contains("Found file: " + name + "\n"));
        assertTrue(out, out.contains("No missing files."));
        // Six entries are the three folders and three files made above, so nothing was downloaded
        // or added.
        assertEquals(6, dir.list().length);
    }

    @Test
    public void restoresTheMissingFilesFromTheZipOfTheVersionAndDeletesIt() throws Exception {
        File dir = tmp.newFolder();
        write(dir, "build.properties", "minecraft.version=1.8-11.14.0.1237\n");
        write(dir, "src/Mine.java", "mine");
        byte[] zip = zip("eclipse/.metadata/.log", "log", "gradle/wrapper/gradle.properties", "w",
            "src/main/Forge.java", "forge", "build.gradle", "build", "gradlew", "sh", "gradlew.bat", "bat");

        // The version from build.properties appears as both folder and file name in the path; any
        // other request gets a 404.
        runMain(dir, serve("/maven/net/minecraftforge/forge/1.8-11.14.0.1237/forge-1.8-11.14.0.1237-src.zip",
            zip, zip.length), 0);

        assertEquals("log", read(dir, "eclipse/.metadata/.log"));
        assertEquals("w", read(dir, "gradle/wrapper/gradle.properties"));
        assertEquals("build", read(dir, "build.gradle"));
        assertEquals("sh", read(dir, "gradlew"));
        assertEquals("bat", read(dir, "gradlew.bat"));
        // src already holds user code, so the zip's src/main must not be extracted into it.
        assertArrayEquals(new String[] {"Mine.java"}, new File(dir, "src").list());
        assertEquals("mine", read(dir, "src/Mine.java"));
        // The downloaded zip is saved in dir under its own file name and must be deleted
        // afterwards.
        assertFalse(new File(dir, "forge-1.8-11.14.0.1237-src.zip").exists());
    }

    @Test
    public void withoutAVersionAsksForTheDefaultAndStopsWhenItIsNotServedWhole() throws Exception {
        File dir = tmp.newFolder();
        write(dir, "build.properties", "");

        // With an empty build.properties Main asks for 1.7.10-10.13.0.1189; only /other.zip is
        // served, so the 404 shows up as a FileNotFoundException naming the full URL.
        String out = runMain(dir, serve("/other.zip", new byte[0], 0), 1);

        assertTrue(out, out.contains("java.io.FileNotFoundException: http://files.minecraftforge.net/maven/net/"
            + "minecraftforge/forge/1.7.10-10.13.0.1189/forge-1.7.10-10.13.0.1189-src.zip\n"));
        assertFalse(out, out.contains("Extracting Files..."));
        assertArrayEquals(new String[] {"build.properties"}, dir.list());

        byte[] zip = zip("build.gradle", "build");
        // Announcing one byte more than the zip holds makes the download come up short; Main must
        // report an EOFException, exit 1 and leave no zip behind.
        out = runMain(dir, serve("/maven/net/minecraftforge/forge/1.7.10-10.13.0.1189/forge-1.7.10-10.13.0.1189-src.zip",
            zip, zip.length + 1), 1);

        assertTrue(out, out.contains("java.io.EOFException: Downloaded " + zip.length + " of " + (zip.length + 1)));
        assertFalse(out, out.contains("Extracting Files..."));
        assertArrayEquals(new String[] {"build.properties"}, dir.list());
    }

    @Test
    public void extractorTakesOnlyTheNamedFileOrFolderAndNothingOutsideTheTarget() throws IOException {
        File dir = tmp.newFolder();
        File zip = new File(dir, "forge-src.zip");
        Files.write(zip.toPath(), zip("gradlew", "sh", "gradlew.bat", "bat", "gradle/wrapper/gradle.properties", "w",
            "src/main/Mod.java", "mod", "src/../evil.txt", "evil"));

        // A leading slash on the name must still match the gradle/ entries.
        new Extractor(zip, "/gradle", new File(dir, "gradle")).run();
        // gradlew.bat shares the prefix gradlew but must not be taken with it.
        new Extractor(zip, "gradlew", new File(dir, "gradlew")).run();
        // src/../evil.txt starts with src yet resolves outside the target, and the last assertion
        // checks it was not written.
        new Extractor(zip, "src", new File(dir, "src")).run();

        assertArrayEquals(new String[] {"wrapper"}, new File(dir, "gradle").list());
        assertEquals("w", read(dir, "gradle/wrapper/gradle.properties"));
        assertEquals("sh", read(dir, "gradlew"));
        assertFalse(new File(dir, "gradlew.bat").exists());
        assertEquals("mod", read(dir, "src/main/Mod.java"));
        assertFalse(new File(dir, "evil.txt").exists());
    }
}
