package com.lanrevo.plugin.wifip2p;

import android.net.wifi.p2p.WifiP2pDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * WIFI P2P state infomation
 */
public class WIFIP2PStatus {
	/**
	 * allowConnect and allowHandShake compare ordinals, so reordering these constants changes
	 * which steps they allow.
	 */
	public enum WIFI_P2P_STEP {
		/**
		 * WIFI P2P default state
		 */
		STEP_DEFAULT,
		/**
		 * WIFI P2P discoverying
		 */
		STEP_DISCOVERING,
		/**
		 * WIFI P2P connecting
		 */
		STEP_CONNECTING,
		/**
		 * WIFI P2P handshaking
		 */
		STEP_HANDSHAKING,
		/**
		 * WIFI P2P handshaking successful
		 */
		STEP_HANDSHAKING_OK,
		/**
		 * WIFI P2P data transfer
		 */
		STEP_TRANFERING,
		/**
		 * WIFI P2P finished
		 */
		STEP_FINSHED
	}
	
	/**
	 * WIFI P2P is enable or not
	 */
	public boolean WifiP2PEnabled;
	/**
	 * If isGroupOwner is true,this device is owner,else false
	 */
	public boolean isGroupOwner;
	/**
	 * Local device status
	 */
	public WifiP2pDevice localDevice;
	/**
	 * Remote device status
	 */
	public WifiP2pDevice remoteDevice;
	/**
	 * P2P connect successful is true,else false
	 */
	public boolean P2PConnected;
	/**
	 * Local device IP address
	 */
	public InetAddress localIPAddr;
	/**
	 * Remote deice IP address
	 */
	public InetAddress remoteIPAddr;
	/**
	 * HandShake infomation
	 */
	public HandShakeTask.HandShakeResult handShakeResult;
	/**
	 * WIFI P2P peers status List
	 */
	public List<WifiP2pDevice> peers;
	
	/**
	 * handShakeResult is not cleared by reset.
	 */
	private WIFI_P2P_STEP step = WIFI_P2P_STEP.STEP_DEFAULT;

	/**
	 * WIFI P2P state infomation constuctor
	 */
	public WIFIP2PStatus() {
		// The list must exist before reset, because reset clears it in place instead of replacing
		// it.
		peers = new ArrayList<WifiP2pDevice>();
		reset();
	}

	/**
	 * Get WIFI P2P step
	 * @return WIFI P2P step
	 */
	public WIFI_P2P_STEP getStep() {
		return step;
	}

	/**
	 * Set WIFI P2P step
	 * @param wifiP2pStep step
	 */
	public void setStep(WIFI_P2P_STEP wifiP2pStep) {
		this.step=wifiP2pStep;
	}
	
	/**
	 * Get remote deivice infomation
	 * 
	 * @return remote deivice
	 */
	public WifiP2pDevice getRemoteDevice() {
		// Returns the first peer whose status is CONNECTED, or null if there is none or the list
		// is empty.
		Iterator<WifiP2pDevice> iterator = peers.iterator();
		while (iterator.hasNext()) {
			WifiP2pDevice device = iterator.next();
			if (device.status == WifiP2pDevice.CONNECTED)
				return device;
		}
		return null;
	}

	/**
	 * Reset status
	 */
	public void reset() {
		WifiP2PEnabled = false;
		isGroupOwner = false;
		localDevice = null;
		remoteDevice = null;
		P2PConnected = false;
		localIPAddr = null;
		remoteIPAddr = null;
		peers.clear();
		step = WIFI_P2P_STEP.STEP_DEFAULT;
	}

	/**
	 * Action step allow to join WIFI P2P connect or not
	 * 
	 * @return start a new connection permission
	 */
	public boolean allowConnect() {
		// True for STEP_DEFAULT, STEP_DISCOVERING and STEP_CONNECTING.
		return this.step.ordinal() <= WIFI_P2P_STEP.STEP_CONNECTING.ordinal();
	}

	/**
	 * Action step required for new connection
	 * 
	 * @return start a new connection permission
	 */
	public boolean acceptNewConnection() {
		// True for every step except STEP_DEFAULT.
		return this.step != WIFI_P2P_STEP.STEP_DEFAULT;
	}

	/**
	 * Action step allow to start HandShake or not
	 * 
	 * @return start handshake permission
	 */
	public boolean allowHandShake() {
		// True for the same three steps as allowConnect; false from STEP_HANDSHAKING on.
		return this.step.ordinal() < WIFI_P2P_STEP.STEP_HANDSHAKING.ordinal();
	}
}
