/*
 * Drives NetworkInformation through Robolectric shadows. It checks which kind of connection is
 * active and its names, the per-network records of visible and hidden tests, the default upload
 * method and connection-change bookkeeping kept per network, local addresses, and cellular data
 * limits. Wi-Fi comes from the stub Device, while cellular and Ethernet come from the shadow
 * ConnectivityManager. Robolectric gives each test a fresh application, so stored preferences do
 * not carry over between tests.
 */
package i.fst.myspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;

import stubserver.Device;

@RunWith(RobolectricTestRunner.class)
public class NetworkInformationTest {
    /**
     * These fields are created per test instance, so each test gets its own NetworkInformation
     * over that test's application.
     */
    Context context = RuntimeEnvironment.getApplication();
    NetworkInformation information = new NetworkInformation(context);
    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    private void connectCellular() {
        // Makes an active LTE mobile network and gives it a subtype name, which getConnectionType
        // is expected to report as ConnectionSub; the carrier name is set on the shadow
        // TelephonyManager.
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        lte.setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        shadowOf(connectivity).setActiveNetworkInfo(lte);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Telekom");
    }

    @Test
    public void connectionTypeNetworkNamesAndCarrier() {
        Device.connectWifi("Home");
        assertEquals("Wifi", information.getConnectionType().get("Connection"));
        // Only the type of the signal strength is checked, not its value.
        assertTrue(information.getConnectionType().get("SignalStrength") instanceof Integer);
        assertTrue(information.connectionIsWiFi());
        assertEquals("Home", information.getCurrentSSID());
        assertEquals("02:00:00:00:00:01", information.getCurrentBSSID());

        connectCellular();
        HashMap<String, Object> cellular = information.getConnectionType();
        assertEquals("Cellular", cellular.get("Connection"));
        assertEquals("LTE", cellular.get("ConnectionSub"));
        assertTrue(information.connectionIsCellular());
        // Once cellular is active, the Wi-Fi names read as null rather than the last network's.
        assertNull(information.getCurrentSSID());
        assertNull(information.getCurrentBSSID());
        assertEquals("Telekom", information.getCurrentCarrier());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(information.connectionIsEthernet());
        // With no active network the map is empty rather than holding a Connection entry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(information.getConnectionType().isEmpty());
    }

    @Test
    public void testedNetworksAreRecorded() {
        // Network names are stored with their slashes removed, so "Home/WiFi" is later looked up
        // as "HomeWiFi".
        information.setTestUnfinished("Home/WiFi", false);
        assertTrue(information.testUnfinished("HomeWiFi"));
        information.addNetworkTestResults("Home/WiFi", false);
        information.addNetworkTestResults("Home/WiFi", false);
        information.addNetworkTestResults("Cafe", true);
        // A null name is expected to be dropped: it shows up in neither list below.
        information.addNetworkTestResults(null, false);
        // hidden tests keep their own list and count, beside the tested networks
        information.addNetworkTestResults("Home/WiFi", true);
        information.addNetworkTestResults("Bar", true);

        // Only the two visible results count for HomeWiFi; the hidden one adds to its hidden count
        // instead.
        assertEquals(Arrays.asList("HomeWiFi"), information.getTestedNetworks());
        assertEquals(2, information.numberOfTests("HomeWiFi"));
        assertTrue(information.networkTestedBefore("HomeWiFi"));
        // Recording a result clears the unfinished flag set at the start.
        assertFalse(information.testUnfinished("HomeWiFi"));
        assertTrue(information.lastTestedInMillis("HomeWiFi") > 0);
        // lastTestInMillis follows the latest visible test, so it matches HomeWiFi's time within 1
        // s.
        assertEquals(information.lastTestedInMillis("HomeWiFi"), information.lastTestInMillis(), 1000);
        assertTrue(information.networkHiddenTestedBefore("Cafe"));
        assertFalse(information.networkTestedBefore("Cafe"));
        assertEquals(1, information.numberOfHiddenTests("Cafe"));
        assertEquals(1, information.numberOfHiddenTests("HomeWiFi"));
        // The hidden list is stored as a JSON array in the order the names were first added.
        assertEquals("[\"Cafe\",\"HomeWiFi\",\"Bar\"]", context.getSharedPreferences("NetworkTestGeneralSettings", Context.MODE_PRIVATE).getString("AllHiddenTestedNetworks", ""));
        assertTrue(information.lastHiddenTestedInMillis("Cafe") > 0);
    }

    @Test
    public void defaultUploadMethodAndConnectionChangesArePerNetwork() {
        Device.connectWifi("Home");
        information.setCurrentNetworksDefaultUploadMethod(2);
        // A 0 does not overwrite the stored 2, so 0 acts as "no default" here.
        information.setCurrentNetworksDefaultUploadMethod(0);
        assertEquals(2, information.getCurrentNetworksDefaultUploadMethod());
        // Recording a connection change and then asking again on the same network counts as a
        // duplicate.
        information.setLastConnectionChange();
        assertTrue(information.duplicateConnectionChangeNotification());

        Device.connectWifi("Office");
        // Office has no stored method and reads 0, and the change recorded on Home does not count
        // as a duplicate here.
        assertEquals(0, information.getCurrentNetworksDefaultUploadMethod());
        assertFalse(information.duplicateConnectionChangeNotification());

        connectCellular();
        information.setCurrentNetworksDefaultUploadMethod(3);
        // For cellular, the preference key is "Cell_" followed by the carrier name, here Telekom.
        assertEquals(3, context.getSharedPreferences("NetworksDefaultUploadMethod", Context.MODE_PRIVATE).getInt("Cell_Telekom", 0));
    }

    @Test
    public void addressesAndCellularDataLimits() throws Exception {
        String ipv4 = information.internalIP(true);
        // A machine without a non-loopback IPv4 address gets null, and cellularIP then returns an
        // empty string instead.
        if (ipv4 != null) {
            InetAddress address = InetAddress.getByName(ipv4);
            assertTrue(address instanceof Inet4Address && !address.isLoopbackAddress());
            assertEquals(ipv4, information.cellularIP(true));
        } else {
            assertEquals("", information.cellularIP(true));
        }

        // With no limits set, the map is empty and the per-direction getter returns null.
        assertTrue(information.getCellularDataLimitsInByte(context).isEmpty());
        assertNull(information.getCellularDataLimitDownload(context));
        information.setCellularDataLimitDownloadMB(context, 5);
        information.setCellularDataLimitUploadMB(context, 2);
        HashMap<String, Object> limits = information.getCellularDataLimitsInByte(context);
        // Limits are set in MB and returned in bytes: 5 MB is 5 × 1024 × 1024 = 5242880.
        assertEquals(5L * 1024 * 1024, limits.get("DownloadLimit"));
        assertEquals(2L * 1024 * 1024, limits.get("UploadLimit"));
        assertEquals(Integer.valueOf(5), information.getCellularDataLimitDownload(context));
        assertEquals(Integer.valueOf(2), information.getCellularDataLimitUpload(context));
        information.setCellularDataLimitUploadMB(context, 3000);
        // 3000 MB is 3145728000 bytes, above Integer.MAX_VALUE, so the byte value must be computed
        // as a long.
        assertEquals(3000L * 1024 * 1024, information.getCellularDataLimitsInByte(context).get("UploadLimit"));
    }
}
