/*
 * Runs a parallel HTTP upload test. backgroundUpload resets the per-run state and starts
 * parallelTasksInt daemon threads, each posting the same byte array through its own OkHttp client
 * as a CountingFileRequestBody. Each thread registers its body and call in synchronized lists
 * shared with the caller's thread. That lets getUploadedBytes sum progress and stopUpload or
 * interruptThreads halt transfers while they run. Failures are stored in two message fields unless
 * the stop flag was already set.
 */
package i.fst.myspeedtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Transfer {
    int uid = 0;
    long startTxBytes =0;
    /**
     * Volatile so that a stop requested on the caller's thread is seen by the upload threads, both
     * before they execute and when they handle an exception.
     */
    volatile boolean uploadStopped = false;
    Boolean trafficstatsReadout;
    Context context;

    private List<Thread> uploadThreads = new ArrayList<Thread>();

    /**
     * Synchronized because upload threads add entries while other threads copy the list.
     */
    private List<Call> calls = Collections.synchronizedList(new ArrayList<Call>()); // for canceling REQUESTS
    private List<CountingFileRequestBody> requestBodies = Collections.synchronizedList(new ArrayList<CountingFileRequestBody>()); // for getting the upload progress

    private String uploadErrorMessage;
    private String uploadErrorMessagePrivate;
    private ArrayList<DataOutputStream> outputStreams = new ArrayList<DataOutputStream>();
    private Queue<DataOutputStream> outputStreamQueue = new LinkedList<DataOutputStream>();

    //init
    public void backgroundUpload(int uploadFileLength, URL postServiceUrl, int parallelTasksInt, final byte[] uploadFileData,
                               final int bufferScaleFactor, final Boolean trafficstatsReadout, Context c) {

        uploadThreads.clear();
        requestBodies.clear();
        calls.clear();
        uploadErrorMessage = "";
        uploadErrorMessagePrivate = "";
        outputStreams.clear();

        this.trafficstatsReadout = trafficstatsReadout;
        this.context = c;

        // Reset before the threads start, so a stop from an earlier run does not cancel the new
        // calls at once.
        uploadStopped = false;
        startThreads(uploadFileLength, postServiceUrl, parallelTasksInt, uploadFileData, bufferScaleFactor, trafficstatsReadout,  c);
    }

    private void startThreads(int uploadFileLength, URL postServiceUrl, int parallelTasksInt, byte[] uploadFileData, int bufferScaleFactor, Boolean trafficstatsReadout, Context c) {
        // get UID and Start Reading bytes of this Process for the actual time
        SharedPreferences prefs = c.getSharedPreferences("SpeedSpotApplicationInfos", Context.MODE_PRIVATE);
        // Falls back to 0 when no UID has been stored; the sampled tx byte count for that UID is
        // kept in startTxBytes as a baseline.
        uid = prefs.getInt("UID", 0);
        startTxBytes = TrafficStats.getUidTxBytes(uid);

        for (int i = 0; i < parallelTasksInt; i++) {
            // Each body receives the negation of trafficstatsReadout.
            uploadThreads.add(createUploadThread(uploadFileLength, postServiceUrl, uploadFileData, bufferScaleFactor, !trafficstatsReadout));
        }
    }


    public Long getUploadedBytes() {
        // Iterates over a snapshot so threads that register bodies meanwhile cannot disturb the
        // loop. For example, two bodies that report 300 and 500 bytes give 800.
        List<CountingFileRequestBody> requestBodiesClone = new ArrayList<CountingFileRequestBody>(this.requestBodies);
        if (requestBodiesClone.size() > 0) {
            long uploadedBytes = 0L;
            for(CountingFileRequestBody c: requestBodiesClone) {
                if (null != c) {
                    uploadedBytes += c.getTotalTransferredData();
                }
            }
            return uploadedBytes;
        } else{
            return 0L;
        }
    }

    /**
     * Returns true as soon as any thread is alive; an empty thread list gives false.
     */
    public Boolean oneUploadThreadsAlive() {
        int uploadThreadsSize = this.uploadThreads.size();
        for (int i = 0; i < uploadThreadsSize; i++) {
            if (uploadThreads.get(i).isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false on the first dead thread; an empty thread list gives true.
     */
    public Boolean allUploadThreadsAlive() {
        int uploadThreadsSize = this.uploadThreads.size();
        for (int i = 0; i < uploadThreadsSize; i++) {
            if (!uploadThreads.get(i).isAlive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only signals the request bodies; unlike stopUpload, it neither sets the stop flag nor
     * cancels calls.
     */
    public void interruptThreads() {
        List<CountingFileRequestBody> requestBodiesClone = new ArrayList<CountingFileRequestBody>(this.requestBodies);
        if (requestBodiesClone.size() > 0) {
            for (CountingFileRequestBody c: requestBodiesClone) {
                if (null != c) {
                    c.stopUpload();
                }
            }
        }
    }

    public void stopUpload() {
        // The flag is set before the calls are copied, so a thread that registers its call after
        // the copy still sees the flag and cancels that call itself.
        uploadStopped = true;
        for (Call c: new ArrayList<Call>(calls)) {
            if (null != c) {
                c.cancel();
            }
        }

    }

    public String getUploadErrorMessage() {
        return uploadErrorMessage;
    }

    public String getUploadErrorMessagePrivate() {
        return uploadErrorMessagePrivate;
    }

    // Starts a daemon thread that posts the data to the given URL and tracks its progress
    private Thread createUploadThread(final int uploadFileLength, final URL postServiceUrl, final byte[] data, final int bufferScaleFactor, final boolean trafficstatsReadoutNegated) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();

                CountingFileRequestBody requestBody = new CountingFileRequestBody(data, "multipart/form-data", null, uploadFileLength, bufferScaleFactor, trafficstatsReadoutNegated);
                requestBodies.add(requestBody);

                Request request = new Request.Builder()
                        .url(postServiceUrl)
                        .post(requestBody)
                        .build();

                try {
                    Call c = okHttpClient.newCall(request);
                    calls.add(c);
                    // Covers the case where stopUpload ran before this call was added to the list;
                    // a cancelled call makes execute throw an IOException, which the catch then
                    // ignores because the flag is set.
                    if (uploadStopped) {
                        c.cancel();
                    }
                    Response response = c.execute();
                    System.out.println("hllo  " + response.code());
                    System.out.println("hllo  " + response.body().string());
                } catch (IOException e) {
                    // Cancellations triggered by stopUpload also arrive here as IOException, so
                    // the flag keeps them from being reported. When several threads fail, the last
                    // one to write sets the messages.
                    if(!uploadStopped) {
                        e.printStackTrace();
                        uploadErrorMessagePrivate = "Exception " + e.toString();
                        uploadErrorMessage = "Connection was interupted";
                    }
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive on its own.
        t.setDaemon(true);
        t.start();
        return t;
    }
}
