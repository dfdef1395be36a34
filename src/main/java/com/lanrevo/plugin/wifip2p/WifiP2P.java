/*
 * Drives a Wi-Fi Direct session through Android's WifiP2pManager: it discovers peers, connects to
 * one or forms a group, runs a handshake, and then starts a file server or client. Callers run
 * init first and then the action methods. The WifiP2PReceiver registered in init passes framework
 * broadcasts back through the public on... methods, which update the shared WIFIP2PStatus and
 * forward named events to the single WifiP2PObserver. The channel is created only when the
 * P2P-enabled broadcast arrives, so the action methods depend on that event having come first.
 * Discovery and connect timeouts run on java.util.Timer threads kept in timers, while discovery
 * retries go through the main-thread Handler.
 */
package com.lanrevo.plugin.wifip2p;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

import com.lanrevo.plugin.wifip2p.filetransfer.FileTransferRequest;
import com.lanrevo.plugin.wifip2p.filetransfer.v2.FileClient_v2;
import com.lanrevo.plugin.wifip2p.filetransfer.v2.FileServer_v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WifiP2P 
{
	private static  WifiP2P instance;
	/**
	 * Creates the instance on first call; the constructor sets nothing up, so init must still run
	 * before any other method.
	 */
	public static WifiP2P GetInstance() {
		if(instance == null){
			instance = new WifiP2P();
		}
		return instance;
	}
    /**
     * Gates every WifiP2PUtil log call and stack trace print in this class and in WifiP2PReceiver.
     */
    public static boolean IsDebug = true;
    public static final String tag = "WifiP2P";
	private WifiP2PObserver observer; 
	/**
	 * One callback carries every event; eventtype is one of the WIFIP2P_EVENT_ constants, and the
	 * type of data depends on it, as noted beside each constant.
	 */
	public interface WifiP2PObserver
	{
		void onWifiP2PEvent(String eventtype,Object data);
	} 
	
	public static final String WIFIP2P_EVENT_PEERS_FOUND = "wifip2p_discover_result"; // discovered peers
	public static final String WIFIP2P_EVENT_ENABLED = "wifip2p_enabled"; // null
	public static final String WIFIP2P_EVENT_DISABLED = "wifip2p_disabled"; // null
	public static final String WIFIP2P_EVENT_CONNECTED = "wifip2p_connected"; // WifiP2pInfo
	public static final String WIFIP2P_EVENT_DISCONNECTED = "wifip2p_disconneted"; // null
	public static final String WIFIP2P_EVENT_P2P_ERROR = "wifip2p_error"; // String 
	public static final String WIFIP2P_EVENT_HANDSHAKE_FINISH = "wifip2p_handshake_finish"; // HashMap
	public static final String WIFIP2P_EVENT_LOCAL_DEVICE_UPDATE = "wifip2p_local_device_update"; //wifiP2pDevice
 
    private WifiP2PReceiver wifiP2PReceiver;
    /**
     * Bound to the looper of the thread that constructs this object, so construction must happen
     * on a looper thread, normally the main thread; it schedules the discovery retries.
     */
    private Handler handler = new Handler();
    private Activity bindedActivity;
    private WifiManager.WifiLock wifiLock;
    protected WifiP2pManager manager;
    /**
     * Session state that every action and event method reads and writes; init creates it and
     * resetWifiP2P resets it.
     */
    WIFIP2PStatus status;
    /**
     * Null until onWifiP2PStateChanged(true) initializes it; the manager calls here and in
     * WifiP2PReceiver pass it unchanged.
     */
    protected WifiP2pManager.Channel channel;
    public FileServer_v2 fServer_v2;
    public FileClient_v2 fClient_v2;
    /**
     * Milliseconds: 30 s to wait for a group after a connect request is accepted, and 50 s for
     * discovery to find any peer.
     */
    public final static long CONNECT_TIMEOUT_DURATION = 30000;
    public final static long DISCOVER_TIMEOUT_DURATION = 50000;
    /**
     * Slot indexes into timers; SetTimer cancels whatever occupies a slot before filling it again.
     */
    protected static final int TIMER_DISCOVER_TIME_OUT = 0;
    protected static final int TIMER_CONNECT_TIME_OUT = 1;
   
    private Timer[] timers;
    /**
     * Set when discovery times out or the session resets, which ends the 5-second rediscovery
     * loop; only a successful clearLocalServices in startDiscovery clears it.
     */
    private boolean discoverTimeout;
    
    public WifiP2P()
    {
    
    }
    
    
    /**
     * Must run before anything else: it binds the activity, builds the Wi-Fi lock, status and
     * receiver, and registers the receiver that later delivers the enable broadcast creating the
     * channel.
     */
    public void init(Activity activity,WifiP2PObserver ob)
    {
    	if(IsDebug)
    	{
    		WifiP2PUtil.Log(tag, "wifiP2P:Init:" + activity);
    	}
    	bindedActivity = activity; 
    	timers = new Timer[3];
    	WifiManager wifiManager = (WifiManager)bindedActivity.getSystemService(Context.WIFI_SERVICE);
    	wifiLock = wifiManager.createWifiLock("WifiP2P");
    	observer = ob;
    	manager = (WifiP2pManager)bindedActivity.getSystemService(Context.WIFI_P2P_SERVICE); 
	    wifiP2PReceiver = new WifiP2PReceiver(this);
	    status = new WIFIP2PStatus();  
	    registBroadcastReciever();  
    }
    
 
    
    /**
     * Leaves any existing group and marks the step as discovering, then clears local services.
     * Peer discovery and the 50 s timeout start only after that clear succeeds. If the clear
     * fails, the observer gets clearLocalServices_fail and the step stays at discovering.
     */
    public  void startDiscovery()
	{

		 
		disconnectIfNeed();
		status.setStep(WIFIP2PStatus.WIFI_P2P_STEP.STEP_DISCOVERING);
		manager.clearLocalServices(channel, new WifiP2pManager.ActionListener(){

			@Override
			public void onSuccess() {
				discoverTimeout = false;
				startDiscoveryInternal();
				SetTimer(TIMER_DISCOVER_TIME_OUT, new Runnable(){

					@Override
					public void run() {
						// Runs on the Timer thread. It stops discovery and raises discoverTimeout
						// so the retry loop ends, then reports a timeout only if no peers are
						// stored; onPeersDiscovered cancels this timer once it sees peers.
						stopDiscovery(); 
						discoverTimeout = true;
						if(status.peers.size() == 0)
						{
							if(observer != null)
							{
								observer.onWifiP2PEvent(WIFIP2P_EVENT_P2P_ERROR, "discovery_time_out:null");
							} 
						}
						 
					}}, DISCOVER_TIMEOUT_DURATION);
				
			}

			@Override
			public void onFailure(int reason) {
				if(IsDebug)
				{
					WifiP2PUtil.Log(tag, "clearLocalServices:fail:reason=" + reason);
				}
				if(observer != null)
				{
					observer.onWifiP2PEvent(WIFIP2P_EVENT_P2P_ERROR, "clearLocalServices_fail:" + reason);
				} 
			}
			});

	}
    
    
    /**
     * Success is only logged; failure reaches the observer as stop_discover_fail with the
     * framework reason code.
     */
    public  void stopDiscovery()
	{
		manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener(){

			@Override
			public void onSuccess() {
				if(IsDebug)
				{
					WifiP2PUtil.Log(tag, "stopDiscovery:succ");
				}
				
			}

			@Override
			public void onFailure(int reason) {
				if(IsDebug)
				{
					WifiP2PUtil.Log(tag, "stopDiscovery:fail:reason=" + reason);
				}
				if(observer != null)
				{
					observer.onWifiP2PEvent(WIFIP2P_EVENT_P2P_ERROR, "stop_discover_fail:" + reason);
				}  
			}});
	}
    
 
	/**
	 * Makes this device a group owner. It does nothing unless status allows connecting. If a group
	 * already exists, it is removed first and the new group is created only after that removal
	 * succeeds. The connected event arrives later through onNetworkConnected, not from these
	 * callbacks.
	 */
	public  void createGroup()
	{
		if(!status.allowConnect())
		{
			if(IsDebug)
			{
				WifiP2PUtil.Log(tag, "createGroup:status disallow connect:" + status.getStep());
			}
			return;
		}
		if(IsDebug)
		{
			WifiP2PUtil.Log(tag, "createGroup started");
		}
		status.setStep(WIFIP2PStatus.WIFI_P2P_STEP.STEP_CONNECTING);
		if(status.P2PConnected)
		{

			manager.removeGroup(channel, new WifiP2pManager.ActionListener() {

				@Override
				public void onSuccess() {
					createGroupInternal();
				}

				@Override
				public void onFailure(int reason) {
					if(IsDebug)
					{WifiP2PUtil.Log(tag, "removeGroup fail:" + reason);}
					if(observer != null)
					{observer.onWifiP2PEvent(WIFIP2P_EVENT_P2P_ERROR, "removeGroup_fail:" + reason);}  
				}
			});
		}
		else {

			createGroupInternal();
		}
	}    
	
    /**
     * Uses the same guard and remove-then-act order as createGroup, but joins the given peer
     * through connectInternal; device must be non-null when IsDebug is set, because its name is
     * logged.
     */
    public  void connect(final WifiP2pDevice device)
	{ 
		if(!status.allowConnect())
		{
			if(IsDebug)
			{
				WifiP2PUtil.Log(tag, "connect:status disallow connect:" + status.getStep());
			}
			return;
		}
		if(IsDebug)
		{
			WifiP2PUtil.Log(tag, "connect started" + device.deviceName);
		}
		status.setStep(WIFIP2PStatus.WIFI_P2P_STEP.STEP_CONNECTING);
		if(status.P2PConnected)
		{

			manager.removeGroup(channel, new WifiP2pManager.ActionListener() {

				@Override
				public void onSuccess() {
					connectInternal(device);
				}

				@Override
				public void onFailure(int reason) {
					if(IsDebug)
					{WifiP2PUtil.Log(tag, "removeGroup fail:" + reason);}
					if(observer != null)
					{observer.onWifiP2PEvent(WIFIP2P_EVENT_P2P_ERROR, "removeGroup_fail:" + reason);}  
				}
			});
		}
		else {

			connectInternal(device);
		}

	}
    
    /**
     * Holds the Wi-Fi lock for the transfer and replaces any running server with a new one built
     * from status.handShakeResult, which only a successful onHandShakeFinished stores;
     * resetWifiP2P later stops the server and releases the lock.
     */
    public  void startFileServerV2(FileServer_v2.FileServerObserver observer,String transferKey)
	{
		lockWIFI();
		this.status.setStep(WIFIP2PStatus.WIFI_P2P_STEP.STEP_TRANFERING);
		if(fServer_v2!=null)
		{
			fServer_v2.stopServer();
			fServer_v2 = null;
		}
		fServer_v2 = new FileServer_v2(this.status.handShakeResult,transferKey,observer);
		fServer_v2.startServer();
	}
    
    
	/**
	 * Client counterpart of startFileServerV2 with the same lock and replace-then-start order; the
	 * requested files go to the new client.
	 */
	public  void startFileClientV2(FileClient_v2.FileClientObserver observer, String transferKey,ArrayList<FileTransferRequest> transferReqs)
	{
		lockWIFI();
		this.status.setStep(WIFIP2PStatus.WIFI_P2P_STEP.STEP_TRANFERING);
		if(fClient_v2!=null)
		{
			fClient_v2.stopClient();
			fClient_v2 = null;
		}
		fClient_v2 = new FileClient_v2(this.status.handShakeResult,transferKey,observer,transferReqs);
		fClient_v2.startClient();
	}
 
	/**
	 * Asks for group removal only when status records a P2P connection. It returns before removal
	 * completes and only logs the outcome, so P2PConnected is cleared later by
	 * onNetworkDisconnected, not here.
	 */
	public  void disconnectIfNeed()
	{
		if (status.P2PConnected)
		{ 
			manager.removeGroup(channel, new WifiP2pManager.ActionListener() {

				@Override
				public void onFailure(int reason) {
					if(IsDebug)
					{ 
						WifiP2PUtil.Log(tag, "disconnectIfNeed:Disconnect failed:reason=" + reason);
					}
				}

				@Override
				public void onSuccess() {
					if (IsDebug) 
					{ 
						WifiP2PUtil.Log(tag, "disconnectIfNeed:removeGroup:succ");
					}
				}
			});
		}
		else 
		{
			if(IsDebug)
			{
				WifiP2PUtil.Log(tag, "disconnectIfNeed: no need disconnect");
			}
		}
	}
	
	
	/**
	 * Returns everything to idle: it stops the client and server, leaves any group, cancels both
	 * timers, ends the retry loop, resets status and releases the Wi-Fi lock.
	 */
	public  void resetWifiP2P()
	{
		if(IsDebug)
		{
			WifiP2PUtil.Log(tag, "wifiP2P:resetWifiP2P: reset all status and stop transfering");
		}

		if(fClient_v2!=null)
		{
			fClient_v2.stopClient();
			fClient_v2 = null;
		}
		if(fServer_v2!=null)
		{
			fServer_v2.stopServer();
			fServer_v2 = null;
		}
		
		disconnectIfNeed();

		// The timeouts are cancelled and the discovery retry loop ended, so nothing from the old
		// session reaches the observer.
		for (Timer timer : timers) {
			if (timer != null) {
				timer.cancel();
			}
		}
		discoverTimeout = true;
		status.reset();  
		unlockWIFI();

	}
    
	 
	
	/**
	 * Resets the session, then unregisters the receiver so no further broadcasts arrive; only init
	 * registers it again.
	 */
	public  void destroy()
	{
		if(IsDebug)
		{
			WifiP2PUtil.Log(tag, "wifiP2P:destroy:cleanup all components");
		}

		resetWifiP2P();
		unregistBroadcastReciever();
	}

	/**
	 * Starts one discovery round. On success it schedules a check 5 s later that starts another
	 * round if no peers are stored and the timeout has not fired, so rounds repeat about every 5 s
	 * until one of those happens. On failure it cancels the discovery timeout and reports
	 * discover_fail.
	 */
	private  void startDiscoveryInternal() {
		manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {

				if(IsDebug)
				{
					WifiP2PUtil.Log(tag, "startDiscovery:discoverPeers:succ");
				}

				// retry discovery every 5 seconds until peers are found or the timeout fires
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (status.peers.size() == 0 && discoverTimeout == false) {

							startDiscoveryInternal();
							if(IsDebug)
							{
								WifiP2PUtil.Log(tag, "RECALL DISCOVERY!");
							}
						}

					}}, 5000);

			}

			@Override
			public void onFailure(final int reason) {
				if(IsDebug)
				{
					WifiP2PUtil.Log(tag, "startDiscovery:discoverPeers:fail:reason=" + reason);
				}

				if (timers[TIMER_DISCOVER_TIME_OUT] != null) {
					timers[TIMER_DISCOVER_TIME_OUT].cancel();
				}
				if(observer != null)
				{
					observer.onWifiP2PEvent(WIFIP2P_EVENT_P2P_ERROR, "discover_fail:" + reason);
				} 
			}

		});
	}
    
	/**
	 * A groupOwnerIntent of 0 gives this device the lowest inclination to become group owner, so
	 * the peer normally owns the group; push-button WPS is used. Success only means the request
	 * was accepted. A 30 s timer then cancels the attempt and reports a timeout unless
	 * onNetworkConnected has set P2PConnected first, and that method also cancels this timer.
	 */
	private void connectInternal(final WifiP2pDevice device) {
		WifiP2pConfig conf = new WifiP2pConfig();
		conf.groupOwnerIntent = 0;
		conf.deviceAddress = device.deviceAddress;
		conf.wps.setup = WpsInfo.PBC;
		manager.connect(channel, conf, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() { 
				if(IsDebug)
				{
					WifiP2PUtil.Log(tag, "connect:succ");
				}
				SetTimer(TIMER_CONNECT_TIME_OUT, new Runnable(){

					@Override
					public void run() { 
						if(!status.P2PConnected)
						{
							// The listener is null, so the outcome of the cancel is ignored.
							manager.cancelConnect(channel,null);
							if(observer != null)
							{
								observer.onWifiP2PEvent(WIFIP2P_EVENT_P2P_ERROR, "connect2device_time_out:null");
							}
						}
					}}, CONNECT_TIMEOUT_DURATION);
			}

			@Override
			public void onFailure(int reason) {
				if(IsDebug)
				{
					WifiP2PUtil.Log(tag, "connect:fail:reson=" + reason);
				}

				if(observer != null)
				{
					observer.onWifiP2PEvent(WIFIP2P_EVENT_P2P_ERROR, "connect_fail:" + reason);
				}
			}});

	}

	/**
	 * Success is only logged, because the new group is reported through the connection broadcast.
	 */
	private  void createGroupInternal() {
		manager.createGroup(channel, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				if(IsDebug)
				{WifiP2PUtil.Log(tag, "createGroup succ");} 
			}

			@Override
			public void onFailure(int reason) {
				if(IsDebug)
				{WifiP2PUtil.Log(tag, "createGroup failed" + reason);}
				if(observer != null)
				{observer.onWifiP2PEvent(WIFIP2P_EVENT_P2P_ERROR, "createGroup_fail:" + reason);}  
			}
		});
	}

	/**
	 * Acquires the lock only when it is not held, so repeated transfer starts do not stack
	 * acquisitions on the lock; unlockWIFI in resetWifiP2P releases it.
	 */
	private  void lockWIFI() {

		if (wifiLock != null) {
			if (!wifiLock.isHeld()) {
				wifiLock.acquire();
			}

		}

	}

	private  void unlockWIFI() {

		if (wifiLock != null) {
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}

		}

	}



	/**
	 * Failures are swallowed and only logged in debug; in that case no P2P broadcast, including
	 * the one that creates the channel, reaches this class.
	 */
	private  void registBroadcastReciever() {
		if(IsDebug)
		{
			WifiP2PUtil.Log(tag, "wifiP2P:registBroadcastReciever");
		}
		try {
			bindedActivity.registerReceiver(wifiP2PReceiver, wifiP2PReceiver.getIntentFilter());
		}
		catch(Exception 

				e)
		{
			if(IsDebug)
			{
				WifiP2PUtil.Log(tag, "wifiP2P:registBroadcastReciever:error");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Swallows the exception Android throws for a receiver that is not registered, for example on
	 * a second destroy.
	 */
	private  void unregistBroadcastReciever() {
		if(IsDebug)
		{
			WifiP2PUtil.Log(tag, "wifiP2P:unregistBroadcastReciever");
		}
		try
		{
		bindedActivity.unregisterReceiver(wifiP2PReceiver);
		}
		catch(Exception 

				e)
		{
			if(IsDebug)
			{
				WifiP2PUtil.Log(tag, "wifiP2P:unregistBroadcastReciever:error");
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Sets the handshaking step and runs a HandShakeTask with the group-owner flag; its outcome
	 * comes back through onHandShakeFinished.
	 */
	private  void startHandshaking(boolean isGroupOwner) {
		if (!status.allowHandShake()) {
			if (IsDebug) {
				WifiP2PUtil.Log(tag, "startHandshaking:illegal status="+status.getStep());
			}
		}
		if (isGroupOwner) {

			status.setStep(WIFIP2PStatus.WIFI_P2P_STEP.STEP_HANDSHAKING);
			new HandShakeTask(this).execute(true);

		} else {
			status.setStep(WIFIP2PStatus.WIFI_P2P_STEP.STEP_HANDSHAKING); 
			new HandShakeTask(this).execute(false);

		}
	}
	// EVENTS
	public  void onWifiP2PStateChanged(boolean enabled)
	{
		// WifiP2PReceiver calls this for every state broadcast. Enabling creates a new channel on
		// the main looper, which every manager call needs. Disabling runs destroy, which also
		// unregisters the receiver, so a later enable is not seen until init runs again.
		if(IsDebug)
		{
			WifiP2PUtil.Log(tag, "wifiP2P:onWifiP2PStateChanged:enbaled=" + enabled);
		}

		this.status.WifiP2PEnabled = enabled;
		if(enabled)
		{
			channel = manager.initialize(bindedActivity, bindedActivity.getMainLooper(), null);
		}
		else 
		{
			destroy();
		}
		if(observer != null)
		{
			observer.onWifiP2PEvent(enabled?WIFIP2P_EVENT_ENABLED:WIFIP2P_EVENT_DISABLED, null);
		}
		
	} 
	
	public  void onLocalDeviceUpdated(WifiP2pDevice thisDevice)
	{
		if(IsDebug)
		{
			WifiP2PUtil.Log(tag, "wifiP2P:updateThisDevice:" + thisDevice.deviceName);
		}
		// Stored as delivered in the broadcast extra and forwarded to the observer as the same
		// object.
		this.status.localDevice = thisDevice;
		if(observer != null)
		{
			observer.onWifiP2PEvent(WIFIP2P_EVENT_LOCAL_DEVICE_UPDATE, thisDevice);
		} 
	} 
	
	public  void onNetworkConnected(WifiP2pInfo info)
	{ 
		if(IsDebug)
		{
			WifiP2PUtil.Log(tag, "wifiP2P:onNetworkConnected:" + info);
		}

		// Accepts a connection only when status permits it and a group has actually formed, and
		// leaves the group otherwise. On acceptance it cancels the connect timeout and records the
		// role. The framework reports only the owner's address, so that address becomes the local
		// IP on the owner and the remote IP on a client, and the handshake supplies the other one.
		if (status.acceptNewConnection()) {
			
			if(info.groupFormed)
			{
				if (timers[TIMER_CONNECT_TIME_OUT] != null) {
					timers[TIMER_CONNECT_TIME_OUT].cancel();
				}
				status.P2PConnected = true;
				status.isGroupOwner = info.isGroupOwner;
				if (status.isGroupOwner) {
					status.localIPAddr =  info.groupOwnerAddress;
					startHandshaking(true);
				} else {
					status.remoteIPAddr =  info.groupOwnerAddress;
					startHandshaking(false);
				} 
				if(observer != null)
				{
					// Sent after the handshake task has already been started.
					observer.onWifiP2PEvent(WIFIP2P_EVENT_CONNECTED, info);
				}
			}
			else
			{
				if(IsDebug)
				{
					WifiP2PUtil.Log(tag, "wifiP2P:onNetworkConnected:groupFormed="+info.groupFormed+" connection ignored");
				}
				disconnectIfNeed();
			}
			 
		} else {
			if(IsDebug)
			{
				WifiP2PUtil.Log(tag, "wifiP2P:onNetworkConnected:illigal status:" + status.getStep()
						+ " connection ignored");
			}

			disconnectIfNeed();
		}
		
	}

	/**
	 * Clears the connection, peer and remote address fields but leaves the step, the local address
	 * and the handshake result as they were.
	 */
	public  void onNetworkDisconnected()
	{
		if(IsDebug)
		{
			WifiP2PUtil.Log(tag, "wifiP2P:onP2PDisconnected");
		}
		this.status.P2PConnected = false;
		this.status.remoteDevice = null;
		this.status.remoteIPAddr = null;

		if(observer != null)
		{
			observer.onWifiP2PEvent(WIFIP2P_EVENT_DISCONNECTED, null);
		}
		
		
	} 
	
	/**
	 * On success it stores the result for the file server or client and fills in the address the
	 * connection info lacked: the remote IP on the owner, the local IP on a client. The observer
	 * gets a map holding success, localIP and remoteIP, or success false with message. On failure
	 * status is not changed.
	 */
	public void onHandShakeFinished(boolean success, HandShakeTask.HandShakeResult result, String msg)
	{
		if(IsDebug)
		{
			WifiP2PUtil.Log(tag, "wifiP2P:onHandShakeFinished:result="+result+" message="+msg);
		}
		
		if(success)
		{
			status.handShakeResult = result;
			status.setStep(WIFIP2PStatus.WIFI_P2P_STEP.STEP_HANDSHAKING_OK);
			
			if(status.isGroupOwner)
			{
				status.remoteIPAddr = result.address;
			}
			else
			{
				status.localIPAddr = result.address;
			} 
			if(observer != null)
			{
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("success", true);  
				data.put("localIP", status.localIPAddr);  
				data.put("remoteIP", status.remoteIPAddr);  
				observer.onWifiP2PEvent(WIFIP2P_EVENT_HANDSHAKE_FINISH, data);
			}
			
		} 
		else
		{
			if(observer != null)
			{
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("success", false);  
				data.put("message", msg);  
				observer.onWifiP2PEvent(WIFIP2P_EVENT_HANDSHAKE_FINISH, data);
			}
		} 
	}
 
	public  void onPeersDiscovered(WifiP2pDeviceList peerList)
	{ 
		if (IsDebug) {
			WifiP2PUtil.Log(tag, "wifiP2P:onPeersDiscovered:peerListCount="
					+ peerList.getDeviceList().size());
		}

		// Replaces the stored peers with the latest list each time. A non-empty list cancels the
		// discovery timeout and also fails the retry loop's empty check, which stops further
		// rounds.
		status.peers.clear();

		status.peers.addAll(peerList.getDeviceList());

		if (status.peers.size() == 0) {
			if (IsDebug) {
				WifiP2PUtil.Log(tag, "No devices found");
			}
		}
		else
		{
			if (timers[TIMER_DISCOVER_TIME_OUT] != null) {
				timers[TIMER_DISCOVER_TIME_OUT].cancel();
			}
			if (IsDebug) {
				WifiP2PUtil.Log(tag, "we found the peer ,cancel time out timer");
			}
		}

		if(observer != null)
		{
			// status.peers itself is passed, so later broadcasts change the contents the observer
			// holds.
			observer.onWifiP2PEvent(WIFIP2P_EVENT_PEERS_FOUND, status.peers);
		} 
		
	}
 
	/**
	 * Cancels the Timer in the slot and creates a new one with its own background thread, which
	 * runs work once after duration milliseconds. A new Timer is needed because a cancelled Timer
	 * rejects further scheduling.
	 */
	private  void SetTimer(int index, final Runnable work, long duration) {
		if (timers[index] != null) {
			timers[index].cancel();
		}
		timers[index] = new Timer();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
			work.run();
			}
		};

		timers[index].schedule(task, duration);

	}
 
	    
}
