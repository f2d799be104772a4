/*
 * Reads and records network-test bookkeeping and facts about the device's current connection.
 * Per-network counters, timestamps and flags live in a SharedPreferences file named after the SSID
 * as returned by cleanString. Timestamps shared across networks sit in "GeneralNetworkStats", and
 * the lists of tested networks are stored as Gson JSON in "NetworkTestGeneralSettings". The
 * connectionIs methods read the "Connection" label built by getConnectionType. They in turn pick
 * the "WiFi_" or "Cell_" keys used by the upload-method and connection-change records. Writes go
 * through apply(), which queues them asynchronously instead of committing before the method
 * returns.
 */
package i.fst.myspeedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static android.content.Context.MODE_PRIVATE;

public class NetworkInformation {
    /**
     * Used for preference and system-service lookups, except in the cellular-limit methods, which
     * take their own Context argument.
     */
    Context context;

    public NetworkInformation(Context context){
        this.context = context;
    }

    Gson gson = new Gson();
    /**
     * SSIDs pass through cleanString before they become preference file names or list entries.
     */
    CleanString cleanString = new CleanString();

    /**
     * Subclassing TypeToken captures the full generic type ArrayList<String>, which Gson needs to
     * rebuild the JSON list with its element type.
     */
    class TestedNetworksTypeToken extends TypeToken<ArrayList<String>> {}

    /**
     * Returns an empty, modifiable list when nothing is stored yet, so callers can append to the
     * result without a null check.
     */
    public ArrayList<String> getTestedNetworks (){
        String json = context.getSharedPreferences("NetworkTestGeneralSettings", MODE_PRIVATE).getString("AllTestedNetworks", null);
        ArrayList<String> networks = new ArrayList<>();
        if(json != null){
            networks = gson.fromJson(json, new TestedNetworksTypeToken().getType());
        }

        return networks;
    }
    /**
     * Rewrites the whole JSON list and appends without checking for duplicates;
     * addNetworkTestResults guards the call with the NetworkTestedBefore flag.
     */
    public void addNetworkToTestedNetworks (String network){
        ArrayList<String> networks = getTestedNetworks();
        networks.add(cleanString.stringWithoutPathSeperators(network));

        String json = gson.toJson(networks);
        context.getSharedPreferences("NetworkTestGeneralSettings", MODE_PRIVATE).edit().putString("AllTestedNetworks", json).apply();
    }
    public void addNetworkToHiddenTestedNetworks (String network){
        // The "[]" default makes Gson yield an empty list on first use, matching the empty-list
        // behaviour of getTestedNetworks.
        ArrayList<String> networks = gson.fromJson(context.getSharedPreferences("NetworkTestGeneralSettings", MODE_PRIVATE).getString("AllHiddenTestedNetworks", "[]"), new TestedNetworksTypeToken().getType());
        networks.add(cleanString.stringWithoutPathSeperators(network));

        String json = gson.toJson(networks);
        context.getSharedPreferences("NetworkTestGeneralSettings", MODE_PRIVATE).edit().putString("AllHiddenTestedNetworks", json).apply();
    }

