/*
 * Turns four Wi-Fi Direct system broadcasts into calls on the owning WifiP2P: P2P state, this
 * device, peer list and connection changes. WifiP2P registers it in init using getIntentFilter.
 * The peer list is read from the intent when present and otherwise requested from the manager with
 * WifiP2P's channel; connection info is always requested that way. Each result goes to the
 * matching on... method of WifiP2P.
 */
package com.lanrevo.plugin.wifip2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

public class WifiP2PReceiver extends BroadcastReceiver
{ 
    private static final String TAG = "WifiP2PReceiver";
    private IntentFilter intentFilter;
    private WifiP2P wifiP2P;
    
    public WifiP2PReceiver(WifiP2P wifiP2P){
        this.wifiP2P = wifiP2P;
    }
    
    public IntentFilter getIntentFilter(){
    	// Built once and cached, so every call returns the same filter object.
    	if(intentFilter == null)
    	{
	    		intentFilter = new IntentFilter();
	    	 intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
	         intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
	         intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
	         intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);  
    	} 
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	// An exception from any handler, such as a missing extra, is caught here and ends handling
    	// of that broadcast; it is logged only in debug.
    	try
    	{
	        String action = intent.getAction();
	        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
	            processStateChanged(intent);
	        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) { 
	            processPeerChanged(intent);
	        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
	            processConnectionChanged(intent);
	        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
	            processThisDeviceChanged(intent);
	        }
    	}
    	catch(Exception e)
    	{
    		if(WifiP2P.IsDebug)
    		{
    			WifiP2PUtil.Log(TAG, "ERROR");
    			e.printStackTrace();
    		}
    	}
    }

    private void processThisDeviceChanged(Intent intent) {
        if(WifiP2P.IsDebug)
        {
        	WifiP2PUtil.Log(TAG, "P2P this device changed");
        }
        
        WifiP2pDevice thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
        wifiP2P.onLocalDeviceUpdated(thisDevice);

    }

    private void processConnectionChanged(Intent intent) {
    	if(WifiP2P.IsDebug)
    	{
    		WifiP2PUtil.Log(TAG, "P2P connection changed");
    	}
        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO); 
        // A connected state carries no addresses, so connection info is requested and handed to
        // onNetworkConnected when the manager answers; any state that is not connected counts as a
        // disconnect.
        if(networkInfo.isConnected()){
            // we are connected with the other device, request connection
            // info to find group owner IP
        	if(WifiP2P.IsDebug)
        	{
        		WifiP2PUtil.Log(TAG, "we are connected with the other device, request connection ");
        	}
         
            wifiP2P.manager.requestConnectionInfo(wifiP2P.channel, new WifiP2pManager.ConnectionInfoListener() {
        	    @Override
        	    public void onConnectionInfoAvailable(final WifiP2pInfo info) {
        	    	wifiP2P.onNetworkConnected(info); 
        	    }
        	});
        }
        else
        {
        	wifiP2P.onNetworkDisconnected();
            
        }
    }

    private void processPeerChanged(Intent intent) { 
    	if(WifiP2P.IsDebug)
    	{
    		WifiP2PUtil.Log(TAG, "P2P peer changed");
    	}
    	
    	// Uses the list carried in the intent when there is one; otherwise it asks the manager,
    	// skipping the request while the manager is not yet set.
    	if (intent.hasExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST)) {
            WifiP2pDeviceList peers =
                    intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
            wifiP2P.onPeersDiscovered(peers);
            
        } 
    	else if (wifiP2P.manager != null) { 
            wifiP2P.manager.requestPeers(wifiP2P.channel, new WifiP2pManager.PeerListListener() {
        	    @Override
        	    public void onPeersAvailable(final WifiP2pDeviceList p) { 
            	    wifiP2P.onPeersDiscovered(p);
        	    }
        	});
        }
    	

    }

    private void processStateChanged(Intent intent) { 
        // Defaults to -1 when the extra is missing. Any value other than enabled, including -1, is
        // treated as disabled and makes WifiP2P destroy the session.
        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
        if(WifiP2P.IsDebug)
        {
        	WifiP2PUtil.Log(TAG, "P2P state changed - " + state);
        }
        
        if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
        	wifiP2P.onWifiP2PStateChanged(true);
        } else{
        	wifiP2P.onWifiP2PStateChanged(false);
        }
    }
}
