/*
 * Runs a timed upload throughput test that can retry several times. It fills a random buffer, has
 * SpeedTestBackground send that data to the configured URL with two threads, and reads the
 * uploaded-byte counter about every 20 ms until a time or data limit is reached. Each reading adds
 * a nanoTime and a counter value to two parallel lists. calculateSpeed turns these into Mbit/s,
 * and publishProgress sends them as local broadcasts. Tries repeat until one reaches 75% of its
 * time or data budget or the try limit runs out. cancel() sets a flag that the polling loops
 * check, and they then stop the upload and return null.
 */
package i.fst.myspeedtest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Holds the state of a single test run; since uploadSuccessful and cancelled are never reset, each
 * run needs a fresh instance.
 */
public class UploadSpeed {

    /**
     * User-facing text for the current try: cleared when each try starts, and filled with a proxy
     * hint when a try ends below the acceptance threshold.
     */
    String errorMessage;
    /**
     * Copy of the results map plus diagnostic keys (progress, try number, error text) from the
     * latest try; it is cleared before each rebuild, so it holds one try's data at a time.
     */
    HashMap<String, Object> errorMap;
    /**
     * Parallel to sampleTimes: entry i is the background upload counter as read at sampleTimes
     * entry i. Both lists are cleared when each try starts.
     */
    List<Long> uploadedBytesSamples;
    /**
     * System.nanoTime() readings; calculateSpeed divides byte deltas by the deltas of these
     * nanosecond values.
     */
    List<Long> sampleTimes;
    /**
     * Loaded from the Settings preference AverageWhileRunning, default true, when a test starts.
     */
    boolean averageWhileRunning;
    /**
     * True from construction until the first try's polling loop ends; nothing sets it back to
     * true.
     */
    boolean running;
    /**
     * Ends the retry loop once a try is accepted; a second startUploadTest on the same instance
     * skips every try and reuses the old samples.
     */
    boolean uploadSuccessful;
    /**
     * Per-try time budget in nanoseconds; it also scales the time percentage and is passed to the
     * histogram.
     */
    long maxDurationNanos;
    // variable for method (multiple times running)
    int maxTries;
    /**
     * Number of parallel upload threads requested from SpeedTestBackground.
     */
    int threadCount;
    /**
     * Used only for the thread liveness check in the small-limit branch, from the fourth try on.
     */
    Transfer transfer;
    private Context context;
    private String url;
    /**
     * Read from the ApplicationInfos preference UID, default 0, when a test starts.
     */
    int uid;
    /**
     * Set by cancel() and never cleared, so once set, every later check ends the test.
     */
    boolean cancelled;
    /**
     * nanoTime of the last broadcast sample; it spaces broadcasts more than 20 ms apart and keeps
     * its value across tries.
     */
    long lastSampleTime;
    /**
     * Integer percent of maxBytes uploaded in the current try; it can pass 100 on the last poll.
     */
    long progressDataPercent;
    /**
     * Integer percent of maxDurationNanos elapsed in the current try.
     */
    long progressTimePercent;
    /**
     * Runs the upload threads and supplies the byte counter that every poll reads.
     */
    SpeedTestBackground backgroundTest;
    /**
     * When false, publishProgress and finishTest send nothing.
     */
    private boolean sendBroadcast;
    /**
     * Counts histogram rebuilds in publishProgress; each rebuild raises the progress threshold for
     * the next one.
     */
    int histogramCount;


    /**
     * maxTries is set here but always replaced in startUploadTest according to the readout method.
     */
    public UploadSpeed(Context con, String url, boolean extSendBroadcast){
        uploadedBytesSamples = new ArrayList<Long>();
        sampleTimes = new ArrayList<Long>();
        errorMap = new HashMap<String, Object>();
        averageWhileRunning = false;
        running = true;
        uploadSuccessful = false;
        cancelled = false;
        maxTries = 8;
        threadCount = 2;
        this.histogramCount = 0;
        lastSampleTime = 0;
        progressDataPercent = 0;
        progressTimePercent = 0;
        transfer = new Transfer();
        backgroundTest = new SpeedTestBackground();
        context = con;
        this.url = url;
        sendBroadcast = extSendBroadcast;
    }

