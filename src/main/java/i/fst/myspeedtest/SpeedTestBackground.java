/*
 * Runs upload speed tests. It starts background threads that POST generated bytes to a URL and
 * reports how many bytes have gone out so far. backgroundUpload and backgroundUploadChained reset
 * the shared state, pick an upload strategy and start the threads. The caller then polls
 * getUploadedBytes and the two liveness checks, and may call stopUpload, which sets a volatile
 * flag that every write loop tests. Bytes are counted either from the platform's per-UID transmit
 * counter, relative to a baseline taken at start, or by summing the write counters of the
 * DataOutputStreams the threads register. Chained and adaptive uploaders append a follower thread
 * for the next chunk to the shared thread list once they pass 80 percent of their own chunk.
 */
package i.fst.myspeedtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SpeedTestBackground {
	/**
	 * Synchronized because chained and adaptive uploaders append follower threads from their own
	 * worker threads while the caller's thread reads the list in the liveness checks.
	 */
	private List<Thread> uploadThreads = Collections.synchronizedList(new ArrayList<Thread>());
	/**
	 * Grows by the full file length for each thread the start methods launch; follower threads
	 * started by chaining do not add to it.
	 */
	private int bytesQueued = 0;
	private int totalThreads = 0;
	/**
	 * Selects the readout in getUploadedBytes: true uses the per-UID transmit counter, false sums
	 * the registered stream counters.
	 */
	Boolean useTrafficStats = true;
	/**
	 * Read from the "UID" preference of the app's settings, with 0 when the key is absent.
	 */
	int uid = 0;
	final TrafficStats trafficStats = new TrafficStats();
	/**
	 * Transmit-counter value taken just before the threads start, so getUploadedBytes reports only
	 * the traffic sent since then.
	 */
	long startTxBytes = 0;
	/**
	 * Volatile so that every worker thread sees a stop request at its next loop check without
	 * further locking.
	 */
	private volatile Boolean stopRequested = false;
	private boolean showErrors = true;
	private String uploadErrorMessage;
	private String uploadErrorMessagePrivate;
	/**
	 * Counts runs and is never reset here; startUploads adds uploadCount / 3 to the method number,
	 * so the strategy moves on every three runs.
	 */
	private int uploadCount = 0;
	private int fileLength = 0;
	/**
	 * Plain list read only by getUploadedBytes; registerStream hands streams over through
	 * pendingStreams, while the multipart and chained-plain uploaders add to this list directly.
	 */
	private ArrayList<DataOutputStream> outputStreams = new ArrayList<DataOutputStream>();
	/**
	 * Lock-free hand-off queue: worker threads enqueue their streams here, and the polling thread
	 * moves them into outputStreams before summing.
	 */
	private Queue<DataOutputStream> pendingStreams = new ConcurrentLinkedQueue<DataOutputStream>();
	Context context;

	/**
	 * Resets the per-run state and starts the uploads, then increments uploadCount afterwards, so
	 * the method chosen for this run uses the count from before the increment.
	 */
	public void backgroundUpload(final int fileLength, final URL url,
			final int totalThreads, final byte[] data, final int repetitions,
			Boolean readoutMethodTrafficstats, Context context) {
		uploadThreads.clear();
		this.fileLength = fileLength;
		bytesQueued = 0;
		stopRequested = false;
		uploadErrorMessage = "";
		uploadErrorMessagePrivate = "";
		outputStreams.clear();
		this.totalThreads = totalThreads;
		this.useTrafficStats = readoutMethodTrafficstats;
		this.context = context;

		startUploads(fileLength, url, totalThreads, data, repetitions,
				readoutMethodTrafficstats, context);
		uploadCount++;
	}

	/**
	 * Picks one strategy per run from the network's stored default plus a rotation term, starts
	 * totalThreads uploader threads with it, and usually stores the result back as the new
	 * default.
	 */
	private void startUploads(final int fileLength, final URL url,
			final int totalThreads, final byte[] data, final int repetitions,
			Boolean readoutMethodTrafficstats, Context context) {
		NetworkInformation networkinformation = new NetworkInformation(context);
		int method = -1;
		method = networkinformation.getCurrentNetworksDefaultUploadMethod();
		// Rotates the stored default by one step every three runs; for example, a stored 0 with
		// uploadCount 7 gives 0 + 2 = 2.
		method = method + uploadCount / 3;
		if (readoutMethodTrafficstats) {
			if (url.toString()
					.equalsIgnoreCase(
							"http://wpc.A3CD.edgecastcdn.net/00A3CD/speedspot/upload_cf.php")) {
				// The fixed URL ignores the stored default and starts from 3, so with uploadCount
				// 4 it gets 3 + 1 = 4, which the modulo turns into 0 (multipart).
				method = 3 + uploadCount / 3;
			}
			// Maps the method onto the four transmit-counter strategies 0 to 3.
			method = method % 4;
			SharedPreferences settings = context.getSharedPreferences(
					"SpeedSpotApplicationInfos", Context.MODE_PRIVATE);
			uid = settings.getInt("UID", 0);

			// The baseline is taken before any thread starts, so the traffic of the earliest
			// writes is included in the difference.
			startTxBytes = TrafficStats.getUidTxBytes(uid);
			for (int n = 0; n < totalThreads; n++) {
				if (method == 0) {
					// http upload with multipart content type
					uploadThreads.add(uploadMultipart(fileLength, url, n, data,
							repetitions));
					bytesQueued += fileLength;
				} else if (method == 1) {
					uploadThreads.add(uploadHttpClient(fileLength, url, n, data,
							repetitions));
					bytesQueued += fileLength;
				} else if (method == 2) {
					// Chained strategies use a tenth of the file per request and a tenth of the
					// repetitions per chunk; for example, 1,000,000 bytes gives 100,000-byte
					// chunks.
					uploadThreads.add(uploadChainedPlain(fileLength,
							(fileLength / 10), url, n, data, repetitions / 10));
					bytesQueued += fileLength;
				} else if (method == 3) {
					uploadThreads.add(uploadChainedHttpClient(fileLength,
							(fileLength / 10), url, n, data, repetitions / 10));
					bytesQueued += fileLength;
				} else {
					uploadThreads.add(uploadChainedPlain(fileLength,
							(fileLength / 10), url, n, data, repetitions / 10));
					bytesQueued += fileLength;
				}
			}
			// Saves the chosen method as this network's default. The next run adds uploadCount / 3
			// on top of the saved value: a saved 1 with uploadCount 3 becomes 2 and is saved
			// again.
			if (!url.toString()
					.equalsIgnoreCase(
							"http://wpc.A3CD.edgecastcdn.net/00A3CD/speedspot/upload_cf.php"))
				networkinformation.setCurrentNetworksDefaultUploadMethod(method);
		} else {

			if (url.toString()
					.equalsIgnoreCase(
							"http://wpc.A3CD.edgecastcdn.net/00A3CD/speedspot/upload_cf.php")) {
				method = 1 + uploadCount / 3;
			}
			// Without the transmit counter only two strategies exist: 0 is a single plain
			// adaptive-packet upload, and 1 is chained adaptive uploads.
			method = method % 2;

			for (int n = 0; n < totalThreads; n++) {

				if (method == 0) {
					uploadThreads.add(uploadPlain(fileLength, url, n));
					bytesQueued += fileLength;
				} else if (method == 1) {
					uploadThreads.add(uploadAdaptive(fileLength,
							(fileLength / 10), url, n));
					bytesQueued += fileLength;
				} else {
					uploadThreads.add(uploadAdaptive(fileLength,
							(fileLength / 10), url, n));
					bytesQueued += fileLength;
				}
			}
			if (!url.toString()
					.equalsIgnoreCase(
							"http://wpc.A3CD.edgecastcdn.net/00A3CD/speedspot/upload_cf.php"))
				networkinformation.setCurrentNetworksDefaultUploadMethod(method);
		}
	}

	/**
	 * Returns the bytes sent since the run started. With the transmit counter this covers all
	 * traffic of that UID; otherwise it is the sum of the registered stream counters.
	 */
	public Long getUploadedBytes() {
		Long bytes = 0L;
		if (this.useTrafficStats) {
			bytes = TrafficStats.getUidTxBytes(uid) - startTxBytes;
		} else {

			// Drains streams that worker threads queued since the last poll into the list that is
			// summed below.
			while (pendingStreams.peek() != null) {
				outputStreams.add(pendingStreams.poll());
			}
			try {
				// read the byte counter kept by each DataOutputStream
				Field writtenField = DataOutputStream.class.getDeclaredField("written");
				writtenField.setAccessible(true);
				for (DataOutputStream stream : outputStreams) {
					bytes += writtenField.getInt(stream);
				}
			} catch (NoSuchFieldException e) {
				bytes = 0L;
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				bytes = 0L;
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				bytes = 0L;
				e.printStackTrace();
			} catch (Exception e) {
				bytes = 0L;
				e.printStackTrace();
			}
		}
		return bytes;
	}

	/**
	 * Uses the list size at call time, so followers appended afterwards are not checked. An empty
	 * list yields true, and a null entry counts as not alive.
	 */
	public Boolean allUploadThreadsAlive() {
		int threadsSize = uploadThreads.size();
		for (int i = 0; i < threadsSize; i++) {
			if (!(uploadThreads.get(i) != null && uploadThreads.get(i)
					.isAlive())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true as soon as any listed thread is alive; an empty list yields false.
	 */
	public Boolean oneUploadThreadsAlive() {
		int threadsSize = uploadThreads.size();
		for (int i = 0; i < threadsSize; i++) {
			if (uploadThreads != null && uploadThreads.get(i) != null
					&& uploadThreads.get(i).isAlive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only sets the flag: each loop stops at its next check, but a write or HTTP request already
	 * in progress runs to its end.
	 */
	public void stopUpload() {
		stopRequested = true;
	}

	public String getUploadErrorMessage() {
		return uploadErrorMessage;
	}

	public String getUploadErrorMessagePrivate() {
		return uploadErrorMessagePrivate;
	}

	private void registerStream(final DataOutputStream stream) {
		 pendingStreams.add(stream);
	}

	/**
	 * Starts one thread that streams zero-filled buffers over HttpURLConnection until at least
	 * length bytes are written. The buffer size is adjusted after each write from its measured
	 * duration.
	 */
	private Thread uploadPlain(final int length, final URL url, final int index) {
		Thread thread = new Thread(new Runnable() {
			public void run() {

				DataOutputStream wr = null;
				try {

					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setUseCaches(false);
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					connection.setRequestProperty("Content-Length", ""
							+ (length));
					// Chunked streaming sends the body as it is written, so the connection does
					// not hold the whole upload in memory.
					connection.setChunkedStreamingMode(1024);
					try {
						// If opening the stream runs out of memory, it retries once with a smaller
						// chunk size of 256.
						wr = new DataOutputStream(connection.getOutputStream());
					} catch (OutOfMemoryError e) {

						e.printStackTrace();
						connection.setChunkedStreamingMode(256);
						wr = new DataOutputStream(connection.getOutputStream());
					}
					try {
						registerStream(wr);
						int packetSize = 1024;
						byte[] fbuffer = new byte[packetSize];
						// Counts in whole packets, so the last write can go past length by up to
						// one packet.
						int writen = 0;
						long nStartTime = System.nanoTime();
						while (writen < length && !stopRequested) {
							wr.write(fbuffer);
							writen += packetSize;
							// adapt the packet size to the measured write time
							nStartTime = System.nanoTime() - nStartTime;
							// Forces a zero duration to 1 so the following division cannot divide
							// by zero.
							if (nStartTime == 0)
								nStartTime = 1;
							// Scales packetSize by a fixed factor divided by the elapsed
							// nanoseconds, so faster writes lead to larger packets.
							nStartTime = 50000000 * packetSize
									/ nStartTime;
							// Clamps the next packet size to the range of 1 KiB to 512 KiB.
							if (nStartTime > 512 << 10)
								nStartTime = 512 << 10;
							else if (nStartTime < 1 << 10)
								nStartTime = 1 << 10;
							// Allocates a new buffer only when the size changes; its contents are
							// always zeros.
							if (nStartTime != packetSize) {
								packetSize = (int) nStartTime;
								fbuffer = new byte[packetSize];
							}
							// Restarts the timer so that the next measurement covers only the next
							// write.
							nStartTime = System.nanoTime();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("Upload", "" + e);
						// Only the first failure is recorded, so later threads do not overwrite
						// the message shown to the user.
						if (showErrors && uploadErrorMessage.equalsIgnoreCase(""))
						{
						
							uploadErrorMessagePrivate = "Exception "+e.toString();							
							uploadErrorMessage ="Connection was interupted";
						}
						
					} finally {
						if (wr != null)
							try {
								wr.close();
							} catch (IOException e) {
							}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Upload", "" + e);
					uploadErrorMessagePrivate = "Exception "+e.toString();	
					uploadErrorMessage ="Connection was interupted";
				} finally {
					if (wr != null)
						try {
							wr.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * Writes the caller's data array loops times over HttpURLConnection; length only feeds the
	 * Content-Length header. It is used only in the transmit-counter branch.
	 */
	private Thread uploadMultipart(final int length, final URL url,

	final int threadIndex, final byte[] data, final int loops) {
		Thread thread = new Thread(new Runnable() {
			public void run() {

				DataOutputStream wr = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setUseCaches(false);
					connection.setRequestProperty("Content-Type",
							"multipart/form-data");
					connection.setRequestProperty("Content-Length", ""
							+ (length));
					connection.setChunkedStreamingMode(1024);
					wr = new DataOutputStream(connection.getOutputStream());

					try {
						// Adds the stream to outputStreams directly rather than through
						// registerStream.
						outputStreams.add(wr);
						for (int n = 0; n < loops && !stopRequested; n++) {
							wr.write(data);
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (showErrors && uploadErrorMessage.equalsIgnoreCase(""))
						{
						
							uploadErrorMessagePrivate = "Exception "+e.toString();							
							uploadErrorMessage ="Connection was interupted";
						}
					} finally {
						if (wr != null)
							try {
								wr.close();
							} catch (IOException e) {
							}
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (showErrors && uploadErrorMessage.equalsIgnoreCase(""))
					{
					
						uploadErrorMessagePrivate = "Exception "+e.toString();							
						uploadErrorMessage ="Connection was interupted";
					}
				} finally {
					if (wr != null)
						try {
							wr.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * Uploads through Apache HttpClient with an entity that writes the data array loops times and
	 * declares length as its content length.
	 */
	private Thread uploadHttpClient(final int length, final URL url, int threadIndex,
			final byte[] data, final int loops) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpEntity entity = new HttpEntity() {

					@Override
					public InputStream getContent() throws IOException,
							IllegalStateException {
						throw new UnsupportedOperationException();
					}

					@Override
					public void writeTo(OutputStream outstream)
							throws IOException {
						// The body size is set by loops times data.length; the stop flag is
						// checked once per write of the array.
						int packetSize = length / loops;
						for (int n = 0; n < loops && !stopRequested; n++) {
							outstream.write(data);
						}
					}

					@Override
					public boolean isStreaming() {
						return false;
					}

					@Override
					public long getContentLength() {
						return length;
					}

					@Override
					public boolean isRepeatable() {
						return false;
					}

					@Override
					public void consumeContent() throws IOException {
					}

					@Override
					public Header getContentType() {
						return null;
					}

					@Override
					public boolean isChunked() {
						return false;
					}

					@Override
					public Header getContentEncoding() {
						return null;
					}
				};
				HttpPost post = null;
				try {
					post = new HttpPost(url.toURI());
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}
				if (post != null) {
					try {

						DefaultHttpClient httpclient = new DefaultHttpClient();
						// Sets the default-proxy parameter to a host equal to
						// ConnRouteParams.NO_HOST, which the route parameters treat as no proxy.
						httpclient
								.getParams()
								.setParameter(
										ConnRoutePNames.DEFAULT_PROXY,
										new HttpHost(
												org.apache.http.conn.params.ConnRouteParams.NO_HOST));
						post.setEntity(entity);
						// Blocks this thread until the entity is fully written and the response
						// arrives; the response is not read.
						httpclient.execute(post);
					} catch (ClientProtocolException e) {
						e.printStackTrace();

						if (showErrors && uploadErrorMessage.equalsIgnoreCase(""))
						{
						
							uploadErrorMessagePrivate = "Exception4 "+e.toString();							
							uploadErrorMessage ="Connection was interupted";
						}
					} catch (IOException e) {
						e.printStackTrace();

						if (showErrors && uploadErrorMessage.equalsIgnoreCase(""))
						{
						
							uploadErrorMessagePrivate = "Exception5 "+e.toString();							
							uploadErrorMessage ="Connection was interupted";
						}
					}
				} else {
					// Reached only when the URL could not be converted to a URI.
					if (showErrors && uploadErrorMessage.equalsIgnoreCase(""))
					{
					
						uploadErrorMessagePrivate = "Can't establish a connection";							
						uploadErrorMessage = "Can't establish a connection";
					}
				}
			}

			class FixedLengthBody extends AbstractHttpEntity {

				public boolean isRepeatable() {
					return false;
				}

				public long getContentLength() {
					return length;
				}

				public InputStream getContent() throws IOException {
					throw new UnsupportedOperationException();
				}

				public boolean isStreaming() {
					return false;
				}

				public void writeTo(OutputStream outstream) throws IOException {
					int packetSize = length / loops;
					for (int n = 0; n < loops && !stopRequested; n++) {
						outstream.write(data);
					}
				}

			}
		});
		thread.start();
		return thread;
	}

	/**
	 * Like backgroundUpload, but it increments uploadCount before choosing. Calls with a count of
	 * 1 to 5 use chained plain uploads, and from the sixth call on chained HttpClient. It does not
	 * change fileLength or context.
	 */
	public void backgroundUploadChained(final int fileLength, final URL url,
			final int totalThreads, final byte[] data, final int repetitions,
			Boolean readoutMethodTrafficstats, Context context) {
		uploadThreads.clear();
		bytesQueued = 0;
		stopRequested = false;
		uploadErrorMessage = "";
		uploadErrorMessagePrivate = "";
		outputStreams.clear();
		this.totalThreads = totalThreads;
		this.useTrafficStats = readoutMethodTrafficstats;
		uploadCount++;
		if (readoutMethodTrafficstats) {
			SharedPreferences settings = context.getSharedPreferences(
					"SpeedSpotApplicationInfos", Context.MODE_PRIVATE);
			uid = settings.getInt("UID", 0);
			// Baseline for getUploadedBytes, taken before the first thread starts.
			startTxBytes = TrafficStats.getUidTxBytes(uid);
			for (int n = 0; n < totalThreads; n++) {
				if (uploadCount < 6) {
					uploadThreads.add(uploadChainedPlain(fileLength,
							(fileLength / 10), url, n, data, repetitions / 10));
					bytesQueued += fileLength;
				} else {
					uploadThreads
							.add(uploadChainedHttpClient(fileLength,
									(fileLength / 10), url, n, data,
									repetitions / 10));
					bytesQueued += fileLength;
				}
			}
		} else {
			for (int n = 0; n < totalThreads; n++) {
				uploadThreads.add(uploadAdaptive(fileLength,
						(fileLength / 10), url, n));
				bytesQueued += fileLength;
			}
		}
	}

	/**
	 * Uploads one chunk of loops writes of the data array. When it passes 80 percent, it starts a
	 * follower for the remaining length, so chunks overlap and the connection stays busy.
	 */
	private Thread uploadChainedPlain(final int length, final int chunkLength,
			final URL url, final int threadIndex, final byte[] data,
			final int loops) {
		Thread thread = new Thread(new Runnable() {
			public void run() {

				DataOutputStream wr = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setUseCaches(false);
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					connection
							.setRequestProperty("Content-Length", "" + (chunkLength / 100));
					connection.setChunkedStreamingMode(1024);
					wr = new DataOutputStream(connection.getOutputStream());

					try {
						outputStreams.add(wr);
						int writen = 0;
						// If loops is 0 the loop never runs, so the percentage test below cannot
						// divide by zero and no follower is started.
						while (writen < loops && !stopRequested) {
							wr.write(data);
							writen++;
							// on passing 80% of this chunk, start the uploader for the next one
							if (writen * 100 / loops > 80 && (writen - 1) * 100 / loops <= 80 && length > 0) {
								// Each follower gets length reduced by one chunk. With 1,000,000
								// and 100,000 the lengths run down to 0, and the thread with
								// length 0 sends its chunk but starts no follower.
								uploadThreads.add(uploadChainedPlain(length - chunkLength,
										chunkLength, url, threadIndex + 1, data,
										loops));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();	
						uploadErrorMessagePrivate = "Exception "+e.toString();	
						uploadErrorMessage ="Connection was interupted";
					} finally {
						if (wr != null)
							try {
								wr.close();
							} catch (IOException e) {
							}
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (showErrors && uploadErrorMessage.equalsIgnoreCase(""))
					{
					
						uploadErrorMessagePrivate = "Exception "+e.toString();							
						uploadErrorMessage ="Connection was interupted";
					}
				} finally {
					if (wr != null)
						try {
							wr.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * Chained upload through Apache HttpClient: the entity writes the data array loops times and
	 * starts the follower request from inside writeTo, while the current request is still sending.
	 */
	private Thread uploadChainedHttpClient(final int length,
			final int chunkLength, final URL url, final int threadIndex,
			final byte[] data, final int loops) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpEntity entity = new HttpEntity() {

					@Override
					public InputStream getContent() throws IOException,
							IllegalStateException {
						throw new UnsupportedOperationException();
					}

					@Override
					public void writeTo(OutputStream outstream)
							throws IOException {
						int packetSize = chunkLength / loops;
						long writen = 0;
						int count = 0;
						while (count < loops && !stopRequested) {

							outstream.write(data);
							writen += packetSize;
							count++;
							// Uses the same single crossing test as uploadChainedPlain, so each
							// chunk starts at most one follower.
							if (count * 100 / loops > 80 && (count - 1) * 100 / loops <= 80
									&& length > 0) {
								uploadThreads.add(uploadChainedHttpClient(length - chunkLength,
										chunkLength, url, threadIndex + 1, data,
										loops));
							}
						}

					}

					@Override
					public boolean isStreaming() {
						return false;
					}

					@Override
					public long getContentLength() {
						// Declares one chunk as the body length, whatever data.length times loops
						// actually comes to.
						return chunkLength;
					}

					@Override
					public boolean isRepeatable() {
						return false;
					}

					@Override
					public void consumeContent() throws IOException {
					}

					@Override
					public Header getContentType() {
						return null;
					}

					@Override
					public boolean isChunked() {
						return false;
					}

					@Override
					public Header getContentEncoding() {
						return null;
					}
				};
				HttpPost post = null;
				try {
					post = new HttpPost(url.toURI());
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}
				if (post != null) {
					try {
						DefaultHttpClient httpclient = new DefaultHttpClient();
						httpclient
								.getParams()
								.setParameter(
										ConnRoutePNames.DEFAULT_PROXY,
										new HttpHost(
												org.apache.http.conn.params.ConnRouteParams.NO_HOST));
						post.setEntity(entity);
						httpclient.execute(post);
					} catch (ClientProtocolException e) {
						if (showErrors && uploadErrorMessage.equalsIgnoreCase(""))
						{						
							uploadErrorMessagePrivate = "Exception4 "+e.toString();							
							uploadErrorMessage ="Connection was interupted";
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (showErrors && uploadErrorMessage.equalsIgnoreCase(""))
						{
						
							uploadErrorMessagePrivate = "Exception5 "+e.toString();							
							uploadErrorMessage ="Connection was interupted";
						}
					}
				} else {
					if (showErrors && uploadErrorMessage.equalsIgnoreCase(""))
					{
						uploadErrorMessagePrivate = "Can't establish a connection";							
						uploadErrorMessage = "Can't establish a connection";
					}
				}
			}

			// Alternative entity with the same write loop; its follower test has no crossing
			// check.
			class ChainedLengthBody extends AbstractHttpEntity {

				public boolean isRepeatable() {
					return false;
				}

				public long getContentLength() {
					return chunkLength;
				}

				public InputStream getContent() throws IOException {
					throw new UnsupportedOperationException();
				}

				public boolean isStreaming() {
					return false;
				}

				public void writeTo(OutputStream outstream) throws IOException {
					int packetSize = chunkLength / loops;
					long writen = 0;
					int count = 0;
					while (count < loops && !stopRequested) {

						outstream.write(data);
						writen += packetSize;
						count++;
						if (count * 100 / loops > 80 && length > 0) {
							uploadThreads.add(uploadChainedHttpClient(length - chunkLength,
									chunkLength, url, threadIndex + 1, data,
									loops));
						}
					}
				}

			}
		});
		thread.start();
		return thread;
	}

	/**
	 * Combines the adaptive packet sizing of uploadPlain with chaining. Each thread writes about
	 * chunkLength bytes and, once past 80 percent, starts a follower for the remaining length.
	 */
	private Thread uploadAdaptive(final int length, final int chunkLength,
			final URL url, final int threadIndex) {
		Thread thread = new Thread(new Runnable() {
			public void run() {

				DataOutputStream wr = null;
				try {

					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setUseCaches(false);
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					connection.setRequestProperty("Content-Length", ""
							+ (chunkLength));
					connection.setChunkedStreamingMode(1024);
					wr = new DataOutputStream(connection.getOutputStream());
					try {
						registerStream(wr);
						int packetSize = 1024;
						byte[] fbuffer = new byte[packetSize];
						int writen = 0;
						long nStartTime = System.nanoTime();
						// When chunkLength is 0, which happens for lengths under 10, the loop
						// never runs and no follower is started.
						while (writen < chunkLength && !stopRequested) {
							wr.write(fbuffer);
							writen += packetSize;
							// The test runs before the size is adapted, so packetSize is still the
							// size of the write that just finished. With chunkLength 100,000 and
							// 1,024-byte packets it fires at 81,920 bytes (81 > 80, previous step
							// 80).
							if (writen * 100 / chunkLength > 80 && (writen - packetSize) * 100 / chunkLength <= 80 && length > 0) {
								// The follower is added to the shared synchronized list, so the
								// liveness checks can see it on their next call.
								uploadThreads.add(uploadAdaptive(length - chunkLength,
										chunkLength, url, threadIndex + 1));
							}
							// adapt the packet size to the measured write time
							nStartTime = System.nanoTime() - nStartTime;
							if (nStartTime == 0)
								nStartTime = 1;
							nStartTime = 50000000
									* packetSize
									/ nStartTime;
							if (nStartTime > 512 << 10)
								nStartTime = 512 << 10;
							else if (nStartTime < 1 << 10)
								nStartTime = 1 << 10;
							if (nStartTime != packetSize) {
								packetSize = (int) nStartTime;
								fbuffer = new byte[packetSize];
							}
							nStartTime = System.nanoTime();
						}
					} catch (Exception e) {
						e.printStackTrace();
						uploadErrorMessagePrivate = "Exception "+e.toString();	
						uploadErrorMessage ="Connection was interupted";
					} finally {
						if (wr != null)
							try {
								wr.close();
							} catch (IOException e) {
							}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (showErrors && uploadErrorMessage.equalsIgnoreCase(""))
					{
					
						uploadErrorMessagePrivate = "Exception "+e.toString();							
						uploadErrorMessage ="Connection was interupted";
					}
				} finally {
					if (wr != null)
						try {
							wr.close();
						} catch (IOException e) {
						
							e.printStackTrace();
						}
				}
			}
		});
		thread.start();
		return thread;
	}
}
