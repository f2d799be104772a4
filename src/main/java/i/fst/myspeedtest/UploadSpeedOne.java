/*
 * Measures upload throughput. It hands SpeedTestBackground a 128 KiB random payload and a per-run
 * length, reads the uploaded byte count every 20 ms for up to 10 s, and turns the sampled
 * byte/time series into a speed in Mbps and a histogram. Each pass of the run loop takes its
 * per-run size from the UploadLimit entry of the incoming results, or from a fixed schedule when
 * there is none. The loop stops at the first run whose larger progress percentage reaches 75.
 * Progress and the final map go out as local broadcasts through reportProgress and
 * sendFinalResults, which read the sample lists and progress fields the loop fills. cancel() sets
 * a flag the polling loops check; the upload is then stopped and startUploadTest returns null.
 */
package i.fst.myspeedtest;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * One instance holds the samples and flags of a single test; cancel() may be called while
 * startUploadTest is blocked polling.
 */
public class UploadSpeedOne {
    /**
     * Consulted only for allUploadThreadsAlive() in the small-limit branch; the uploads themselves
     * run through background.
     */
    Transfer transfer;
    /**
     * When false, neither progress nor final results are broadcast, but the returned map is still
     * filled.
     */
    private boolean sendBroadcast = true;
    private Context context;
    /**
     * Parallel with timeSamples: index i of each comes from the same poll, timeSamples holding
     * System.nanoTime() stamps and byteSamples the cumulative byte count. Both are cleared at the
     * start of every run, so after the loop they hold only the last run's samples.
     */
    List<Long> byteSamples = new ArrayList<Long>();
    List<Long> timeSamples = new ArrayList<Long>();
    /**
     * Copy of results plus the try number, progress and message of the latest run, rebuilt after
     * each run.
     */
    HashMap<String, Object> errorResults = new HashMap<String, Object>();
    /**
     * Runs the upload threads; cleanUp() stops them through stopUpload().
     */
    SpeedTestBackground background;
    private String uploadUrl;
    /**
     * Reset to empty at the start of every run; a run below 75 % fills it with a proxy hint.
     */
    String errorMessage;
    int uid;
    boolean averageWhileRunning = false;
    /**
     * Measurement window in nanoseconds, set to 10 s at the start of each run and passed to
     * histogram generation together with progressTime.
     */
    long timeLimit;
    boolean running = true;
    /**
     * Never reset, so a later call on the same instance after a success starts no run and only
     * reports the old samples.
     */
    boolean successful = false;
    /**
     * Never reset either: after cancel(), any later call starts one upload and returns null at its
     * first poll.
     */
    boolean cancelled = false;
    /**
     * Replaced in startUploadTest: 15 when waiting for the server response, 9 otherwise.
     */
    int maxAttempts = 8;
    int threadCount = 2;
    /**
     * Counts histograms sent with progress broadcasts, which paces how often a new one is built.
     */
    int histogramCount = 0;
    /**
     * nanoTime stamp of the sample that last triggered a progress broadcast; broadcasts are at
     * least 20 ms apart by sample time.
     */
    long lastReportNanos = 0;
    /**
     * Latest data and time percentages, shared with reportProgress for histogram pacing and with
     * the final histogram call.
     */
    long progressData = 0;
    long progressTime = 0;

    /**
     * Only stores its arguments and creates the helpers; preferences, payload and run settings are
     * read when startUploadTest runs.
     */
    public UploadSpeedOne(Context pContext, String uURL, boolean pSendBroadcast) {
        transfer = new Transfer();
        background = new SpeedTestBackground();
        context = pContext;
        uploadUrl = uURL;
        sendBroadcast = pSendBroadcast;
    }

