package i.fst.myspeedtest;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.Device;
import stubserver.StubServer;

/** Runs the stub server at a set rate, points the app's hosts at it, connects the device to Wi-Fi and lets its clock run. */
class ServerRule extends ExternalResource {
    static final String SSID = "TestWiFi";
    final int bytesPerSecond;
    File records;
    StubServer server;
    Device device;

    ServerRule(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    @Override
    protected void before() throws IOException {
        // The file starts empty, which the stub answers with an error until writeRecords fills it.
        records = File.createTempFile("records", ".json");
        records.deleteOnExit();
        // Port 0 asks for a free port, which is read back with port().
        server = new StubServer(0, bytesPerSecond, records);
        server.start();
        // The standard Java proxy properties send the app's plain-HTTP requests to the stub,
        // whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        device = new Device();
        Device.connectWifi(SSID);
    }

    @Override
    protected void after() {
        try {
            // after() cannot throw the checked exception, so an interrupt is re-flagged on the
            // thread instead.
            device.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.stop();
        // Clearing the properties keeps later tests off the stopped stub.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    String loopbackUrl(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    void writeRecords(String json) throws IOException {
        Files.write(records.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The rate in the app's Mbps (2^20 bits per second). */
    double rateMbps() {
        // 8 MiB/s gives 8 * 2^20 * 8 / 2^20 = 64.0.
        return bytesPerSecond * 8.0 / 1024 / 1024;
    }
}
