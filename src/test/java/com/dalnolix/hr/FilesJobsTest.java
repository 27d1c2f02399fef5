/*
 * Drives the bridge's file and storage jobs the way the page would, then checks the results on
 * disk and over the local HTTP server. Each test starts the activity and writes its input files
 * straight into the app's data directory. It then calls host methods, and for the threaded read
 * and write jobs it polls their ready flag through await before checking. A job's index is
 * expected to be handed out again once its content is deleted. Any path that climbs out of the
 * data directory with .. is expected to be refused.
 */
package com.dalnolix.hr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FilesJobsTest extends AppHost {
    /**
     * Resolves a relative path against the app's data directory, which is where the assertions
     * expect the bridge's file jobs to read and write.
     */
    private File dataFile(String path) {
        return new File(activity.getDataDir(), path);
    }

    /**
     * Builds the file-name list in the commonObject text the bridge takes; names("a.txt") gives
     * the toString of a one-element array.
     */
    private static String names(String... names) {
        commonObject list = new commonObject();
        for (String name : names) list.pushS(name);
        return list.toString();
    }

    /**
     * Makes the parent folders first, since Files.write does not create them; empty content gives
     * a zero-length file.
     */
    private void writeData(String path, String content) throws Exception {
        dataFile(path).getParentFile().mkdirs();
        Files.write(dataFile(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the index whether or not readReady turned true, so a job that never finishes shows
     * up as failing asserts later rather than here.
     */
    private int finishedRead(String dir, String... files) throws InterruptedException {
        int index = host.readFiles(dir, names(files));
        await(() -> host.readReady(index));
        return index;
    }

    @Test
    public void storageKeepsEveryValueAcrossReopen() {
        start(null);
        int first = host.openStorage("prefs");
        host.writeStorageContent(first, "name", "Kim");
        host.writeStorageContent(first, "team", "한글 값");
        // A second write to the same key is expected to replace the first, so the reopened content
        // holds only the later name.
        host.writeStorageContent(first, "name", "Lee");
        host.saveStorageContent(first);
        // Frees the first handle before the second open, which must find the values in what
        // saveStorageContent wrote.
        host.release(first);

        int second = host.openStorage("prefs");
        commonObject expected = new commonObject();
        expected.setS("name", "Lee");
        expected.setS("team", "한글 값");
        assertEquals(expected.toString(), host.getStorageContent(second));
    }

    @Test
    public void writeFilesJoinsThePartsAndMakesEmptyFiles() throws Exception {
        start(null);
        // mkdir is expected to answer 1 on success and 0 on refusal, as the climbing path in
        // directoriesAreMadeListedAndRemoved shows.
        assertEquals(1, host.mkdir("docs"));
        // Asks for a job of two files; each file is then given its name and part count and filled
        // part by part before startWriteFile runs the job.
        int index = host.writeFiles("docs", 2);
        host.setFileWriteInfo(index, 0, "a.txt", 2);
        host.setFileWriteContent(index, 0, 0, "hello ");
        host.setFileWriteContent(index, 0, 1, "world");
        // A file declared with zero parts gets no content calls, yet it is still expected to be
        // created with length 0.
        host.setFileWriteInfo(index, 1, "empty.txt", 0);
        host.startWriteFile(index);
        await(() -> host.writeReady(index));

        // Checked again because await returns quietly when its time runs out.
        assertTrue(host.writeReady(index));
        assertEquals("hello world", new String(Files.readAllBytes(dataFile("docs/a.txt").toPath())));
        assertEquals(0, dataFile("docs/empty.txt").length());
        host.deleteWriteContent(index);
        // After deleteWriteContent the freed index is expected to be handed out again.
        assertEquals(index, host.writeFiles("docs", 1));
        // A target folder that leaves the data directory makes writeFiles answer -1 instead of an
        // index.
        assertEquals(-1, host.writeFiles("../outside", 1));
    }

    @Test
    public void readFilesGivesContentsEmptyAndMissing() throws Exception {
        start(null);
        writeData("docs/a.txt", "staff list");
        writeData("docs/empty.txt", "");
        int index = finishedRead("docs", "a.txt", "empty.txt", "missing.txt");

        // "staff list" is 10 characters, and getReadContent(index, 0, 6, 4) takes 4 from offset 6,
        // past "staff ", giving "list".
        assertEquals(10, host.getReadSize(index, 0));
        assertEquals("list", host.getReadContent(index, 0, 6, 4));
        assertEquals(0, host.getReadSize(index, 1));
        // A missing file is told apart from an empty one by size -1 instead of 0.
        assertEquals(-1, host.getReadSize(index, 2));
        host.deleteReadContent(index);
        assertEquals(index, host.readFiles("docs", names("a.txt")));
        // One name with .. refuses the whole job with -1, even though the folder itself is inside.
        assertEquals(-1, host.readFiles("docs", names("../../escape.txt")));
    }

    @Test
    public void filesOverHttpAreLengthPrefixed() throws Exception {
        start(null);
        writeData("docs/a.txt", "abc");
        int index = finishedRead("docs", "a.txt", "missing.txt");

        // Fetches the finished read job from the bridge's server by its index.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/getFiles/" + index).openConnection();
        assertEquals("file://", connection.getHeaderField("Access-Control-Allow-Origin"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        // Each file is a little-endian int length and then its bytes, and a missing file is -1
        // with no bytes: 4 + 3 + 4 = 11 bytes for a.txt and missing.txt.
        ByteBuffer expected = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        expected.putInt(3).put("abc".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        assertArrayEquals(expected.array(), body.toByteArray());

        // The server listens on the loopback address alone: another address of this machine, as a
        // network peer would reach it, finds nothing on the port.
        try (Socket peer = new Socket()) {
            peer.connect(new InetSocketAddress("127.0.0.2", 8080), 2000);
            fail("reached from another address");
        } catch (ConnectException expectedRefusal) {
        }
    }

    @Test
    public void directoriesAreMadeListedAndRemoved() throws Exception {
        start(null);
        // Both levels of the nested folder are made in one call.
        assertEquals(1, host.mkdir("team/2026"));
        writeData("team/2026/roster.txt", "x");

        commonObject dir = new commonObject();
        dir.setS("type", "directory");
        dir.setS("name", "2026");
        commonObject listing = new commonObject();
        listing.push(dir);
        // The listing of team is expected to hold only its subfolder, as an array of objects with
        // type and name.
        assertEquals(listing.toString(), host.readDir("team"));
        commonObject file = new commonObject();
        file.setS("type", "file");
        file.setS("name", "roster.txt");
        // Reuses the one-element list, swapping the folder entry for the file entry to check the
        // inner folder's listing.
        listing.set(0, file);
        assertEquals(listing.toString(), host.readDir("team/2026"));

        // Removal is recursive, because team still holds the subfolder and roster.txt.
        assertTrue(host.removeFiles("team"));
        assertFalse(dataFile("team").exists());
        // mkdir, readDir and removeFiles each refuse a path that leaves the data directory,
        // answering 0, null and false.
        assertEquals(0, host.mkdir("../../climb"));
        assertNull(host.readDir("../.."));
        assertFalse(host.removeFiles("../x"));
    }

    @Test
    public void saveAsLeavesTheFileInDownloads() throws Exception {
        start(null);
        // The non-ASCII text only reads back equal if saveAs wrote it as UTF-8.
        host.saveAs("report.txt", "월간 보고 ok");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.txt");
        assertEquals("월간 보고 ok", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }
}