    /**
     * Blocks the caller through every run, up to about 10 s each. It returns a copy of pResults
     * extended with progress, speed and histogram entries, or null when cancelled. pResults is
     * only read. MalformedURLException can escape only from the limited-size branches.
     */
    public HashMap<String, Object> startUploadTest(HashMap<String, Object> pResults) throws MalformedURLException {
        HashMap<String, Object> results = new HashMap<String, Object>();
        results.putAll(pResults);
        // Stays Upload-Running in the returned map unless a run succeeds, which switches it to
        // Upload-Done.
        results.put("SpeedTestProgress", "Upload-Running");

        String uURL = uploadUrl;
        // Process-wide system property: it turns off HTTP connection pooling for every
        // HttpURLConnection opened afterwards in this process, not only for the upload.
        System.setProperty("http.keepAlive", "false");

        // Read from the Settings preferences at each start, defaulting to true.
        averageWhileRunning = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("AverageWhileRunning", true);
        uid = context.getSharedPreferences("ApplicationInfos", Context.MODE_PRIVATE).getInt("UID", 0);

        errorMessage = "";
        String exceptionString = "";

        // 256 * 512 = 131,072 bytes (128 KiB). This is also the value size that divides a run's
        // length into valuesPerThread.
        int targetUploadSize = 256 * 512;

        byte[] uploadData = new byte[targetUploadSize];

        Random rnd = new Random();
        // Filled once and reused for every run.
        rnd.nextBytes(uploadData);

        Boolean waitForServerResponse = true;

        // Only an UploadReadoutMethod of FieldWritten (any case) turns off waiting for the server
        // response; a missing key keeps it on.
        if (pResults.get("UploadReadoutMethod") != null)
            if (((String) pResults.get("UploadReadoutMethod")).equalsIgnoreCase("FieldWritten"))
                waitForServerResponse = false;

        if (waitForServerResponse)
            maxAttempts = 15;
        else
            maxAttempts = 9;

        Boolean uploadRunning = null;

        // Default only; each branch below replaces it before use.
        int maxUploadPerRun = 6 * 1024 * 1024; //6m
        // the run counter advances once per upload run, one run a pass
        for (int uploadRun = 0; uploadRun < maxAttempts && !successful; ) {
            Object uploadErrorMessage = null;
            Boolean uploadRunningLocal;

            // Applies only to a limit strictly between 524,288 bytes (512 KiB) and 62,914,560
            // bytes (60 MiB); outside that range the fixed size schedule further down is used.
            if (pResults.get("UploadLimit") != null
                    && ((Number) pResults.get("UploadLimit")).longValue() > 512 * 1024
                    && ((Number) pResults.get("UploadLimit")).longValue() < 60 * 1024 * 1024) {
                // Each run sends half of the limit; the range check keeps the value well inside
                // int.
                maxUploadPerRun = ((Number) pResults.get("UploadLimit")).intValue() / 2;
                // Taken when the half-limit is under ten payloads (1,310,720 bytes). Example:
                // UploadLimit 2,000,000 gives maxUploadPerRun 1,000,000, runTargetSize 100,000,
                // upLength 1,000,000, valuesPerThread 10 and uploadTotal 2,000,000.
                if (maxUploadPerRun < targetUploadSize * 10) {
                    // small limit: split it into ten chunks
                    int runTargetSize = maxUploadPerRun / 10;
                    int upLength = (!this.uploadUrl.equalsIgnoreCase("http://upload.example/upload_cf.php") && maxUploadPerRun > 6 * 1024 * 1024) ? 6 * 1024 * 1024 : maxUploadPerRun;
                    Boolean oneThread = null;
                    Boolean finished = null;
                    if (uploadRun < 3)
                        oneThread = true;

                    int valuesPerThread = upLength / runTargetSize;
                    int uploadRunsLocal = uploadRun + 1;

                    errorMessage = "";

                    byteSamples.clear();
                    timeSamples.clear();
                    URL url = new URL(uURL);
                    if (oneThread != null)
                        background.backgroundUpload(upLength, url, threadCount, uploadData, valuesPerThread, waitForServerResponse, context);
                    else
                        background.backgroundUpload(upLength, url, threadCount, uploadData, valuesPerThread, waitForServerResponse, context);

                    long uploadTotal = upLength * 2;
                    int sampleCount = 0;
                    long uploadedBytes;
                    long time, timeOlder;
                    long uploadProgressData, uploadProgressTime;

                    if (oneThread != null) {
                        uploadedBytes = background.getUploadedBytes();
                    } else {
                        uploadedBytes = background.getUploadedBytes();
                    }

                    // Start of the measurement window; time is the number of nanoseconds elapsed
                    // since this point.
                    timeOlder = System.nanoTime();
                    time = System.nanoTime() - timeOlder;
                    // 10 s in nanoseconds. The L suffix keeps the product in long, since
                    // 10,000,000,000 exceeds the int range.
                    timeLimit = 10 * 1000000000L;

                    // Ends on timeout, when uploadedBytes reaches twice upLength, or once finished
                    // is set.
                    while (time < timeLimit && uploadedBytes < uploadTotal && finished == null) {
                        // Checked on every 20 ms poll; the upload threads are stopped before
                        // returning null.
                        if (isCancelled()) {
                            cleanUp();
                            return null;
                        }
                        if (oneThread == null && !transfer.allUploadThreadsAlive())
                            finished = true;
                        else if (oneThread != null && !background.allUploadThreadsAlive())
                            finished = null;

                        if (oneThread != null) {
                            uploadedBytes = background.getUploadedBytes();
                        } else {
                            uploadedBytes = background.getUploadedBytes();
                        }

                        time = System.nanoTime() - timeOlder;

                        if (uploadRunning != null && uploadedBytes > 20) {
                            // restart the measurement window with a shorter limit
                            timeOlder = System.nanoTime();
                            if (oneThread != null) {
                                uploadedBytes = background.getUploadedBytes();
                            } else {
                                uploadedBytes = background.getUploadedBytes();
                            }
                            time = System.nanoTime() - timeOlder;
                            timeLimit = 7 * 1000000000L;
                            uploadRunning = true;
                            timeSamples.add(System.nanoTime());
                            byteSamples.add(time);
                        } else {
                            timeSamples.add(System.nanoTime());
                            byteSamples.add(uploadedBytes);
                            // Progress is written only from the fourth poll on. Example: 4 s into
                            // the window with 1,000,000 of 2,000,000 bytes counted gives data 50
                            // and time 40.
                            if (sampleCount > 2) {
                                uploadProgressData = 100 * uploadedBytes / uploadTotal;
                                uploadProgressTime = 100 * time / timeLimit;
                                progressData = uploadProgressData;
                                progressTime = uploadProgressTime;
                                results.put("UploadProgressData", uploadProgressData);
                                results.put("UploadProgressTime", uploadProgressTime);
                                results.put("uploadedData", uploadedBytes);
                                // reportProgress applies its own throttle and may send nothing.
                                reportProgress(results);
                            }
                            sampleCount++;
                        }

                        // Poll interval; a 10 s window therefore yields at most about 500 samples.
                        SystemClock.sleep(20);
                        uploadErrorMessage = finished;
                    }
                    running = false;
                    // Final percentages once the window ends, also pushed through reportProgress's
                    // throttle.
                    uploadProgressData = 100 * uploadedBytes / uploadTotal;
                    uploadProgressTime = 100 * time / timeLimit;
                    progressData = uploadProgressData;
                    progressTime = uploadProgressTime;
                    results.put("UploadProgressData", uploadProgressData);
                    results.put("UploadProgressTime", uploadProgressTime);
                    results.put("uploadedData", uploadedBytes);
                    reportProgress(results);

                    // The larger percentage decides the outcome, so a run that used the full 10 s
                    // scores at least 100 however little data was sent.
                    long uploadProgress = Math.max(uploadProgressData, uploadProgressTime);

                    // A run succeeds at 75 % or more. The first test additionally keeps a
                    // non-empty errorMessage and skips the errorResults snapshot when progress is
                    // at least 95 %.
                    if (errorMessage != "" && uploadProgress >= 95) {
                        successful = true;
                    } else {
                        if (uploadProgress >= 75) {
                            successful = true;
                            errorMessage = "";
                        } else {
                            if (errorMessage == "") {
                                errorMessage = "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus)";
                                // The hint gains the proxyExceptionURL from the Settings
                                // preferences when that value is not empty.
                                if (!context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "").equalsIgnoreCase("")) {
                                    errorMessage = "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus). Try to make an exception for: ";
                                    errorMessage += context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "");
                                }
                            }
                            if (exceptionString == "") {
                                uploadErrorMessage = "Unknown Error";
                                if (finished != null) {
                                    uploadErrorMessage = "Unknown Error.";
                                }
                            }
                        }
                        errorResults.clear();
                        errorResults.putAll(results);
                        errorResults.put("uploadErrorProgress", uploadProgress);
                        errorResults.put("uploadErrorProgressData", uploadProgressData);
                        errorResults.put("uploadErrorProgressTime", uploadProgressTime);
                        errorResults.put("uploadErrorTry", uploadRunsLocal);
                        errorResults.put("uploadErrorMessage", uploadErrorMessage);
                        errorResults.put("errorFailedWhere", "Upload");
                        errorResults.put("ErrorMapIdentification", "ErrorMap");

                        if (isCancelled()) {
                            cleanUp();
                            return null;
                        }
                    }
                    // Carries the sizes into the next pass. targetUploadSize becomes a tenth of
                    // the half-limit, so on the next pass the half-limit is no longer below ten
                    // payloads (1,000,000 < 10 * 100,000 is false) and the branch below takes
                    // over. This branch therefore runs at most once per call.
                    maxUploadPerRun = upLength;
                    uploadRun = uploadRunsLocal;
                    targetUploadSize = runTargetSize;
                    continue;
                }
                uploadRunningLocal = uploadRunning;

                int runTargetSize = targetUploadSize;
                if (this.uploadUrl.equalsIgnoreCase("http://upload.example/upload_cf.php")) {
                }
                // Half of UploadLimit, split into values of targetUploadSize bytes. Example:
                // UploadLimit 20,000,000 gives upLength 10,000,000 and, with 131,072-byte values,
                // valuesPerThread 76 after integer division.
                int upLength = maxUploadPerRun;
                Boolean oneThread = null;
                if (uploadRun >= 3)
                    oneThread = true;

                int valuesPerThread = upLength / runTargetSize;
                int uploadRunsLocal = uploadRun + 1;

                errorMessage = "";

                byteSamples.clear();
                timeSamples.clear();
                // Here a malformed URL throws out of startUploadTest.
                URL url = new URL(uURL);
                if (oneThread != null)
                    background.backgroundUpload(upLength, url, threadCount, uploadData, valuesPerThread, waitForServerResponse, context);
                else
                    background.backgroundUpload(upLength, url, threadCount, uploadData, valuesPerThread, waitForServerResponse, context);

                long uploadTotal = upLength * 2;
                int sampleCount = 0;
                int failedThreads = 0;
                long uploadedBytes;
                long time, timeOlder;
                long uploadProgressData, uploadProgressTime;

                if (oneThread != null) {
                    uploadedBytes = background.getUploadedBytes();
                } else {
                    uploadedBytes = background.getUploadedBytes();
                }

                timeOlder = System.nanoTime();
                time = System.nanoTime() - timeOlder;
                timeLimit = 10 * 1000000000L;

                // Ends only on the 10 s timeout or once twice upLength bytes have been counted.
                while (time < timeLimit && uploadedBytes < uploadTotal) {
                    // this run stops once the test has been cancelled
                    if (isCancelled()) {
                        cleanUp();
                        return null;
                    }

                    if (oneThread != null) {
                        uploadedBytes = background.getUploadedBytes();
                    } else {
                        uploadedBytes = background.getUploadedBytes();
                    }

                    time = System.nanoTime() - timeOlder;

                    if (uploadRunningLocal != null) {
                        timeSamples.add(System.nanoTime());
                        byteSamples.add(time);
                    } else {
                        timeSamples.add(System.nanoTime());
                        byteSamples.add(uploadedBytes);
                        if (sampleCount > 2) {
                            uploadProgressData = 100 * uploadedBytes / uploadTotal;
                            uploadProgressTime = 100 * time / timeLimit;
                            progressData = uploadProgressData;
                            progressTime = uploadProgressTime;
                            results.put("UploadProgressData", uploadProgressData);
                            results.put("UploadProgressTime", uploadProgressTime);
                            results.put("uploadedData", uploadedBytes);
                            reportProgress(results);
                        }
                        sampleCount++;
                    }

                    SystemClock.sleep(20);
                }
                running = false;
                uploadProgressData = 100 * uploadedBytes / uploadTotal;
                uploadProgressTime = 100 * time / timeLimit;
                progressData = uploadProgressData;
                progressTime = uploadProgressTime;
                results.put("UploadProgressData", uploadProgressData);
                results.put("UploadProgressTime", uploadProgressTime);
                results.put("uploadedData", uploadedBytes);
                reportProgress(results);

                // Leaving the loop means time reached timeLimit or uploadedBytes reached
                // uploadTotal, so one of the two values is at least 100 here.
                long uploadProgress = Math.max(uploadProgressData, uploadProgressTime);

                if (uploadProgress < 75) {
                    if (errorMessage == "") {
                        errorMessage = "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus)";
                        if (!context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "").equalsIgnoreCase("")) {
                            errorMessage = "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus). Try to make an exception for: ";
                            errorMessage += context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "");
                        }
                    }
                    if (exceptionString == "") {
                        uploadErrorMessage = "Unknown Error";
                        if (failedThreads != 0) {
                            uploadErrorMessage = "Unknown Error.";
                        }
                    }
                } else {
                    successful = true;
                    errorMessage = "";
                }
                // Rebuilt after every run, successful or not, so it always describes the latest
                // one; uploadErrorTry is the 1-based run number.
                errorResults.clear();
                errorResults.putAll(results);
                errorResults.put("uploadErrorProgress", uploadProgress);
                errorResults.put("uploadErrorProgressData", uploadProgressData);
                errorResults.put("uploadErrorProgressTime", uploadProgressTime);
                errorResults.put("uploadErrorTry", uploadRunsLocal);
                errorResults.put("uploadErrorMessage", uploadErrorMessage);
                errorResults.put("errorFailedWhere", "Upload");
                errorResults.put("ErrorMapIdentification", "ErrorMap");

                // Checked again after the bookkeeping so that a cancel arriving here returns null
                // before another run starts.
                if (isCancelled()) {
                    cleanUp();
                    return null;
                }
                uploadRun = uploadRunsLocal;
                continue;
            } else {
                uploadRunningLocal = uploadRunning;
            }

            // Schedule used when no usable UploadLimit is given. Runs 0 to 2 use 60 MiB; after
            // that the run index modulo 3 selects 60, 60 or 30 MiB, so runs 5, 8, 11 and 14 use 30
            // MiB.
            if (uploadRun < 3)
                maxUploadPerRun = 60 * 1024 * 1024;
            else if (uploadRun % 3 == 0)
                maxUploadPerRun = 60 * 1024 * 1024;
            else if (uploadRun % 3 == 1)
                maxUploadPerRun = 60 * 1024 * 1024;
            else if (uploadRun % 3 == 2)
                maxUploadPerRun = 30 * 1024 * 1024;

            int runTargetSize = targetUploadSize;
            if (this.uploadUrl.equalsIgnoreCase("http://upload.example/upload_cf.php")) {
            }
            int upLength = maxUploadPerRun;
            Boolean oneThread = null;
            if (uploadRun < 3)
                oneThread = true;

            // 60 MiB / 131,072 gives 480 values per thread; 30 MiB gives 240.
            int valuesPerThread = upLength / runTargetSize;
            int uploadRunsLocal = uploadRun + 1;

            errorMessage = "";

            byteSamples.clear();
            timeSamples.clear();
            URL url = null;

            // A malformed address is only printed here and url stays null for backgroundUpload,
            // whereas the limited branches let MalformedURLException escape.
            try {
                url = new URL(uURL);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (oneThread != null)
                background.backgroundUpload(upLength, url, threadCount, uploadData, valuesPerThread, waitForServerResponse, context);
            else
                background.backgroundUpload(upLength, url, threadCount, uploadData, valuesPerThread, waitForServerResponse, context);

            // The target is twice upLength: 125,829,120 bytes for a 60 MiB run.
            long uploadTotal = upLength * 2;
            int sampleCount = 0;
            int failedThreads = 0;
            long uploadedBytes;
            long time, timeOlder;
            long uploadProgressData, uploadProgressTime;

            if (oneThread != null) {
                uploadedBytes = background.getUploadedBytes();
            } else {
                uploadedBytes = background.getUploadedBytes();
            }

            timeOlder = System.nanoTime();
            time = System.nanoTime() - timeOlder;
            timeLimit = 10 * 1000000000L;

            while (time < timeLimit && uploadedBytes < uploadTotal) {
                if (isCancelled()) {
                    cleanUp();
                    return null;
                }

                if (oneThread != null) {
                    uploadedBytes = background.getUploadedBytes();
                } else {
                    uploadedBytes = background.getUploadedBytes();
                }

                time = System.nanoTime() - timeOlder;

                timeSamples.add(System.nanoTime());
                byteSamples.add(uploadedBytes);
                if (uploadRunningLocal == null) {
                    timeSamples.add(System.nanoTime());
                    byteSamples.add(uploadedBytes);
                    if (sampleCount > 2) {
                        uploadProgressData = 100 * uploadedBytes / uploadTotal;
                        uploadProgressTime = 100 * time / timeLimit;
                        progressData = uploadProgressData;
                        progressTime = uploadProgressTime;
                        results.put("UploadProgressData", uploadProgressData);
                        results.put("UploadProgressTime", uploadProgressTime);
                        results.put("uploadedData", uploadedBytes);
                        reportProgress(results);
                    }
                    sampleCount++;
                }

                SystemClock.sleep(20);
            }
            running = false;
            uploadProgressData = 100 * uploadedBytes / uploadTotal;
            uploadProgressTime = 100 * time / timeLimit;
            progressData = uploadProgressData;
            progressTime = uploadProgressTime;
            results.put("UploadProgressData", uploadProgressData);
            results.put("UploadProgressTime", uploadProgressTime);
            results.put("uploadedData", uploadedBytes);
            reportProgress(results);

            long uploadProgress = Math.max(uploadProgressData, uploadProgressTime);

            if (uploadProgress >= 75) {
                successful = true;
                errorMessage = "";
            } else {
                if (errorMessage == "") {
                    errorMessage = "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus)";
                    if (!context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "").equalsIgnoreCase("")) {
                        errorMessage = "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus). Try to make an exception for: ";
                        errorMessage += context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "");
                    }
                }
                if (exceptionString == "") {
                    uploadErrorMessage = "Unknown Error";
                    if (failedThreads != 0) {
                        uploadErrorMessage = "Unknown Error.";
                    }
                }
            }
            errorResults.clear();
            errorResults.putAll(results);
            errorResults.put("uploadErrorProgress", uploadProgress);
            errorResults.put("uploadErrorProgressData", uploadProgressData);
            errorResults.put("uploadErrorProgressTime", uploadProgressTime);
            errorResults.put("uploadErrorTry", uploadRunsLocal);
            errorResults.put("uploadErrorMessage", uploadErrorMessage);
            errorResults.put("errorFailedWhere", "Upload");
            errorResults.put("ErrorMapIdentification", "ErrorMap");

            if (isCancelled()) {
                cleanUp();
                return null;
            }
            uploadRun = uploadRunsLocal;
            uploadRunning = uploadRunningLocal;
        }

        // Only the last run's samples remain in the lists, so the reported Upload speed and
        // histogram cover that run alone.
        if (successful) {
            results.put("Upload", calculateSpeed(byteSamples, timeSamples));
            results.put("UploadHistogram", new GenerateHistogramValues().histogramValuesFromSpeedTest(byteSamples, timeSamples, progressData, progressTime, timeLimit, 20));
            results.put("SpeedTestProgress", "Upload-Done");
            results.put("UploadSuccessful", true);
            sendFinalResults(results);
        } else {
            // On failure the map gets the last attempt's speed and histogram, but no
            // UploadSuccessful entry, and SpeedTestProgress stays Upload-Running.
            double uploadSpeed = calculateSpeed(byteSamples, timeSamples);
            if (!cancelled) {
            }
            results.put("Upload", uploadSpeed);
            results.put("UploadHistogram", new GenerateHistogramValues().histogramValuesFromSpeedTest(byteSamples, timeSamples, progressData, progressTime, timeLimit, 20));
            sendFinalResults(results);
        }
        cleanUp();
        return results;
    }

    /**
     * Stops the background upload; called on every exit path, including cancellation.
     */
    private void cleanUp() {
        background.stopUpload();
    }

    private Boolean isCancelled() {
        return cancelled;
    }

    /**
     * Only sets the flag. The running test notices it at its next 20 ms poll or at the end of a
     * run, stops the upload and returns null.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Throttled broadcast. It needs broadcasting on, no ErrorMapIdentification key in the map, at
     * least five samples, and a newest sample more than 20 ms after the last reported one. The map
     * passed in is the live results map, so the Upload speed and histogram written here stay in
     * what startUploadTest returns.
     */
    private void reportProgress(HashMap<String, Object> results) {
        if (sendBroadcast && results.get("ErrorMapIdentification") == null && byteSamples.size() >= 5 && timeSamples.get(timeSamples.size() - 1) > lastReportNanos + 20000000L) {
            lastReportNanos = timeSamples.get(timeSamples.size() - 1);
            results.put("Upload", calculateSpeed(byteSamples, timeSamples));
            // Threshold is histogramCount * 100 / 40 in integer division, about one new histogram
            // per 2.5 points. Example: with histogramCount 3 the threshold is 300 / 40 = 7, so
            // progress must exceed 7.
            if (Math.max(progressData, progressTime) > histogramCount * 100 / 40) {
                results.put("UploadHistogram", new GenerateHistogramValues().histogramValuesFromSpeedTest(byteSamples, timeSamples, progressData, progressTime, timeLimit, 20));
                histogramCount++;
            }
            broadcastUpdate(results);
        }
    }

    private void sendFinalResults(HashMap<String, Object> results) {
        cleanUp();
        if (sendBroadcast && results != null) {
            broadcastUpdate(results);
        }
    }

    /**
     * Returns a speed in Mbps from two sample indexes. It gives 0 when either list has three or
     * fewer entries, and -1 when a series of ten or fewer fails the first-versus-last timestamp
     * check. Otherwise it divides the byte difference by the time difference.
     */
    private double calculateSpeed(List<Long> byteSamples, List<Long> timeSamples) {
        double transferSpeed = -1;

        int sampleCount = byteSamples.size();
        if (sampleCount > 2 && timeSamples.size() > 2) {
            int upperBound = 0;
            int lowerBound = 0;
            int size = Math.min(byteSamples.size(), timeSamples.size()) - 1;

            // Long series drop the first 30 % and the last 15 % of samples. Example: 20 samples
            // use indexes 6 to 17.
            if (sampleCount > 10 && timeSamples.size() > 10) {
                lowerBound = sampleCount * 30 / 100;
                upperBound = sampleCount * 85 / 100;
            } else if (size != 0 && timeSamples.get(size) != timeSamples.get(0)) {
                upperBound = size;
                lowerBound = 0;
            } else
                return transferSpeed;

            long totalTime = timeSamples.get(upperBound) - timeSamples.get(lowerBound);
            long totalData = byteSamples.get(upperBound) - byteSamples.get(lowerBound);

            // Scales bytes per nanosecond to bytes per second with truncating long arithmetic,
            // then converts to Mbps. Example: 5,000,000 bytes over 2,000,000,000 ns gives
            // 2,500,000 B/s, about 19.07 Mbps.
            transferSpeed = bytesPerSecToMbps((totalData * 1000000000) / totalTime);
        } else
            transferSpeed = 0;

        return transferSpeed;
    }

    /**
     * Uses binary megabits (1,048,576 bits): 1,048,576 bytes per second gives exactly 8.0.
     */
    private double bytesPerSecToMbps(double rateBytes) {
        return (rateBytes * 8) / 1024 / 1024;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process registered for
     * the SpeedSpotSpeedTestUpdate action get the map, under the Data extra.
     */
    private void broadcastUpdate(HashMap<String, Object> results) {
        final Intent intent = new Intent("SpeedSpotSpeedTestUpdate");
        intent.putExtra("Data", results);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
