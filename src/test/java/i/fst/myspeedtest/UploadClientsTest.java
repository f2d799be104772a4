/*
 * Posts to the stub server's upload path at 4 MiB/s with the three upload clients and checks what
 * each one sends and counts. This covers request counts, bytes received, content types and the
 * byte totals the clients report. Transfer and SpeedTestBackground upload on their own threads, so
 * each test pumps the main looper until the threads finish or the server has the expected bytes.
 * SpeedTestBackground picks its method from the default stored for the current network, which some
 * tests set through NetworkInformation first.
 */
package i.fst.myspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import okio.Buffer;
import stubserver.Device;

/** Transfer, CountingFileRequestBody and SpeedTestBackground posting to the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UploadClientsTest {
    @Rule
    public ServerRule server = new ServerRule(4 * 1024 * 1024);

    Context context = RuntimeEnvironment.getApplication();
    /**
     * This 64 KiB buffer of zeros is the source data; the requests send more than this, so the
     * clients repeat it.
     */
    byte[] data = new byte[64 * 1024];

    private void waitForServer(long bytes) throws InterruptedException {
        // The server's count is polled with a limit of 10; the caller's assertion then fails if
        // the bytes did not arrive.
        Device.runMainThreadUntil(() -> server.server.uploadedBytes() >= bytes, 10);
    }

    @Test
    public void transferPostsInTheThreadsAskedForAndCountsWhatWasWritten() throws Exception {
        final Transfer transfer = new Transfer();
        transfer.backgroundUpload(512 * 1024, new URL(server.loopbackUrl("/cdn/upload_cf.php")), 3, data, 1, true, context);
        Device.runMainThreadUntil(() -> !transfer.oneUploadThreadsAlive(), 10);

        // Three threads of 512 KiB each make three requests totalling 1572864 bytes, and the
        // client's count agrees with the server's.
        assertEquals(3, server.server.uploads());
        assertEquals(3 * 512 * 1024, server.server.uploadedBytes());
        assertEquals(3 * 512 * 1024, (long) transfer.getUploadedBytes());

        // a second test on the same Transfer counts its own bytes only
        transfer.backgroundUpload(256 * 1024, new URL(server.loopbackUrl("/cdn/upload_cf.php")), 2, data, 1, true, context);
        Device.runMainThreadUntil(() -> !transfer.oneUploadThreadsAlive(), 10);
        // 2 × 256 KiB is 524288; the earlier 1572864 is not added on.
        assertEquals(2 * 256 * 1024, (long) transfer.getUploadedBytes());
    }

    @Test
    public void transferStopUploadCancelsTheUploads() throws Exception {
        Transfer transfer = new Transfer();
        // Two uploads of 64 MiB would take 32 s at 4 MiB/s, so after about 1 s the count must be
        // under 32 MiB, far short of the 128 MiB asked for.
        transfer.backgroundUpload(64 * 1024 * 1024, new URL(server.loopbackUrl("/cdn/upload_cf.php")), 2, data, 1, true, context);
        Thread.sleep(1000);
        transfer.stopUpload();
        Thread.sleep(1000);

        assertTrue(!transfer.oneUploadThreadsAlive());
        assertTrue(transfer.getUploadedBytes() < 2 * 16 * 1024 * 1024);
    }

    @Test
    public void requestBodyWritesItsLengthAndStopsWhenAsked() throws Exception {
        final long[] told = new long[1];
        // The body is asked for 1000000 bytes from a 65536-byte buffer, so the buffer is written
        // about 15.3 times over.
        CountingFileRequestBody body = new CountingFileRequestBody(data, "multipart/form-data", num -> told[0] = num, 1000 * 1000, 1, true);
        Buffer sink = new Buffer();
        body.writeTo(sink);
        CountingFileRequestBody stopped = new CountingFileRequestBody(data, "multipart/form-data", null, 1000 * 1000, 1, false);
        stopped.stopUpload();
        // Stopped before writing, the second body adds nothing, so the sink still holds only the
        // first body's bytes.
        stopped.writeTo(sink);

        assertEquals(1000 * 1000, sink.size());
        assertEquals(1000 * 1000, body.getTotalTransferredData());
        assertEquals(1000 * 1000, told[0]);
        // The chunk size is only checked against its bounds, 1 KiB to 128 KiB.
        assertTrue(body.bufferSize >= 1024 && body.bufferSize <= 131072);
        assertEquals(0, stopped.getTotalTransferredData());
    }

    @Test
    public void backgroundUploadUsesTheNetworksDefaultMethod() throws Exception {
        URL url = new URL(server.loopbackUrl("/cdn/upload_cf.php"));
        SpeedTestBackground background = new SpeedTestBackground();

        // no default stored: multipart
        background.backgroundUpload(4 * data.length, url, 1, data, 4, true, context);
        // Four writes of 64 KiB make 262144 bytes; with no stored default the body goes as
        // multipart.
        waitForServer(4 * data.length);
        assertEquals("multipart/form-data", server.server.lastUploadType());
        assertEquals(4 * data.length, server.server.uploadedBytes());

        // stored default 1: HttpClient, which sends the entity with its length
        new NetworkInformation(context).setCurrentNetworksDefaultUploadMethod(1);
        background.backgroundUpload(4 * data.length, url, 1, data, 4, true, context);
        // The server's total is cumulative, so the second upload is awaited at 524288; its request
        // carries no content type.
        waitForServer(8 * data.length);
        assertEquals(null, server.server.lastUploadType());
        assertEquals(8 * data.length, server.server.uploadedBytes());
    }

    /** A chain of the network's default method: the ten chunks of the length, and the one started at the end of the chain. */
    private void assertChainOfElevenUploads(int method, int length, boolean trafficStats) throws Exception {
        // The method is stored for the current network before the uploader reads it.
        new NetworkInformation(context).setCurrentNetworksDefaultUploadMethod(method);
        final SpeedTestBackground background = new SpeedTestBackground();
        final int before = server.server.uploads();
        background.backgroundUpload(length, new URL(server.loopbackUrl("/cdn/upload_cf.php")), 1, new byte[1024], 60, trafficStats, context);
        // Waiting for no live threads and at least 11 requests, then asserting exactly 11, shows
        // the next chunk's uploader is started once, not twice.
        Device.runMainThreadUntil(() -> !background.oneUploadThreadsAlive() && server.server.uploads() - before >= 11, 10);
        assertEquals("method " + method, 11, server.server.uploads() - before);
    }

    @Test
    public void chainedUploadsStartTheUploaderOfTheNextChunkOnce() throws Exception {
        // plain and HttpClient chunks of 6 writes of 1 KB, adaptive ones of 10 KB
        assertChainOfElevenUploads(2, 60 * 1024, true);
        assertChainOfElevenUploads(3, 60 * 1024, true);
        // 100 KiB in ten chunks is 10 KiB per chunk, and this chain runs without traffic stats.
        assertChainOfElevenUploads(1, 100 * 1024, false);
    }

    @Test
    public void plainUploadSendsItsLengthAndReadsTheBytesWritten() throws Exception {
        final SpeedTestBackground background = new SpeedTestBackground();
        // 48 writes of the 64 KiB buffer make exactly 3 MiB, sent without traffic stats.
        background.backgroundUpload(3 * 1024 * 1024, new URL(server.loopbackUrl("/cdn/upload_cf.php")), 1, data, 48, false, context);
        // The wait lasts until the client's own count matches what the server received, so the
        // comparison below does not race bytes still in flight.
        Device.runMainThreadUntil(() -> !background.oneUploadThreadsAlive() && server.server.uploadedBytes() == background.getUploadedBytes(), 10);

        assertEquals("application/x-www-form-urlencoded", server.server.lastUploadType());
        // The count may exceed the 3 MiB asked for, but may not fall short of it.
        assertTrue(background.getUploadedBytes() >= 3 * 1024 * 1024);
        assertEquals(server.server.uploadedBytes(), (long) background.getUploadedBytes());
    }
}
