/*
 * Tests the upload method of the "iTech/oss" channel against a local OssServer that holds the
 * bucket "avatars". A successful upload replies "1" and stores the file's bytes under the bucket
 * and key, on whichever endpoint that call names. Overlapping uploads each get their own reply.
 * Failures reply with the error's text, and an unknown method replies Host.NOT_IMPLEMENTED. Each
 * test gets fresh host and server fields, and stop() shuts the server after every test.
 */
package com.brimeria.student;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brimeria.student.peers.OssServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Upload of a local file to object storage. */
@RunWith(RobolectricTestRunner.class)
public class OssUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();
    private final OssServer server = new OssServer("avatars");

    /**
     * The field initializers may throw checked exceptions, and Java requires every constructor to
     * declare what instance initializers throw.
     */
    public OssUploadTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Sends one upload with fixed credentials and returns its first reply as a String. If no reply
     * comes within the polling rounds, get(0) throws and the test fails.
     */
    private String upload(String path, String endpoint, String bucket, String key, String token) throws Exception {
        List<Object> replies = host.call("iTech/oss", "upload", Map.of("uploadFilePath", path, "endpoint", endpoint,
                "bucketName", bucket, "objectKey", key, "accessKeyId", "AK", "secretKeyId", "SK", "securityToken", token));
        // Each round sleeps 20 ms of real time and passes 50 ms on the host. Polling stops at the
        // first reply or after 300 rounds, which is 6 s of sleeping.
        for (int i = 0; i < 300 && replies.isEmpty(); i++) {
            Thread.sleep(20);
            host.pass(50);
        }
        return (String) replies.get(0);
    }

    @Test
    public void uploadsTheFileToTheEndpointOfEachCall() throws Exception {
        File first = folder.newFile("first.txt");
        Files.writeString(first.toPath(), "first file");
        // The endpoint comes from the call, so this upload must land on the first server.
        assertEquals("1", upload(first.getPath(), server.endpoint(), "avatars", "u/first.txt", "T1"));
        assertArrayEquals(Files.readAllBytes(first.toPath()), server.object("avatars", "u/first.txt"));

        // A second server with the same bucket name shows that a later call uses its own endpoint
        // and not the one from the first call.
        OssServer second = new OssServer("avatars");
        try {
            assertEquals("1", upload(first.getPath(), second.endpoint(), "avatars", "u/again.txt", "T1"));
            assertTrue(second.object("avatars", "u/again.txt") != null);
            // Nothing may go to the first server once the call names the second.
            assertNull(server.object("avatars", "u/again.txt"));
            // A different security token on the same endpoint must still reach that server.
            assertEquals("1", upload(first.getPath(), second.endpoint(), "avatars", "u/new.txt", "T2"));
            assertTrue(second.object("avatars", "u/new.txt") != null);
        } finally {
            second.stop();
        }
    }

    @Test
    public void uploadsThatOverlapEachGetTheirOwnReplyAndFile() throws Exception {
        File first = folder.newFile("first.txt");
        Files.writeString(first.toPath(), "first file");
        File second = folder.newFile("second.txt");
        Files.writeString(second.toPath(), "second file, longer");
        // Sent without waiting, so it is still pending while the second upload below runs.
        List<Object> firstReplies = host.call("iTech/oss", "upload", Map.of("uploadFilePath", first.getPath(), "endpoint", server.endpoint(),
                "bucketName", "avatars", "objectKey", "u/first.txt", "accessKeyId", "AK", "secretKeyId", "SK", "securityToken", "T"));
        assertEquals("1", upload(second.getPath(), server.endpoint(), "avatars", "u/second.txt", "T"));
        // Passes up to 100 × 50 ms on the host until the first call's reply arrives.
        for (int i = 0; i < 100 && firstReplies.isEmpty(); i++) {
            host.pass(50);
        }
        // Exactly one reply, so neither upload answered the other's call.
        assertEquals(List.of("1"), firstReplies);
        assertArrayEquals(Files.readAllBytes(first.toPath()), server.object("avatars", "u/first.txt"));
        assertArrayEquals(Files.readAllBytes(second.toPath()), server.object("avatars", "u/second.txt"));
    }

    @Test
    public void failuresReplyTheirErrorText() throws Exception {
        String missing = new File(folder.getRoot(), "missing.txt").getPath();
        // The reply carries the file-not-found text that java.io gives for the missing path.
        assertTrue(upload(missing, server.endpoint(), "avatars", "u/x.txt", "T").contains("missing.txt (No such file or directory)"));
        File file = folder.newFile("file.txt");
        Files.writeString(file.toPath(), "some bytes");
        // The server has no bucket "other", so its 404 NoSuchBucket error must come back in the
        // reply.
        String reply = upload(file.getPath(), server.endpoint(), "other", "u/x.txt", "T");
        assertTrue(reply, reply.contains("[StatusCode]: 404, [Code]: NoSuchBucket"));
        // An unknown method answers at once, with no polling.
        assertEquals(List.of(Host.NOT_IMPLEMENTED), host.call("iTech/oss", "unknown", null));
    }
}
