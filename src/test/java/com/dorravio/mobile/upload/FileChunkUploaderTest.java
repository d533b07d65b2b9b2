/*
 * Tests chunked uploading of a random file to a stub backend that writes the bytes it receives
 * into a temporary folder. Each test builds an uploader whose listener records every callback as a
 * string in events. Each test calls preflightCall before startSending. It then compares the
 * recorded events, and the file the backend holds, against the source bytes. Phases within a test
 * clear events first, so each list holds only that phase's callbacks.
 */
package com.dorravio.mobile.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorravio.mobile.HostTestBase;
import com.dorravio.mobile.R;
import com.dorravio.mobile.util.UtilHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import stubserver.StubBackend;

/** Preflight and chunk posts against the backend's chunk endpoint, reported to the listener. */
public class FileChunkUploaderTest extends HostTestBase {
    /**
     * The file is 2 * 25600 + 8800 = 60000 bytes, so a whole upload takes three chunks of 25600,
     * 25600 and 8800 bytes.
     */
    private static final int CHUNK = 25600;
    /**
     * Shared with the listener built in uploader(); phases inside a test clear it before the next
     * upload.
     */
    private final List<String> events = new ArrayList<>();
    private File uploads, photo;
    private byte[] bytes;

    @Before
    public void backendWithItsOwnUploadsFolder() throws Exception {
        // A fresh folder per test ensures the backend starts with no stored copy of the photo.
        uploads = Files.createTempDirectory("uploads").toFile();
        // The inherited backend is stopped and restarted so it picks up the uploads folder; the
        // property must be set before the start.
        backend.stop();
        System.setProperty("stubbackend.uploads", uploads.getPath());
        backend = StubBackend.start(8089, new File("stubs/backend/data.json"));
        logIn();
        bytes = new byte[2 * CHUNK + 8800];
        // The fixed seed makes the file content the same on every run.
        new Random(7).nextBytes(bytes);
        photo = new File(Files.createTempDirectory("media").toFile(), "demo-device_102_2011_1717232400000.jpg");
        Files.write(photo.toPath(), bytes);
    }

    @After
    public void forgetUploadsFolder() {
        // Cleared so backends started by other tests no longer write into this test's folder.
        System.clearProperty("stubbackend.uploads");
    }

    private FileChunkUploader uploader(String credentials) throws Exception {
        FileResource resource = new FileResource();
        resource.setResource(photo);
        // The host URL resource is joined with the upload path, and CHUNK sets the size of each
        // posted piece.
        return new FileChunkUploader(resource, app.getString(R.string.host_url) + "mobile/upload-file", new OkHttpClient(), CHUNK,
                new ChunkUploadListener() {
                    public void onProgress(int chunkNumber, int totalChunk) { events.add(chunkNumber + "/" + totalChunk); }
                    public void onFailed(Exception e) { events.add("failed"); }
                    public void onComplete(Response response) { events.add("complete " + response.code()); }
                }, credentials);
    }

    private byte[] held() throws Exception {
        // Reads the copy the backend stored under the photo's own file name.
        return Files.readAllBytes(new File(uploads, photo.getName()).toPath());
    }

    private void send(FileChunkUploader uploader) {
        uploader.startSending(MediaType.parse("image/jpeg"), "file");
    }

    @Test
    public void uploadsAFileWholeAndThenHasNothingLeftToSend() throws Exception {
        FileChunkUploader uploader = uploader(UtilHelper.getCredentials(app));
        assertEquals(200, uploader.preflightCall().code());
        send(uploader);
        // Three progress calls for the 60000-byte file, then one completion carrying the last
        // response code.
        assertEquals(Arrays.asList("1/3", "2/3", "3/3", "complete 200"), events);
        assertArrayEquals(bytes, held());

        events.clear();
        // A second uploader for the same file finds the whole file already stored, so it posts no
        // chunk and only completes.
        uploader = uploader(UtilHelper.getCredentials(app));
        uploader.preflightCall();
        send(uploader);
        assertEquals(Arrays.asList("complete 200"), events);
        assertArrayEquals(bytes, held());
    }

    @Test
    public void resumesAfterTheBytesTheBackendHolds() throws Exception {
        // Seeding 25700 bytes leaves 34300 to send, which is two chunks (25600 and 8700), so
        // progress counts two chunks, not three.
        Files.write(new File(uploads, photo.getName()).toPath(), Arrays.copyOf(bytes, CHUNK + 100));
        FileChunkUploader uploader = uploader(UtilHelper.getCredentials(app));
        uploader.preflightCall();
        send(uploader);
        assertEquals(Arrays.asList("1/2", "2/2", "complete 200"), events);
        assertArrayEquals(bytes, held());
    }

    @Test
    public void reportsFailureOnceForWrongCredentialsOrAServerGoneDown() throws Exception {
        // With a wrong password the preflight gets 401, and sending then reports one failure and
        // no progress.
        FileChunkUploader uploader = uploader(Credentials.basic(USER, "wrong"));
        assertEquals(401, uploader.preflightCall().code());
        send(uploader);
        assertEquals(Arrays.asList("failed"), events);

        events.clear();
        uploader = uploader(UtilHelper.getCredentials(app));
        uploader.preflightCall();
        // Stopping the backend after a successful preflight makes the first chunk post fail; the
        // failure is reported once and no file is stored.
        backend.stop();
        send(uploader);
        assertEquals(Arrays.asList("failed"), events);
        assertTrue(!new File(uploads, photo.getName()).exists());
    }
}
