// Stand-in for the servers the app talks to (the speed-test download and upload hosts, the records
// API and the address lookup), on the JDK's HttpServer. The app reaches it through the JVM's HTTP
// proxy setting, so it answers by path whatever host the app names. Downloads and uploads are paced
// at a set rate shared by all connections, as a phone's link would be.
// Start it on its own with: StubServer <port> <bytes per second> <records file>
package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StubServer {
    public static final String DOWNLOAD_PATH = "/speedtest/download.bin";
    private static final int CHUNK = 8192;

    private final HttpServer server;
    private final int bytesPerSecond;
    private final File records;
    private long nextSlotNanos;
    private final AtomicLong uploadedBytes = new AtomicLong();
    private final AtomicInteger uploads = new AtomicInteger();
    private volatile String lastUploadType;

    public StubServer(int port, int bytesPerSecond, File records) throws IOException {
        this.bytesPerSecond = bytesPerSecond;
        this.records = records;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        server.start();
        System.out.println("Stub server at http://127.0.0.1:" + server.port() + ", " + args[1] + " bytes/s, records from " + args[2]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Bytes of upload bodies read so far. */
    public long uploadedBytes() {
        return uploadedBytes.get();
    }

    /** Upload requests taken so far. */
    public int uploads() {
        return uploads.get();
    }

    /** The Content-Type of the last upload request. */
    public String lastUploadType() {
        return lastUploadType;
    }

    /** The size of the download file: three seconds at the set rate. */
    public int downloadSize() {
        return 3 * bytesPerSecond;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST")) {
                upload(exchange);
            } else if (path.equals(DOWNLOAD_PATH)) {
                download(exchange);
            } else if (path.equals("/speedtestapp/api.php")) {
                records(exchange);
            } else if (path.equals("/speedtestapp/ip.php")) {
                send(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress());
            } else {
                send(exchange, 404, "Not Found");
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, downloadSize());
        byte[] chunk = new byte[CHUNK];
        OutputStream body = exchange.getResponseBody();
        for (int sent = 0; sent < downloadSize(); sent += CHUNK) {
            int length = Math.min(CHUNK, downloadSize() - sent);
            pace(length);
            body.write(chunk, 0, length);
        }
        body.close();
    }

    private void upload(HttpExchange exchange) throws IOException {
        uploads.incrementAndGet();
        lastUploadType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] chunk = new byte[CHUNK];
        InputStream body = exchange.getRequestBody();
        long read = 0;
        int length;
        while ((length = body.readNBytes(chunk, 0, CHUNK)) > 0) {
            read += length;
            uploadedBytes.addAndGet(length);
            pace(length);
        }
        send(exchange, 200, String.valueOf(read));
    }

    private void records(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (!"getdata_userwise".equals(query.get("rquest"))) {
            send(exchange, 400, "{\"status\":\"400\"}");
            return;
        }
        List<Map<String, String>> all;
        try (Reader reader = new FileReader(records, StandardCharsets.UTF_8)) {
            all = new Gson().fromJson(reader, new TypeToken<List<Map<String, String>>>() {}.getType());
            all.sort(Comparator.comparing(record -> record.get("created_date")));
        } catch (IOException | RuntimeException e) {
            // no records file, or none that can be read
            send(exchange, 500, "{\"status\":\"500\"}");
            return;
        }

        LocalDate today = LocalDate.now();
        List<Map<String, String>> todayData = new ArrayList<>(), weekData = new ArrayList<>(), monthData = new ArrayList<>();
        for (Map<String, String> record : all) {
            if (!record.get("userid").equals(query.get("userid"))) {
                continue;
            }
            LocalDate date = LocalDate.parse(record.get("created_date").substring(0, 10));
            if (date.equals(today)) {
                todayData.add(record);
            }
            if (!date.isAfter(today) && date.isAfter(today.minusDays(7))) {
                weekData.add(record);
            }
            if (!date.isAfter(today) && date.withDayOfMonth(1).equals(today.withDayOfMonth(1))) {
                monthData.add(record);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "200");
        answer.put("today_data", todayData);
        answer.put("week_data", weekData);
        answer.put("month_data", monthData);
        send(exchange, 200, new Gson().toJson(answer));
    }

    /** Holds the caller until the rate, shared by all connections, allows its bytes. */
    private void pace(int length) {
        long wait;
        synchronized (this) {
            // a connection that fell behind by a few milliseconds may catch up
            nextSlotNanos = Math.max(nextSlotNanos, System.nanoTime() - 50_000_000L) + length * 1_000_000_000L / bytesPerSecond;
            wait = nextSlotNanos - System.nanoTime();
        }
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
