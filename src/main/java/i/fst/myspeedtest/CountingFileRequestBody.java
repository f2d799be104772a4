/*
 * Request body that streams an in-memory byte buffer until fileLength bytes are sent or stopUpload
 * is called. It reports the running total to a listener after each write.
 */
package i.fst.myspeedtest;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class CountingFileRequestBody extends RequestBody {
    private byte[] buffer;
    private final String contentType;
    private final ProgressListener listener;
    private final int fileLength;
    private final int repetitions;
    boolean increasingSize;
    long lastWriteTime;

    long totalTransferred = 0;
    int bufferSize = 0;

    public CountingFileRequestBody(byte[] buffer, String contentType, ProgressListener listener, int fileLength, int repetitions, boolean increasingSize) {
        this.buffer = buffer;
        this.contentType = contentType;
        this.listener = listener;
        this.fileLength = fileLength;
        this.repetitions = repetitions;
        this.increasingSize=increasingSize;
    }

    @Override
    public long contentLength() {
        return fileLength;
    }


    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    public long getTotalTransferredData(){
        return totalTransferred;
    }

    private boolean uploadStopped = false;
    public void stopUpload(){
        uploadStopped=true;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // uploadStopped is checked only between writes, so a stop takes effect after the current
        // chunk.
        while (totalTransferred < contentLength() && !uploadStopped) {
            // The last chunk is trimmed so the total never exceeds contentLength.
            int length = (int) Math.min(buffer.length, contentLength() - totalTransferred);
            sink.write(buffer, 0, length);
            totalTransferred += length;
            if (listener != null)
                listener.transferred(totalTransferred);
            // When increasingSize is set, each later chunk uses a newly allocated, zero-filled
            // buffer sized here, not the buffer passed in.
            if (increasingSize)
                adjustBufferSize();
        }
    }

    
    /**
     * Aims for 50 ms per write: the size is scaled by 50,000,000 ns over the last span, capped at
     * doubling, then clamped to 1024..131072 bytes. For example, 4096 bytes taking 100 ms gives
     * 2048.
     */
    private void adjustBufferSize() {
        long time = System.nanoTime();
        long timeSpan = time - lastWriteTime;

        if (timeSpan == 0)//just in case
            timeSpan = 1L;

        // bufferSize starts at 0, so the first call always gives 0 and is clamped to 1024.
        long expectedBufferSize = (long) (bufferSize * Math.min(2.0, 50000000.0 / (double) timeSpan));

        if (expectedBufferSize > 131072L)//max buffer
            expectedBufferSize = 131072L;
        else if (expectedBufferSize < 1024L)//min buffer
            expectedBufferSize = 1024L;

        if (expectedBufferSize != bufferSize) {
            bufferSize = (int) expectedBufferSize;
            buffer = new byte[bufferSize];
        }

        lastWriteTime = System.nanoTime();
    }


    public interface ProgressListener {
        void transferred(long num);
    }
}