    /**
     * Each cleaned SSID names its own preference file, so keys such as NetworkTestedBefore repeat
     * across files without clashing.
     */
    public Boolean networkTestedBefore (String ssid){
        return context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).getBoolean("NetworkTestedBefore", false);
    }
    public Boolean networkHiddenTestedBefore (String ssid){
        return context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).getBoolean("NetworkHiddenTestedBefore", false);
    }
    /**
     * Unlike most flags here this defaults to true, so a network with no stored setting counts as
     * one to test.
     */
    public Boolean testNetwork (String ssid){
        return context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).getBoolean("TestNetwork", true);
    }

    /**
     * 0 means no test is recorded; stored values are System.currentTimeMillis() timestamps.
     */
    public Long lastTestedInMillis (String ssid){
        return context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).getLong("LastTestedInMillis", 0);
    }
    public Long lastHiddenTestedInMillis (String ssid){
        return context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).getLong("LastHiddenTestedInMillis", 0);
    }
    /**
     * Shared by all networks; only the non-hidden branch of addNetworkTestResults writes it.
     */
    public Long lastTestInMillis (){
        return context.getSharedPreferences("GeneralNetworkStats", MODE_PRIVATE).getLong("LastTestInMillis", 0);
    }

    public int numberOfTests (String ssid){
        return context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).getInt("NumberOfTests", 0);
    }
    public int numberOfHiddenTests (String ssid){
        return context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).getInt("NumberOfHiddenTests", 0);
    }

    /**
     * Set by setTestUnfinished and removed by setTestFinished, so an absent key reads as false.
     */
    public Boolean testUnfinished (String ssid){
        return context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).getBoolean("TestUnfinished", false);
    }

    /**
     * Defaults to true, which is also what setTestFinished restores by removing the key.
     */
    public Boolean waitIfBusy (String ssid){
        return context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).getBoolean("WaitIfBusy", true);
    }

    /**
     * Pairs with setTestFinished, which addNetworkTestResults calls once results are stored; until
     * then testUnfinished reports true for this network.
     */
    public void setTestUnfinished (String ssid, Boolean waitIfBusy){
        context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).edit().putBoolean("TestUnfinished", true).apply();
        context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).edit().putBoolean("WaitIfBusy", waitIfBusy).apply();
    }

    /**
     * Removing instead of writing false lets both keys fall back to their getter defaults:
     * TestUnfinished false and WaitIfBusy true.
     */
    public void setTestFinished (String ssid){
        context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).edit().remove("TestUnfinished").apply();
        context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).edit().remove("WaitIfBusy").apply();
    }

    public Long lastSuccessfulRepeatingTest (){
        return context.getSharedPreferences("GeneralNetworkStats", MODE_PRIVATE).getLong("LastSuccessfulRepeatingTest", 0);
    }

    /**
     * True once more than 60000 ms have passed. For example, last 1,000,000 and now 1,050,000
     * gives 50,000, so false. With nothing stored the baseline is 0, so the result is true.
     */
    public boolean lastRepeatingTestLongEnoughAgo(){
        return (System.currentTimeMillis() - lastSuccessfulRepeatingTest() > 60000);
    }

    public void setLastSuccessfulRepeatingTest (){
        context.getSharedPreferences("GeneralNetworkStats", MODE_PRIVATE).edit().putLong("LastSuccessfulRepeatingTest", System.currentTimeMillis()).apply();
    }

    /**
     * A null SSID does nothing. Otherwise the hidden flag chooses which key set, normal or Hidden,
     * gets the first-seen registration, timestamps and incremented counter. The unfinished markers
     * are cleared in both branches.
     */
    public void addNetworkTestResults (String ssid, boolean hiddenNetwork){
        if(ssid != null) {
            if (!hiddenNetwork) {
                // The first-seen flag keeps the SSID from being appended to the JSON list more
                // than once.
                if (!networkTestedBefore(cleanString.stringWithoutPathSeperators(ssid))) {
                    Log.d("TestNetworks", "Network Added");
                    addNetworkToTestedNetworks(cleanString.stringWithoutPathSeperators(ssid));
                    context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).edit().putBoolean("NetworkTestedBefore", true).apply();
                }

                context.getSharedPreferences("GeneralNetworkStats", MODE_PRIVATE).edit().putLong("LastTestInMillis", System.currentTimeMillis()).apply();

                context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).edit().putLong("LastTestedInMillis", System.currentTimeMillis()).apply();

                // The counter is read, incremented and written back; for example, a stored 3
                // becomes 4.
                context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).edit().putInt("NumberOfTests", numberOfTests(cleanString.stringWithoutPathSeperators(ssid)) + 1).apply();

                // Clears the markers set by setTestUnfinished now that results are recorded.
                setTestFinished(cleanString.stringWithoutPathSeperators(ssid));
            } else {
                if (!networkHiddenTestedBefore(cleanString.stringWithoutPathSeperators(ssid))) {
                    Log.d("TestNetworks", "Network Added");
                    addNetworkToHiddenTestedNetworks(cleanString.stringWithoutPathSeperators(ssid));
                    context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).edit().putBoolean("NetworkHiddenTestedBefore", true).apply();
                }

                context.getSharedPreferences("GeneralNetworkStats", MODE_PRIVATE).edit().putLong("LastHiddenTestInMillis", System.currentTimeMillis()).apply();

                context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).edit().putLong("LastHiddenTestedInMillis", System.currentTimeMillis()).apply();

                context.getSharedPreferences(cleanString.stringWithoutPathSeperators(ssid), MODE_PRIVATE).edit().putInt("NumberOfHiddenTests", numberOfHiddenTests(cleanString.stringWithoutPathSeperators(ssid)) + 1).apply();

                setTestFinished(cleanString.stringWithoutPathSeperators(ssid));
            }
        }
    }

    /**
     * Returns null when not on WiFi or when reading the connection info throws.
     */
    public String getCurrentSSID (){
        String ssid = null;
        if(connectionIsWiFi()) {
            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo.getSSID() != null) {
                    ssid = wifiInfo.getSSID();
                    // Android reports UTF-8 SSIDs wrapped in double quotes; stripping them turns
                    // "Home" into Home.
                    ssid = ssid.replace("\"", "");
                }
            } catch (Exception e){
                ssid = null;
            }
        }
        return ssid;
    }

    /**
     * Uses the same guards as getCurrentSSID: null off WiFi or on any exception, with the same
     * quote stripping.
     */
    public String getCurrentBSSID (){
        String bssid = null;

        if(connectionIsWiFi()) {
            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo.getBSSID() != null) {
                    bssid = wifiInfo.getBSSID();
                    bssid = bssid.replace("\"", "");
                }
            } catch (Exception e){
                bssid = null;
            }
        }
        return bssid;
    }

    /**
     * Case-insensitive match on the "Connection" label from getConnectionType; an empty map,
     * meaning no connection, yields false.
     */
    public Boolean connectionIsWiFi (){
        HashMap<String, Object> connectionType = getConnectionType();
        if(connectionType.get("Connection") != null && ((String)connectionType.get("Connection")).equalsIgnoreCase("Wifi")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same check as connectionIsWiFi against the "Cellular" label.
     */
    public Boolean connectionIsCellular (){
        HashMap<String, Object> connectionType = getConnectionType();
        if(connectionType.get("Connection") != null && ((String)connectionType.get("Connection")).equalsIgnoreCase("Cellular")){
            return true;
        } else {
            return false;
        }
    }

	public Boolean connectionIsEthernet (){
        HashMap<String, Object> connectionType = getConnectionType();
        if(connectionType.get("Connection") != null && ((String)connectionType.get("Connection")).equalsIgnoreCase("Ethernet")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets "Connection" to "Wifi", "Cellular" or "Ethernet" only when the active network is
     * connected. Another type, no active network or a missing ConnectivityManager leaves the map
     * empty. WiFi adds "SignalStrength", the RSSI boxed as Integer, and cellular adds
     * "ConnectionSub", the subtype name.
     */
    @SuppressLint("NewApi")
    public HashMap<String, Object> getConnectionType(){
        HashMap <String, Object> connection = new HashMap<>();
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if(activeNetInfo!=null && activeNetInfo.isConnected() && activeNetInfo.getType()== ConnectivityManager.TYPE_WIFI){
                connection.put("Connection", "Wifi");
                // Fetched from the application context, unlike the other service lookups here.
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if(wifiManager != null) {
                    connection.put("SignalStrength", wifiManager.getConnectionInfo().getRssi());
                }

            }
            else if(activeNetInfo!=null && activeNetInfo.isConnected() && activeNetInfo.getType()==ConnectivityManager.TYPE_MOBILE){
                connection.put("Connection", "Cellular");
                connection.put("ConnectionSub", activeNetInfo.getSubtypeName().toString());
            }
	    else if(activeNetInfo!=null && activeNetInfo.isConnected() && activeNetInfo.getType()==ConnectivityManager.TYPE_ETHERNET) {
                connection.put("Connection", "Ethernet");
            }
        }
        return connection;
    }

    /**
     * Falls back to "noCarrier" when the telephony service or operator name is null; a non-null
     * empty name is returned unchanged.
     */
    public String getCurrentCarrier (){
        String carrier = "noCarrier";
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null && manager.getNetworkOperatorName()!= null) {
            carrier = manager.getNetworkOperatorName();
        }
        return carrier;
    }

    /**
     * The key is "WiFi_" plus SSID, "Cell_" plus carrier, or "noID" otherwise; on WiFi Home the
     * key is WiFi_Home. 0 means no method is stored.
     */
    public int getCurrentNetworksDefaultUploadMethod (){
        String connectionSub = "noID";
        if (connectionIsWiFi()) {
            connectionSub = "WiFi_" + this.getCurrentSSID();
        } else if (connectionIsCellular()) {
            connectionSub = "Cell_" + this.getCurrentCarrier();
        }
        return context.getSharedPreferences("NetworksDefaultUploadMethod", MODE_PRIVATE).getInt(connectionSub, 0);
    }

    public void setCurrentNetworksDefaultUploadMethod (int uploadMethod){
	    // 0 is skipped because the getter already returns 0 for an unset key.
	    if(uploadMethod != 0) {
            String connectionSub = "noID";
            if (connectionIsWiFi()) {
                connectionSub = "WiFi_" + this.getCurrentSSID();
            } else if (connectionIsCellular()) {
                connectionSub = "Cell_" + this.getCurrentCarrier();
            }
            context.getSharedPreferences("NetworksDefaultUploadMethod", MODE_PRIVATE).edit().putInt(connectionSub, uploadMethod).apply();
        }
    }

    /**
     * Stores the current connection key and time for duplicateConnectionChangeNotification; off
     * WiFi and cellular the key is "noConnection".
     */
    public void setLastConnectionChange(){
        String connectionSub = "noConnection";
        if (connectionIsWiFi()) {
            connectionSub = "WiFi_" + this.getCurrentSSID();
        } else if (connectionIsCellular()) {
            connectionSub = "Cell_" + this.getCurrentCarrier();
        }
        context.getSharedPreferences("LastConnectionChange", MODE_PRIVATE).edit().putString("LastID", connectionSub).apply();
        context.getSharedPreferences("LastConnectionChange", MODE_PRIVATE).edit().putLong("LastMillis", System.currentTimeMillis()).apply();
    }

    public boolean duplicateConnectionChangeNotification(){
        boolean duplicate = false;
	    String connectionSub = "noConnection";
        if (connectionIsWiFi()) {
            connectionSub = "WiFi_" + this.getCurrentSSID();
        } else if (connectionIsCellular()) {
            connectionSub = "Cell_" + this.getCurrentCarrier();
        }
        String lastConnectionSub = context.getSharedPreferences("LastConnectionChange", MODE_PRIVATE).getString("LastID", "");
        Long lastConnectionTime = context.getSharedPreferences("LastConnectionChange", MODE_PRIVATE).getLong("LastMillis", 0);

        // A duplicate needs a matching key and fewer than 30000 ms elapsed. WiFi_Home recorded at
        // t and seen again at t+20 s is a duplicate; at t+40 s it is not.
        if(connectionSub.equalsIgnoreCase(lastConnectionSub) && (System.currentTimeMillis() - lastConnectionTime < 30000)){
            duplicate = true;
        }
        return duplicate;
    }

    /**
     * Scans every interface in enumeration order and returns the first non-loopback address of the
     * requested family, upper-cased; interface type is not checked. Returns "" when none matches
     * or enumeration throws.
     */
    public String cellularIP (boolean forceIpv4) {
        String ipv4Addr = "";
        String ipv6Addr = "";
        try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

                for(NetworkInterface intf: interfaces){
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                    for(InetAddress addr: addrs){
                        if(!addr.isLoopbackAddress()){

                            String sAddr = addr.getHostAddress().toUpperCase();
                            boolean isIPv4 = addr instanceof Inet4Address;
                            if(forceIpv4 == true) {
                                if (isIPv4) {
                                    ipv4Addr = sAddr;
                                    return ipv4Addr;
                                }
                            }
                            if(forceIpv4 == false) {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                    // For example, FE80::1%WLAN0 becomes FE80::1; upper-casing was
                                    // already applied.
                                    ipv6Addr = delim<0 ? sAddr : sAddr.substring(0, delim);
                                    return ipv6Addr;
                                }
                            }
                        }
                    }
                }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Same scan as cellularIP, but returns null instead of "" when no address matches, so callers
     * must handle null.
     */
    public String internalIP (boolean forceIpv4){
        String ipv4Addr = "";
        String ipv6Addr = "";
        try {

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for(NetworkInterface intf: interfaces){
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                for(InetAddress addr: addrs){
                    if(!addr.isLoopbackAddress()){

                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if(forceIpv4 == true) {
                            if (isIPv4) {
                                ipv4Addr = sAddr;
                                return ipv4Addr;
                            }
                        }
                        if(forceIpv4 == false) {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                ipv6Addr = delim<0 ? sAddr : sAddr.substring(0, delim);
                                return ipv6Addr;
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Limits are stored in megabytes under "Settings"; -1 is the unset sentinel, so a stored -1
     * reads back as no limit.
     */
    public void setCellularDataLimitDownloadMB(Context context, int limitMegaByte){
        context.getSharedPreferences("Settings",Context.MODE_PRIVATE).edit().putInt("CellularDownloadLimit", limitMegaByte).apply();
    }

    public void setCellularDataLimitUploadMB(Context context, int limitMegaByte){
        context.getSharedPreferences("Settings",Context.MODE_PRIVATE).edit().putInt("CellularUploadLimit", limitMegaByte).apply();
    }

    /**
     * Only limits that are set appear, as Long byte counts; a 5 MB download limit yields
     * DownloadLimit 5,242,880.
     */
    public HashMap<String, Object> getCellularDataLimitsInByte(Context context){
        HashMap<String, Object> returnHash = new HashMap<>();
        if(context.getSharedPreferences("Settings",Context.MODE_PRIVATE).getInt("CellularDownloadLimit", -1) != -1){
            returnHash.put("DownloadLimit", megabytesToBytes(context.getSharedPreferences("Settings",Context.MODE_PRIVATE).getInt("CellularDownloadLimit", -1)));
        }
        if(context.getSharedPreferences("Settings",Context.MODE_PRIVATE).getInt("CellularUploadLimit", -1) != -1){
            returnHash.put("UploadLimit", megabytesToBytes(context.getSharedPreferences("Settings",Context.MODE_PRIVATE).getInt("CellularUploadLimit", -1)));
        }
        return returnHash;
    }

    /**
     * Returns the stored megabyte value, or null when the -1 sentinel is read.
     */
    public Integer getCellularDataLimitDownload(Context context){
        Integer limit = context.getSharedPreferences("Settings",Context.MODE_PRIVATE).getInt("CellularDownloadLimit", -1);
        if(limit == -1){
            limit = null;
        }
        return limit;
    }

    public Integer getCellularDataLimitUpload(Context context){
        Integer limit = context.getSharedPreferences("Settings",Context.MODE_PRIVATE).getInt("CellularUploadLimit", -1);
        if(limit == -1){
            limit = null;
        }
        return limit;
    }

    /**
     * The long multipliers force 64-bit math: 5000 MB is 5,242,880,000 bytes, above
     * Integer.MAX_VALUE 2,147,483,647, so int math would overflow.
     */
    private long megabytesToBytes(int MegaByte){
        return (MegaByte * 1024L * 1024L);
    }


}
