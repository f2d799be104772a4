package i.fst.myspeedtest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DownloadSpeed {

	boolean cancelled = false;

	private int uid;
	int contentLength;

	private String downloadUrl;

	private String downloadFilename;

	private Context context; // used for preferences and local broadcasts

	private boolean sendBroadcast = true;

	double partialSum;

	private List<Long> speedSamples = new ArrayList<>();
	private List<Long> timeSamples = new ArrayList<>();
	private long testDurationSeconds = 7;
	private int histogramCount = 0;
	private long lastPublishNanos = 0;
	private long progressData = 0, progressTime = 0;

	private String errorMessage;

	private long downloadLimit;

	public DownloadSpeed(Context context, String dURL, String dFilename, boolean sendBroadcast) {

		this.context = context;
		this.downloadUrl = dURL;
		this.downloadFilename = dFilename;
		this.sendBroadcast = sendBroadcast;
	}

	protected HashMap<String, Object> startDownloadTest(HashMap<String, Object> map) {

		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.putAll(map);

		resultMap.put("SpeedTestProgress", "Download-Running");

		double lastUpdateTime = 0.0;

		String fileURL = downloadUrl + downloadFilename;

		//URL Connection
		HttpURLConnection connection = null;
		HttpURLConnection connectionQuickTest = null;

		// This system property applies to the whole process, so connections are not reused after
		// this test either.
		System.setProperty("http.keepAlive", "false");

		errorMessage = "";

		//Get Application UID
		SharedPreferences spsApplicationInfosRead = context.getSharedPreferences("SpeedSpotApplicationInfos", Context.MODE_PRIVATE);
		// Falls back to UID 0 when none is stored; traffic counters are read for this UID.
		uid = spsApplicationInfosRead.getInt("UID", 0);

		try {
			URL url = new URL(fileURL);
			connection = (HttpURLConnection) url.openConnection();
			try {

				connection.connect();
				connectionQuickTest = (HttpURLConnection) url.openConnection();
				try {
					connectionQuickTest.connect();

					// Expect HTTP 200 OK, so we don't mistakenly test
					// an error response.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						errorMessage = "Server returned HTTP " + connection.getResponseCode()
								+ " " + connection.getResponseMessage();
					}

					//Get size of the file
					contentLength = connection.getContentLength();

					// download
					InputStream inputStream = connection.getInputStream();
					InputStream inputStreamQuickTest = connectionQuickTest
							.getInputStream();

					long bytesReadTotal = 0;

					final int downloadBufferSize = 1024 * 1024;

					// Read while there's data to be read and we haven't
					// gone over a time limit
					boolean firstData = true;
					//Start the stop watch for the test... reset later when first data received
					long timeLimitMillis = SystemClock.elapsedRealtime() + testDurationSeconds*1000;
					long quickTestTimeMillis = SystemClock.elapsedRealtime();

					long totalTransferTraffic = 0;

					long trafficStart = TrafficStats.getUidRxBytes(uid);

					//Use the configured download limit if set, else twice the file size
					if (resultMap.get("DownloadLimit") != null && ((Number) resultMap.get("DownloadLimit")).longValue() > 512 * 1024) {
						downloadLimit = ((Number) resultMap.get("DownloadLimit")).longValue();
					} else {
						// Two streams each deliver the file, hence twice its length; an unknown
						// length of -1 gives -2, so the loop below does not run and the speed is
						// 0.
						downloadLimit = contentLength * 2;
					}

					while ((bytesReadTotal < downloadLimit)
							&& (SystemClock.elapsedRealtime() < timeLimitMillis)) {

						// Checked once per iteration, so a cancel takes effect after the current
						// pair of skips, up to about 200 ms; the result then lacks
						// DownloadSuccessful.
						if (isCancelled()) {
							if (connection != null)
								connection.disconnect();
							if (connectionQuickTest != null)
								connectionQuickTest.disconnect();
							return resultMap;
						}

						// Both connections are read in turn, and their bytes are added into one
						// total.
						bytesReadTotal += skipInputStreamWithTimeout(inputStream,
								downloadBufferSize, 100) + skipInputStreamWithTimeout(
								inputStreamQuickTest, downloadBufferSize, 100);
						//Restart the timer and drop earlier samples with the first data
						if (firstData && bytesReadTotal > 0) {
							firstData = false;
							timeLimitMillis = SystemClock.elapsedRealtime() + testDurationSeconds * 1000;
							speedSamples.clear();
							timeSamples.clear();
						}

						speedSamples.add(bytesReadTotal);
						timeSamples.add(System.nanoTime());

						//Interim publishResult
						if (bytesReadTotal > 0 && SystemClock.elapsedRealtime() - lastUpdateTime > 10 && speedSamples.size() >= 5) {
							long now = SystemClock.elapsedRealtime();
							progressData = 100 * (bytesReadTotal) / downloadLimit;

							// Percent of test time elapsed; with 7000 ms total and 2100 ms
							// remaining this is 70.
							progressTime = 100 * ((testDurationSeconds * 1000) - (timeLimitMillis - SystemClock.elapsedRealtime())) / (testDurationSeconds * 1000);

							resultMap.put("DownloadProgressData", progressData);
							resultMap.put("DownloadProgressTime", progressTime);
							resultMap.put("downloadedData", bytesReadTotal);

							publishProgress(resultMap);
						}
					}

					//Close both connections of this test
					inputStream.close();
					inputStreamQuickTest.close();
					connection.disconnect();
					connectionQuickTest.disconnect();

					//Traffic diff value for download traffic,
					//calculated here, because only after finished test trafficStats can be read
					totalTransferTraffic = TrafficStats.getUidRxBytes(uid) - trafficStart;
					// If nothing was read, this float division gives NaN or infinity rather than
					// throwing.
					float diffTrafficDownload = ((float) bytesReadTotal - totalTransferTraffic) * 100.0f / bytesReadTotal;

					resultMap.put("DownloadTrafficStatsDifference", (float) bytesReadTotal - totalTransferTraffic);
					resultMap.put("DownloadTrafficStatsDifferencePercent", diffTrafficDownload);

					//After both connections are closed... generate the result publish
					progressData = 100 * (bytesReadTotal) / downloadLimit;

					progressTime = 100 * ((testDurationSeconds * 1000) - (timeLimitMillis - SystemClock.elapsedRealtime())) / (testDurationSeconds * 1000);

					resultMap.put("DownloadProgressData", progressData);
					resultMap.put("DownloadProgressTime", progressTime);
					resultMap.put("downloadedData", bytesReadTotal);

					publishProgress(resultMap);

				} finally {
					if (connection != null)
						connection.disconnect();
					if (connectionQuickTest != null)
						connectionQuickTest.disconnect();
				}
			} finally {
				if (connection != null)
					connection.disconnect();
			}

			//Compute the Results
			resultMap.put("Download", computeSpeed(speedSamples, timeSamples));
			String downloadSpeedText = "" + computeSpeed(speedSamples, timeSamples);

			resultMap.put("DownloadHistogram", new GenerateHistogramValues().histogramValuesFromSpeedTest(speedSamples, timeSamples, progressData, progressTime, testDurationSeconds * 1000000000L, 20));

			resultMap.put("DownloadSuccessful", true);

			return resultMap;

		} catch (Exception e) {
			e.printStackTrace();
			// An earlier HTTP error message is kept in place of the generic one.
			if (errorMessage.equalsIgnoreCase("")) {
				errorMessage = "Connection was interupted";
			}
		}

		return resultMap;
	}


	private Boolean isCancelled(){
		return cancelled;
	}
	public void cancel(){
		cancelled = true;
	}

	protected void publishProgress(HashMap<String, Object> result) {

		// Broadcasts at most once per 20 ms of sample time, and only after five samples.
		if (sendBroadcast && speedSamples.size() >= 5 && timeSamples.get(timeSamples.size() - 1) > lastPublishNanos + 20000000L) {
			lastPublishNanos = timeSamples.get(timeSamples.size() - 1);
			result.put("Download", computeSpeed(speedSamples,timeSamples));

			// The histogram is rebuilt only at each further 2.5 percent step of progress, so about
			// 40 times per test.
			if (Math.max(progressData, progressTime) > histogramCount * 100/40) {

				result.put("DownloadHistogram", new GenerateHistogramValues().histogramValuesFromSpeedTest(speedSamples, timeSamples, progressData, progressTime, testDurationSeconds * 1000000000L, 20));

				histogramCount++;
			}

			broadcastProgress(result);
		}
	}

	private double computeSpeed(List<Long> speedSamples,
								List<Long> timeSamples) {
		if (speedSamples == null || speedSamples.size() <= 1 || timeSamples == null || timeSamples.size() <= 1)
			return 0;
		final int NUM_BINS = 20;
		final int HIGH_PERCENT = 90;
		final int LOW_PERCENT = 40;
		// T is the start of the first sample and serves as the time origin for all bin boundaries,
		// in nanoseconds.
		long T = timeSamples.get(0);
		int lastIndex = Math.min(speedSamples.size(), timeSamples.size()) - 1;
		long duration = timeSamples.get(lastIndex) - T;
		// Time beyond the test length is not binned, so 20 bins over 7 s are 350 ms each.
		if (duration > testDurationSeconds * 1000000000L) {
			duration = testDurationSeconds * 1000000000L;
		}
		long BinSize = duration / NUM_BINS;
		/* Large list to hold individual bin speeds */
		List<Double> binSpeeds = new ArrayList<Double>();
		double lastSampleTime = timeSamples.get(0);
		double lastSampleBytes = speedSamples.get(0);
		double runningSum = 0.0;
		boolean partialBin = false;
		// time of a split sample already counted in the previous bin
		double carriedTime = 0.0;
		int binNumber = 1;
		for (int i = 0; i <= lastIndex; i++) {
			if (binNumber > NUM_BINS)
			{break;}
			double sampleTime = timeSamples.get(i);
			// Scaled by 1e9 so that dividing by a bin width in nanoseconds gives bytes per second;
			// 1,000,000 bytes in a 350,000,000 ns bin gives about 2,857,143 bytes/s.
			double bytesSinceLastSample = 1e9 * (speedSamples.get(i) - lastSampleBytes);

			// The sample lands exactly on the bin edge, so the bin closes with all of its bytes.
			if (sampleTime == binNumber * BinSize + T) //<- just enough sample
			{
				if (partialBin) //<- requires a weighted average
				{
					runningSum += BinSize * bytesSinceLastSample / (sampleTime - lastSampleTime);
					partialBin = false;
				} else {
					runningSum += bytesSinceLastSample;
				}

				binSpeeds.add(runningSum / BinSize);
				lastSampleTime = timeSamples.get(i);
				lastSampleBytes = speedSamples.get(i);
				runningSum = 0; //<- starting fresh
				binNumber++;
			} else if (sampleTime > binNumber * BinSize + T) //<- too many samples
			{
				// The sample interval crosses the bin edge, so only the share of bytes whose time
				// falls before the edge is added here.
				double timeSinceLastSample = sampleTime - lastSampleTime;
				if (partialBin) //<- requires a weighted average
				{
					runningSum += BinSize * bytesSinceLastSample / timeSinceLastSample;
					partialSum = BinSize + carriedTime;
				} else {
					partialSum = binNumber * BinSize + T - lastSampleTime;
					runningSum += partialSum * bytesSinceLastSample / timeSinceLastSample;
				}
				binSpeeds.add(runningSum / BinSize);

				carriedTime = partialSum;
				runningSum = 0;
				binNumber++;
				partialBin = true;
				// The same sample is processed again so its remaining share goes into the next
				// bin.
				i--; //<- load the sample again next pass
			} else //<- not enough samples
			{
				if (partialBin) //<- requires a weighted average
				{
					partialSum = sampleTime - lastSampleTime;
					// The time already credited to the previous bin is excluded, so only the rest
					// of the split interval is counted.
					runningSum += (partialSum - carriedTime) * bytesSinceLastSample / partialSum;
					partialBin = false;
				} else {
					runningSum += bytesSinceLastSample;
				}
				lastSampleTime = timeSamples.get(i);
				lastSampleBytes = speedSamples.get(i);
			}
		} //end for

		Collections.sort(binSpeeds, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareDoubles((Double)o1, (Double)o2);
			}

			public int compareDoubles(Double d1, Double d2) {
				return d1.compareTo(d2);
			}
		});

		// With 20 bins this gives index 17 for 90 percent and 7 for 40 percent of the sorted bin
		// speeds.
		int highPercentile = binSpeeds.size() * HIGH_PERCENT / 100 - 1;

		int lowPercentile = binSpeeds.size() * LOW_PERCENT / 100 - 1;

		if (lowPercentile > highPercentile + 1)
			binSpeeds.subList(lowPercentile, highPercentile);

		// Fill the list with the bin speed at the high percentile
		ArrayList<Double> binSpeedsDouble = new ArrayList<>();

		// Every entry holds the same high-percentile value, so the average below equals that bin
		// speed.
		for (int k = 0; k <= binSpeeds.size(); k++) {
			binSpeedsDouble.add(binSpeeds.get(highPercentile));
		}

		double sum = 0;
		for (double binSpeed: binSpeedsDouble) {
			sum += binSpeed;
		}

		return bytesToMbps((long) sum / binSpeedsDouble.size());
	}

	private double bytesToMbps(double bytes) {
		// Converts bytes per second to binary megabits per second; 2,500,000 bytes/s gives about
		// 19.07.
		return (bytes * 8) / (1024 * 1024);
	}

	private void broadcastProgress(HashMap<String, Object> map) {
		// intent used to set results to the other activities
		// and used to set the test status
		Intent intent = new Intent("SpeedSpotSpeedTestUpdate");

		intent.putExtra("Data", map);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Reads available bytes from the <code>InputStream</code> into the first
	 * half of the buffer, and returns the actual number of bytes read.
	 *
	 * @param in
	 *            The InputStream to read from
	 * @param buffer
	 *            The buffer to read into; at most half of its length is filled
	 * @param timeout
	 *            The time to wait until stopping, in milliseconds
	 * @return The number of bytes actually read
	 * @throws IOException
	 *             On read error
	 */
	public static int readInputStreamWithTimeout(InputStream in, byte[] buffer,
												 int timeout) throws IOException {
		int readBytes = 0;
		int just_read;
		long timeLimitMillis = SystemClock.elapsedRealtime() + timeout;
		while (SystemClock.elapsedRealtime() < timeLimitMillis
				&& readBytes < buffer.length / 2) {

			// Only the bytes reported as available are requested; with none available the loop
			// spins until the timeout.
			just_read = in.read(buffer, readBytes, Math.min(in.available(), (buffer.length /2 -readBytes)));
			if (just_read == -1) break;
			readBytes += just_read;
		}

		return readBytes;
	}

	/**
	 * Skips at most the given number of bytes of the input stream.
	 *
	 * @param in
	 *            The InputStream to skip
	 * @param size
	 *            The maximum number of bytes to skip
	 * @param timeout
	 *            The time to wait until stopping, in milliseconds
	 * @return The number of bytes actually skipped
	 * @throws IOException
	 *             On skip error
	 */
	public static int skipInputStreamWithTimeout(InputStream in, int size,
												 int timeout) throws IOException {
		int skippedBytes = 0;
		int remainingSkip;
		int just_skipped;

		// At most five skip calls per invocation, so one call returns after a few chunks even when
		// the time limit has not passed.
		int allow_empty_skip = 5;
		long timeLimitMillis = SystemClock.elapsedRealtime() + timeout;
		while (SystemClock.elapsedRealtime() < timeLimitMillis
				&& skippedBytes < size && allow_empty_skip > 0) {
			// At least one byte is requested even when nothing is reported available, so skip
			// waits for data instead of returning immediately.
			remainingSkip = Math.min(in.available(), (size - skippedBytes));
			if (remainingSkip == 0) {
				remainingSkip = 1;
			}
			just_skipped = (int) in.skip(remainingSkip);
			if (just_skipped <= 0) {
				return skippedBytes;
			}
			skippedBytes += just_skipped;
			allow_empty_skip--;
		}
		return skippedBytes;
	}
}