    /**
     * Returns a copy of resultsMap with Upload in Mbit/s, UploadHistogram and progress keys added,
     * or null when cancelled. Reads the optional input keys UploadReadoutMethod and UploadLimit.
     * MalformedURLException can only escape from the two UploadLimit branches.
     */
    public HashMap<String, Object> startUploadTest(HashMap<String, Object> resultsMap) throws MalformedURLException {

    /*
    Write variables to results
    	Upload*							Average Upload Speed
    	UploadHistogram* 				Upload Histogram (SpeedTestHistogram)
    	UploadProgressTime				time related progress in %
    	UploadProgressData				data related progress in %
     */

        // work on a copy, the passed map stays untouched
        HashMap<String, Object> results = new HashMap<String, Object>();
        results.putAll(resultsMap);
        // Marks the phase; it is changed to Upload-Done only when a try is accepted.
        results.put("SpeedTestProgress", "Upload-Running");

        String urlString = this.url;
        // A JVM-wide system property: it turns off HTTP keep-alive for every later
        // HttpURLConnection in the process, not just this test.
        System.setProperty("http.keepAlive", "false");
        averageWhileRunning = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("AverageWhileRunning", true);
        SharedPreferences infos = context.getSharedPreferences("ApplicationInfos", Context.MODE_PRIVATE);
        uid = infos.getInt("UID", 0);
        URL uploadURL = null;
        errorMessage = "";
        String errorDetail = "";
        // Default block size. It is also the length of the random buffer, which is filled once and
        // reused for every try.
        final int minSize = 128 * 1024;
        int testDataSize;
        int stepSize = minSize;

        Object error = null;
        // Cap for maxLoad in the small-limit branch.
        final int maxRange = 6 * 1024 * 1024;
        int maxLoad = maxRange;

        byte randomUploadData[] = new byte[stepSize];
        Random random = new Random();
        random.nextBytes(randomUploadData);

        Boolean trafficStatsReadout = true;
        // No value, or any value other than FieldWritten, keeps the traffic-stats readout.
        if (results.get("UploadReadoutMethod") != null && ((String) results.get("UploadReadoutMethod")).equalsIgnoreCase("FieldWritten")) {
            trafficStatsReadout = false;
        }

        // 15 tries with the traffic-stats readout, 9 with FieldWritten.
        if (trafficStatsReadout) {
            maxTries = 15;
        } else {
            maxTries = 9;
        }

        int loops;
        int maxBytes;
        int blockCount;
        // if we were able to test while running, we have to rerun/retest
        Boolean repeat = null;
        Boolean earlyTry;
        long uploadedData;
        long elapsed;
        long timeStart;
        int tryNumber = 0;
        // tryNumber grows before each upload starts, so maxTries caps the number of tries started.
        while (tryNumber < maxTries && uploadSuccessful == false) {
            error = null;
            // UploadLimit branch: taken only for a limit strictly between 512 KiB and 60 MiB, and
            // half the limit becomes the per-try load. Example: a 2 MiB limit gives maxLoad
            // 1,048,576.
            if (results.get("UploadLimit") != null && ((Number) results.get("UploadLimit")).longValue() > 512 * 1024 && ((Number) results.get("UploadLimit")).longValue() < 60 * 1024 * 1024) {
                maxLoad = ((Number) results.get("UploadLimit")).intValue() / 2;
                // Small loads are split into ten blocks. Example: 1,048,576 < 1,310,720, so
                // stepSize becomes 104,857 and blockCount 10. stepSize keeps this value on later
                // tries.
                if (maxLoad < stepSize * 10) {
                    stepSize = maxLoad / 10;
                    if (this.url.equalsIgnoreCase("http://upload.example/cdn/upload_cf.php") || maxLoad <= maxRange) {

                    } else {
                        maxLoad = maxRange;
                    }

                    // Tries 0 to 2 check liveness through backgroundTest, and later tries through
                    // transfer.
                    if (tryNumber < 3) {
                        earlyTry = true;
                    } else {
                        earlyTry = null;
                    }

                    blockCount = maxLoad / stepSize;

                    // Incremented before the upload, so errorMap records 1 for the first try.
                    tryNumber = tryNumber + 1;
                    errorMessage = "";
                    uploadedBytesSamples.clear();
                    sampleTimes.clear();
                    uploadURL = new URL(urlString);
                    if (earlyTry != null) {
                        backgroundTest.backgroundUpload(maxLoad, uploadURL, threadCount, randomUploadData, blockCount, trafficStatsReadout, context);
                    } else {
                        backgroundTest.backgroundUpload(maxLoad, uploadURL, threadCount, randomUploadData, blockCount, trafficStatsReadout, context);
                    }

                    // The poll loop stops once the counter reaches twice the load given to
                    // backgroundUpload.
                    maxBytes = maxLoad * 2;
                    if (earlyTry != null) {
						uploadedData = backgroundTest.getUploadedBytes();
                    } else {
						uploadedData = backgroundTest.getUploadedBytes();
                    }
                    // Timing starts only after the upload is launched and its counter has been
                    // read once.
                    timeStart = System.nanoTime();

                    elapsed = System.nanoTime() - timeStart;

                    loops = 0;
                    // 10 × 1000 × 1,000,000 ns = 10 s per try.
                    maxDurationNanos = 10L * 1000 * 1000000;
                    Object threadError = null;

                    // Unlike the other two branches, this loop can also end early when a liveness
                    // check sets threadError.
                    while (elapsed < maxDurationNanos && uploadedData < maxBytes && threadError == null) {
                        // Checked on every pass, about every 20 ms; the background upload is
                        // stopped before null is returned.
                        if (isCancelled()) {
                            onTestEnd();
                            return null;
                        }
                        // A dead transfer thread sets threadError to 1, which ends the loop at its
                        // next test.
                        if (earlyTry == null && !transfer.allUploadThreadsAlive()) {
                            threadError = 1;
                        } else if (earlyTry != null && !backgroundTest.allUploadThreadsAlive()) {
                            threadError = error;
                        }

                        if (earlyTry != null) {
							uploadedData = backgroundTest.getUploadedBytes();
                        } else {
							uploadedData = backgroundTest.getUploadedBytes();
                        }
                        elapsed = System.nanoTime() - timeStart;
                        if (repeat != null && uploadedData > 20) {
                            timeStart = System.nanoTime();
                            if (earlyTry != null) {
								uploadedData = backgroundTest.getUploadedBytes();
                            } else {
								uploadedData = backgroundTest.getUploadedBytes();
                            }
                            repeat = true;

                            elapsed = System.nanoTime() - timeStart;
                            maxDurationNanos = (long) 7 * 1000 * 1000000;
                            sampleTimes.add(System.nanoTime());
                            uploadedBytesSamples.add(elapsed);

                        } else {
                            // Each sample pairs a nanoTime with a counter value, so the two lists
                            // stay the same length.
                            sampleTimes.add(System.nanoTime());
                            uploadedBytesSamples.add(uploadedData);
                            // The first three polls are recorded but not published.
                            if (loops > 2) {
                                // Example: maxBytes 2,097,152 and uploadedData 524,288 give 25; an
                                // elapsed time of 4 s out of 10 s gives 40.
                                progressDataPercent = (long) 100 * uploadedData / maxBytes;
                                progressTimePercent = (long) 100 * elapsed / maxDurationNanos;
                                results.put("UploadProgressData", progressDataPercent);
                                results.put("UploadProgressTime", progressTimePercent);
                                results.put("uploadedData", uploadedData);
                                publishProgress(results);
                            }
                            loops = loops + 1;
                        }
                        // SystemClock.sleep ignores interrupts, so each poll waits at least 20 ms.
                        SystemClock.sleep(20);
                        error = threadError;
                    }
                    // The final percentages are published even when the loop ended on its first
                    // pass.
                    running = false;
                    progressDataPercent = (long) 100 * uploadedData / maxBytes;
                    progressTimePercent = (long) 100 * elapsed / maxDurationNanos;
                    results.put("UploadProgressData", progressDataPercent);
                    results.put("UploadProgressTime", progressTimePercent);
                    results.put("uploadedData", uploadedData);
                    publishProgress(results);
                    // Check if the upload was complete
                    // we accept an upload that reached 75% of its max data amount or test time
                    long uploadProgress = Math.max(progressDataPercent, progressTimePercent);
                    if (errorMessage != "" && uploadProgress >= 95) {
                        uploadSuccessful = true;
                    } else {
                        // Progress is the larger of the two percentages. Example: after 10 s with
                        // a quarter of maxBytes sent, time progress is 100, so the try is
                        // accepted.
                        if (uploadProgress >= 75) {
                            uploadSuccessful = true;
                            errorMessage = "";
                        } else {
                            if (errorMessage == "") {
                                // Fallback text; when the Settings preference proxyExceptionURL is
                                // non-empty, its value is appended as the address to exempt.
                                errorMessage = "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus)";
                                if (!context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "").equalsIgnoreCase("")) {
                                    errorMessage = "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus). Try to make an exception for: ";
                                    errorMessage = errorMessage + context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "");
                                }
                            }
                            // Whether threadError is set changes only the trailing period of the
                            // error text.
                            if (errorDetail == "") {
                                error = "Unknown Error";
                                if (threadError != null) {
                                    error = "Unknown Error.";
                                }
                            }
                        }

                        // Also reached by an accepted try, so errorMap describes the most recent
                        // try evaluated here.
                        errorMap.clear();
                        errorMap.putAll(results);
                        errorMap.put("uploadErrorProgress", uploadProgress);
                        errorMap.put("uploadErrorProgressData", progressDataPercent);
                        errorMap.put("uploadErrorProgressTime", progressTimePercent);
                        errorMap.put("uploadErrorTry", tryNumber);
                        errorMap.put("uploadErrorMessage", error);
                        errorMap.put("errorFailedWhere", "Upload");
                        errorMap.put("ErrorMapIdentification", "ErrorMap");
                        // Cancellation is checked again after each try, before the next one
                        // starts.
                        if (isCancelled()) {
                            onTestEnd();
                            return null;
                        }
                    }
                    // Goes back to the while test, which ends the retries once uploadSuccessful is
                    // set.
                    continue;
                }

                if (this.url.equalsIgnoreCase("http://upload.example/cdn/upload_cf.php")) {

                }
                // UploadLimit branch with a larger load: maxLoad is limit/2, with no 6 MiB cap.
                // Example: a 40 MiB limit gives 20 MiB, split into 160 blocks of 128 KiB.
                testDataSize = maxLoad;

                // Here earlyTry runs the other way round: null for tries 0 to 2, true afterwards.
                if (tryNumber < 3) {
                    earlyTry = null;
                } else {
                    earlyTry = true;
                }

                blockCount = testDataSize / stepSize;

                tryNumber = tryNumber + 1;
                errorMessage = "";
                uploadedBytesSamples.clear();
                sampleTimes.clear();
                uploadURL = new URL(urlString);
                if (earlyTry != null) {
                    backgroundTest.backgroundUpload(testDataSize, uploadURL, threadCount, randomUploadData, blockCount, trafficStatsReadout, context);
                } else {
                    backgroundTest.backgroundUpload(testDataSize, uploadURL, threadCount, randomUploadData, blockCount, trafficStatsReadout, context);
                }

                maxBytes = testDataSize * 2;
                if (earlyTry != null) {
                    uploadedData = backgroundTest.getUploadedBytes();
                } else {
                    uploadedData = backgroundTest.getUploadedBytes();
                }
                timeStart = System.nanoTime();

                elapsed = System.nanoTime() - timeStart;

                loops = 0;
                maxDurationNanos = 10L * 1000 * 1000000;
                Object threadError = null;

                // This loop checks no thread liveness, so it ends only on cancellation, on the 10
                // s budget or on reaching maxBytes.
                while (elapsed < maxDurationNanos && uploadedData < maxBytes) {
                    if (isCancelled()) {
                        onTestEnd();
                        return null;
                    }
                    error = null;

                    if (earlyTry != null) {
                        uploadedData = backgroundTest.getUploadedBytes();
                    } else {
                        uploadedData = backgroundTest.getUploadedBytes();
                    }
                    elapsed = System.nanoTime() - timeStart;
                    if (repeat != null) {
                        sampleTimes.add(System.nanoTime());
                        uploadedBytesSamples.add(elapsed);
                    } else {
                        sampleTimes.add(System.nanoTime());
                        uploadedBytesSamples.add(uploadedData);
                        if (loops > 2) {
                            progressDataPercent = (long) 100 * uploadedData / maxBytes;
                            progressTimePercent = (long) 100 * elapsed / maxDurationNanos;
                            results.put("UploadProgressData", progressDataPercent);
                            results.put("UploadProgressTime", progressTimePercent);
                            results.put("uploadedData", uploadedData);
                            publishProgress(results);
                        }
                        loops = loops + 1;
                    }
                    SystemClock.sleep(20);
                }
                running = false;
                progressDataPercent = (long) 100 * uploadedData / maxBytes;
                progressTimePercent = (long) 100 * elapsed / maxDurationNanos;
                results.put("UploadProgressData", progressDataPercent);
                results.put("UploadProgressTime", progressTimePercent);
                results.put("uploadedData", uploadedData);
                publishProgress(results);
                long uploadProgress = Math.max(progressDataPercent, progressTimePercent);
                // The loop exits only when time or data reaches its limit, so one percentage is at
                // least 100 here and the else branch accepts the try.
                if (uploadProgress < 75) {
                    if (errorMessage == "") {
                        errorMessage = "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus)";
                        if (!context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "").equalsIgnoreCase("")) {
                            errorMessage = "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus). Try to make an exception for: ";
                            errorMessage = errorMessage + context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "");
                        }
                    }
                    if (errorDetail == "") {
                        error = "Unknown Error";
                        if (threadError != null) {
                            error = "Unknown Error.";
                        }
                    }
                } else {
                    uploadSuccessful = true;
                    errorMessage = "";
                }

                // Rebuilt after every try in this branch, with the error text left as set above.
                errorMap.clear();
                errorMap.putAll(results);
                errorMap.put("uploadErrorProgress", uploadProgress);
                errorMap.put("uploadErrorProgressData", progressDataPercent);
                errorMap.put("uploadErrorProgressTime", progressTimePercent);
                errorMap.put("uploadErrorTry", tryNumber);
                errorMap.put("uploadErrorMessage", error);
                errorMap.put("errorFailedWhere", "Upload");
                errorMap.put("ErrorMapIdentification", "ErrorMap");
                if (isCancelled()) {
                    onTestEnd();
                    return null;
                }
                continue;
            }

            // Default branch, used when UploadLimit is missing or out of range. The load is chosen
            // from tryNumber before it grows: tries 0 to 4 use 60 MiB, try 5 uses 30 MiB, and then
            // the pattern 60, 60, 30 repeats.
            if (tryNumber < 3) {
                maxLoad = 60 * 1024 * 1024;
            } else if (tryNumber % 3 == 0) {
                maxLoad = 60 * 1024 * 1024;
            } else if (tryNumber % 3 == 1) {
                maxLoad = 60 * 1024 * 1024;
            } else if (tryNumber % 3 == 2) {
                maxLoad = 30 * 1024 * 1024;
            }

            if (this.url.equalsIgnoreCase("http://upload.example/cdn/upload_cf.php")) {

            }
            testDataSize = maxLoad;

            if (tryNumber < 3) {
                earlyTry = true;
            } else {
                earlyTry = null;
            }

            // Example: 60 MiB / 128 KiB = 480 blocks.
            blockCount = testDataSize / stepSize;

            tryNumber = tryNumber + 1;
            errorMessage = "";
            uploadedBytesSamples.clear();
            sampleTimes.clear();
            // Here a malformed URL is printed and null is passed on, whereas the UploadLimit
            // branches let the exception leave the method.
            try {
                uploadURL = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                uploadURL = null;
            }
            if (earlyTry != null) {
				backgroundTest.backgroundUpload(testDataSize, uploadURL, threadCount, randomUploadData, blockCount, trafficStatsReadout, context);
            } else {
				backgroundTest.backgroundUpload(testDataSize, uploadURL, threadCount, randomUploadData, blockCount, trafficStatsReadout, context);
            }

            // Example: a 60 MiB load gives maxBytes 125,829,120.
            maxBytes = testDataSize * 2;
            if (earlyTry != null) {
				uploadedData = backgroundTest.getUploadedBytes();
            } else {
				uploadedData = backgroundTest.getUploadedBytes();
            }
            timeStart = System.nanoTime();

            elapsed = System.nanoTime() - timeStart;

            loops = 0;
            maxDurationNanos = 10L * 1000 * 1000000;
            Object threadError = null;

            while (elapsed < maxDurationNanos && uploadedData < maxBytes) {
                if (isCancelled()) {
                    onTestEnd();
                    return null;
                }
                error = null;

                if (earlyTry != null) {
					uploadedData = backgroundTest.getUploadedBytes();
                } else {
					uploadedData = backgroundTest.getUploadedBytes();
                }
                elapsed = System.nanoTime() - timeStart;
                sampleTimes.add(System.nanoTime());
                uploadedBytesSamples.add(uploadedData);
                if (repeat == null) {
                    sampleTimes.add(System.nanoTime());
                    uploadedBytesSamples.add(uploadedData);
                    if (loops > 2) {
                        progressDataPercent = (long) 100 * uploadedData / maxBytes;
                        progressTimePercent = (long) 100 * elapsed / maxDurationNanos;
                        results.put("UploadProgressData", progressDataPercent);
                        results.put("UploadProgressTime", progressTimePercent);
                        results.put("uploadedData", uploadedData);
                        publishProgress(results);
                    }
                    loops = loops + 1;
                }
                SystemClock.sleep(20);
            }
            running = false;
            progressDataPercent = (long) 100 * uploadedData / maxBytes;
            progressTimePercent = (long) 100 * elapsed / maxDurationNanos;
            results.put("UploadProgressData", progressDataPercent);
            results.put("UploadProgressTime", progressTimePercent);
            results.put("uploadedData", uploadedData);
            publishProgress(results);
            // Check if the upload was complete
            // we accept an upload that reached 75% of its max data amount or test time
            long uploadProgress = Math.max(progressDataPercent, progressTimePercent);
            // As in the large-limit branch, the exit condition leaves one percentage at 100 or
            // more, so any try that is not cancelled is accepted here.
            if (uploadProgress >= 75) {
                uploadSuccessful = true;
                errorMessage = "";
            } else {
                if (errorMessage == "") {
                    errorMessage = "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus)";
                    if (!context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "").equalsIgnoreCase("")) {
                        errorMessage = "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus). Try to make an exception for: ";
                        errorMessage = errorMessage + context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "");
                    }
                }
                if (errorDetail == "") {
                    error = "Unknown Error";
                    if (threadError != null) {
                        error = "Unknown Error.";
                    }
                }
            }

            errorMap.clear();
            errorMap.putAll(results);
            errorMap.put("uploadErrorProgress", uploadProgress);
            errorMap.put("uploadErrorProgressData", progressDataPercent);
            errorMap.put("uploadErrorProgressTime", progressTimePercent);
            errorMap.put("uploadErrorTry", tryNumber);
            errorMap.put("uploadErrorMessage", error);
            errorMap.put("errorFailedWhere", "Upload");
            errorMap.put("ErrorMapIdentification", "ErrorMap");
            if (isCancelled()) {
                onTestEnd();
                return null;
            }
        }
        // Speed and histogram come from the last try's samples only, because both lists are
        // cleared at the start of each try.
        if (uploadSuccessful) {
            results.put("Upload", calculateSpeed(uploadedBytesSamples, sampleTimes));
            results.put("UploadHistogram", new GenerateHistogramValues().histogramValuesFromSpeedTest(uploadedBytesSamples, sampleTimes, progressDataPercent, progressTimePercent, maxDurationNanos, 20));
            results.put("SpeedTestProgress", "Upload-Done");
            results.put("UploadSuccessful", true);
            finishTest(results);
        } else {
            // When every try fails, Upload is still filled from the last try, but UploadSuccessful
            // is not set and SpeedTestProgress stays Upload-Running.
            double bandwidth = calculateSpeed(uploadedBytesSamples, sampleTimes);
            if (!this.cancelled) {

            }
            results.put("Upload", bandwidth);
            results.put("UploadHistogram", new GenerateHistogramValues().histogramValuesFromSpeedTest(uploadedBytesSamples, sampleTimes, progressDataPercent, progressTimePercent, maxDurationNanos, 20));
            finishTest(results);
        }

        // Stops the background upload once more; finishTest has already done so on both paths.
        onTestEnd();
        return results;
    }

    /**
     * The single place that stops the background upload; it is used on cancellation and on
     * completion.
     */
    private void onTestEnd() {
        backgroundTest.stopUpload();
    }

    /**
     * Returns the flag set by cancel(); the polling loops read it on every pass.
     */
    private Boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Only sets a flag; startUploadTest sees it within one 20 ms poll or at the end of the current
     * try, stops the upload and returns null.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Adds the running speed, and at times the histogram, to results before broadcasting it;
     * results is changed in place, so these keys remain in the map that is returned.
     */
    private void publishProgress(HashMap<String, Object> results) {
        // Requires at least five samples and more than 20,000,000 ns (20 ms) since the last
        // broadcast sample; a map carrying ErrorMapIdentification is never broadcast here.
        if (this.sendBroadcast && results.get("ErrorMapIdentification") == null && uploadedBytesSamples.size() >= 5 && sampleTimes.get(sampleTimes.size() - 1) > lastSampleTime + 20 * 1000000) {
            this.lastSampleTime = sampleTimes.get(sampleTimes.size() - 1);
            results.put("Upload", calculateSpeed(uploadedBytesSamples, sampleTimes));
            // The threshold uses integer maths, histogramCount × 100 / 40. Counts 0, 1, 2 and 3
            // give 0, 2, 5 and 7, so the histogram is rebuilt about every 2.5 progress points.
            if (Math.max(progressDataPercent, progressTimePercent) > this.histogramCount * 100 / 40) {
                results.put("UploadHistogram", new GenerateHistogramValues().histogramValuesFromSpeedTest(uploadedBytesSamples, sampleTimes, progressDataPercent, progressTimePercent, maxDurationNanos, 20));
                this.histogramCount++;
            }

            broadcastResults(results);
        }
    }

    /**
     * Stops the upload and then sends the final map once when broadcasting is on.
     */
    private void finishTest(HashMap<String, Object> results) {
        onTestEnd();
        if (this.sendBroadcast && results != null) {
            broadcastResults(results);
        }
        return;
    }

    /**
     * Returns Mbit/s across a window of the samples: 0 when either list has two or fewer entries,
     * -1 when the else-if guard below returns early.
     */
    private double calculateSpeed(List<Long> bytesSamples, List<Long> timeSamples) {
        double result = -1;
        if (bytesSamples.size() > 2 && timeSamples.size() > 2) {
            // Last index that is valid in both lists.
            int max = Math.min(bytesSamples.size(), timeSamples.size()) - 1;
            int start = 0;
            int end = max;
            // With more than 10 samples, only the window from 30% to 85% of the list is used,
            // which leaves out ramp-up and tail. Example: 100 samples give start 30 and end 85.
            if (bytesSamples.size() > 10 && timeSamples.size() > 10) {
                start = 30 * bytesSamples.size() / 100;
                end = 85 * bytesSamples.size() / 100;
            } else if (max == 0 || timeSamples.get(max) == timeSamples.get(0)) {
                return result;
            }
            // Bytes per second from the counter delta over the nanosecond delta, in long
            // arithmetic before conversion. Example: 12,500,000 bytes in 1,000,000,000 ns give
            // 12,500,000 B/s, about 95.37 Mbit/s.
            result = toMegabits(1000000000 * (bytesSamples.get(end) - bytesSamples.get(start)) / (timeSamples.get(end) - timeSamples.get(start)));
        } else {
            // Too few samples give 0 rather than -1.
            result = 0;

        }
        return result;
    }

    /**
     * Converts bytes per second to megabits with a binary mega: ×8, then ÷1,048,576.
     */
    private double toMegabits(double bytes) {
        return 8 * bytes / 1024L / 1024L;
    }


    /**
     * LocalBroadcastManager delivers only to receivers registered in this app process for this
     * action, which get the map under the extra Data.
     */
    private void broadcastResults(HashMap<String, Object> results) {
        Intent intent = new Intent("SpeedSpotSpeedTestUpdate");
        intent.putExtra("Data", results);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
