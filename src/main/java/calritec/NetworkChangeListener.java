package calritec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Reports Wi-Fi connectivity and VPN state to native code. The last reported state is kept in
 * static fields so that unchanged broadcasts are not forwarded.
 */
public class NetworkChangeListener extends BroadcastReceiver {
    private static boolean  m_Connected   = false;
    private static boolean  m_VPNActive   = false;
    private static boolean  m_Initialized = false;
    
    /**
     * sendEvent runs before m_Initialized is set, so its no-change check is skipped. The first
     * state is therefore always reported, even when it equals the false/false defaults.
     */
    public static void init() {
        sendEvent();
        m_Initialized = true;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before init() are dropped.
        if(!m_Initialized) {
            return;
        }
        if(intent != null && "android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
            sendEvent();
        }
    }
    
    public static void sendEvent() {
        ConnectivityManager manager= (ConnectivityManager) MainActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi=manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean wifiConnected = false;
        if((wifi != null) && wifi.isConnected()) {
            wifiConnected = true;
        }
        boolean vpnActive = Utils.isVPNActive(MainActivity.getAppContext());
        // This check only applies after init(). Before that, the stored fields are just defaults
        // and must not suppress the first report.
        if(m_Initialized && wifiConnected == m_Connected && vpnActive == m_VPNActive) {
            // No change in state
            return;
        }
        if(!wifiConnected) {
            ToNative.NetworkChanged(0,0, vpnActive);
        }
        else {
            WifiManager wifiManager = (WifiManager) MainActivity.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dInfo = wifiManager.getDhcpInfo();
            int ipAddr=dInfo.ipAddress;
            int netMask=dInfo.netmask;
            if(netMask == 0) {
                // No netmask given: compute it from the network prefix length of the
                // interface's first ipv4 address
                try {
                    // The address is turned back into first-octet-first bytes to find its
                    // interface. UnknownHostException and SocketException are both IOExceptions,
                    // so any such failure leaves netMask at 0, as does an address no interface holds.
                    NetworkInterface netIf = NetworkInterface.getByInetAddress(InetAddress.getByAddress(BigInteger.valueOf(Integer.reverseBytes(dInfo.ipAddress)).toByteArray()));
                    for(InterfaceAddress ifAddr : netIf != null ? netIf.getInterfaceAddresses() : Collections.<InterfaceAddress>emptyList()) {
                        if(ifAddr.getAddress().getAddress().length != 4) {
                            // not an ipv4 address
                            continue;
                        }
                        // Only the first IPv4 address is used because of the break below.
                        // Each octet fills from its highest bit, the first octet in the lowest byte.
                        netMask = 0;
                        for(int i=0; i<ifAddr.getNetworkPrefixLength(); i++) {
                            netMask |= (1 << (i / 8 * 8 + 7 - i % 8));
                        }
                        break;
                    }
                } catch (IOException e) {
                }
            }
            
            // Android uses the little endian byte order. We need to convert the ints to big endian.
            ToNative.NetworkChanged(Integer.reverseBytes(ipAddr), Integer.reverseBytes(netMask), vpnActive);
        }
        // The state is stored only after native code has been told, so the next call compares
        // against what was actually reported.
        m_Connected = wifiConnected;
        m_VPNActive = vpnActive;
    }
}
