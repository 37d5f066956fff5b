package calritec.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import calritec.MyLog;
import calritec.Utils;

import java.util.LinkedList;

/**
 * Receiver for connectivity change broadcasts.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * addListener skips duplicates, so each listener is notified once per change.
     */
    private final LinkedList<Listener> mListeners = new LinkedList<>();

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // a null intent or action is treated as a connectivity change as well
        if (intent != null && intent.getAction() != null) {
            // Any other non-null action is ignored.
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }
        }


        MyLog.i("Connectivity changed");

        // May be null when no ConnectivityManager is available. Listeners are still called and
        // receive the null.
        ConnectivityInfo connectivityInfo = calculateConnectivityInfo(context);
        for (Listener l : mListeners) {
            l.onConnectivityUpdated(connectivityInfo);
        }
    }

    /**
     * Call this method to get the update connectivity info, instead of waiting for it to be sent by the listeners
     *
     * @return the current connectivity info, or null if the connectivity manager is unavailable
     */
    public ConnectivityInfo calculateConnectivityInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        MyLog.d("calculateConnectivityInfo()");
        if (cm == null) {
            MyLog.d("calculateConnectivityInfo(): null connManager");
            return null;
        }

        Network[] networks = cm.getAllNetworks();
        // Has the same length as networks. Slots stay null for a null network or null info, and
        // the loop below skips them.
        NetworkInfo[] networkInfos = new NetworkInfo[networks.length];
        for (int i = 0; i < networks.length; i++) {
            Network network = networks[i];
            networkInfos[i] = null;
            if (network == null) {
                MyLog.w("Have null network - ignoring");
            } else {
                MyLog.d("Have network: " + network);
                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                if (networkInfo == null) {
                    MyLog.w("Network " + network + " has null network info - ignoring.");
                } else {
                    networkInfos[i] = networkInfo;
                    MyLog.d("Have network info type=" + networkInfo.getType() + " (" + networkInfo.getTypeName() + ") " +
                            "for network " + network);
                }
            }
        }


        ConnectivityInfo connectivityInfo = new ConnectivityInfo();
        // 'connectivityInfo' holds wifi/ethernet and mobile flags, SSID, BSSID and the result of isVPNActive().
        // 'haveConnectivity' returns whether mHaveMobile or mHaveWifiOrEthernet is true, or if a VPN is active.

        for (NetworkInfo networkInfo : networkInfos) {
            if (networkInfo == null) {
                MyLog.w("Have null networkInfo - ignoring");
                continue;
            }

            MyLog.d("Have network info type=" + networkInfo.getType() + " (" + networkInfo.getTypeName() + "), subtype=" + networkInfo.getSubtype() + " (" + networkInfo.getSubtypeName() + "), state=" + networkInfo.getState() + ", detailed state=" + networkInfo.getDetailedState() + ", reason=" + networkInfo.getReason() + ", extra info=" + networkInfo.getExtraInfo());

            // Flags are only ever set, never cleared. One connected network of a type is enough,
            // and disconnected ones change nothing.
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET: {
                    if (networkInfo.isConnected()) {
                        MyLog.d("  Have wifi or ethernet connected.");
                        connectivityInfo.mHaveWifiOrEthernet = true;
                    } else {
                        MyLog.d("  Have wifi or ethernet that is NOT connected, ignoring.");
                    }
                    break;
                }

                case ConnectivityManager.TYPE_MOBILE: {
                    if (networkInfo.isConnected()) {
                        MyLog.d("  Have mobile connected.");
                        connectivityInfo.mHaveMobile = true;
                    } else {
                        MyLog.d("  Have mobile that is NOT connected, ignoring.");
                    }
                    break;
                }
                default:
                    MyLog.d("  Have unhandled network type " + networkInfo.getTypeName() + ", connected=" + networkInfo.isConnected());
                    break;
            }
        }

        // SSID and BSSID are only queried if a wifi or ethernet network is connected. With
        // ethernet alone, the WifiManager is still asked.
        if (connectivityInfo.mHaveWifiOrEthernet) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    connectivityInfo.mSSID = wifiInfo.getSSID();
                    connectivityInfo.mBSSID = wifiInfo.getBSSID();
                }
            }
        }
        // If values (SSID, BSSID) are not available, assign an empty string instead of null
        if (connectivityInfo.mSSID == null)
            connectivityInfo.mSSID = "";
        if (connectivityInfo.mBSSID == null)
            connectivityInfo.mBSSID = "";

        // An active VPN alone makes haveConnectivity() true, even with both network flags false.
        connectivityInfo.mIsVPNActive = isVPNActive(context);

        MyLog.d("calculateConnectivityInfo() result: "
                + "haveConnectivity=" + connectivityInfo.haveConnectivity()
                + ", haveWifiOrEthernet=" + connectivityInfo.mHaveWifiOrEthernet
                + ", haveMobile=" + connectivityInfo.mHaveMobile
                + ", ssid=" + connectivityInfo.mSSID
                + ", bssid=" + connectivityInfo.mBSSID
                + ", isVPNActive=" + connectivityInfo.mIsVPNActive);

        return connectivityInfo;
    }

    /**
     * Checks if a VPN is active
     *
     * @param context the context
     * @return true if a VPN is active, false otherwise
     */
    private static boolean isVPNActive(Context context) {
        return Utils.isVPNActive(context);
    }

    interface Listener {
        /**
         * Called when connectivity is updated
         *
         * @param connectivityInfo the new connectivity info, or null if the connectivity manager is unavailable
         */
        void onConnectivityUpdated(ConnectivityInfo connectivityInfo);
    }

    /**
     * Defaults mean no connectivity with empty SSID and BSSID. It is an inner class, so each
     * instance belongs to a receiver instance.
     */
    public class ConnectivityInfo {
        public boolean mHaveWifiOrEthernet = false;
        public boolean mHaveMobile = false;
        public String mSSID = "";
        public String mBSSID = "";
        public boolean mIsVPNActive = false;

        /**
         * Example: mobile false, wifi/ethernet false, VPN true gives true.
         */
        public boolean haveConnectivity() {
            return mHaveMobile || mHaveWifiOrEthernet || mIsVPNActive;
        }
    }
}
