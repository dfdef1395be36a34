/*
 * Shares the running app's own installed APK with nearby devices in a fixed sequence: check
 * permissions, copy the package file to external storage, open a Wi-Fi hotspot, then serve the
 * copy over HTTP. Each step moves one status field through SHARE_STATUS and pushes every change to
 * the single registered observer, while HTTP client activity is forwarded as APKSHARE_EVENT
 * notifications. Callers call Init first, then PrepareAPK, SetupWifiAP and StartServer in that
 * order, each after the previous step has reported its success status. The hosting activity must
 * forward permission and activity results, and CleanUp undoes the running steps and returns to the
 * default status.
 */
package com.lanrevo.plugin.apkshare;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.lanrevo.plugin.apkshare.server.MyHttpServer;
import com.lanrevo.plugin.apkshare.server.UriInterpretation;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class APKShare {

	public static final int APK_SHARE_REQUEST_CODE_ASK_PERMISSIONS = 2131;
	public static final int APK_SHARE_REQUEST_CODE_WRITE_SETTINGS = 2132;
	
	
	public static boolean IsDebug = false;
	public static String TAG = "APKShare";
	/**
	 * Filled in by the hotspot callback in SetupWifiAP with the network name and password that the
	 * hotspot reported.
	 */
	protected static String WIFI_AP_SSID;
	protected static String WIFI_AP_PASSWORD;
	
	private static APKShare instance;
	
	public enum APKSHARE_EVENT {
		WIFI_CLIENT_CONNECTED,
		NEW_HTTP_CLIENT_CONNECTED,
		HTTP_CLIENT_START_TRANSFER,
		HTTP_CLIENT_FINISH_TRANSFER
	};
	
	public enum SHARE_STATUS {
		STATUS_DEFAULT, /*默认状态*/
		STATUS_PERMISSION_READY,
		STATUS_PERMISSION_NOT_ENOUGH,
		STATUS_PREPARE_START,
		STATUS_PREPARE_SUCC,
		STATUS_PREPARE_FAILED_IO,
		STATUS_PREPARE_NO_SUCH_PACKAGE,
		STATUS_SETWIFIAP_START,
		STATUS_SETWIFIAP_CONFIGING,
		STATUS_SETWIFIAP_SUCC,
		STATUS_SETWIFIAP_ERR,
		STATUS_START_SERVER_START,
		STATUS_START_SERVER_FILE_ERR,
		STATUS_START_SERVER_OTHER_ERR,
		STATUS_START_SERVER_SUCC
	};
	
	public interface APKShareObserver {
		public void OnStatusChanged(SHARE_STATUS newStatus);
		public void OnEventNotify(APKSHARE_EVENT event, String additonal);
	}
	
	/**
	 * Created on the first call and shared by every later caller.
	 */
	public static APKShare GetInstance() {
		if(instance == null) {
			instance = new APKShare();
		}
		return instance;
	}
	
	private Activity bindedActivity;
	private SHARE_STATUS status;
	
	/**
	 * Read only in Init; while it stays false, the caller must call checkPermissions itself.
	 */
	private boolean autoCheckPermissions = false;
	private boolean hasWriteSdcardPermission;
	private boolean hasLocationPermission;
	private boolean hasWriteSettingPermission;
	/**
	 * When true, each public step first requires the previous step's success status and otherwise
	 * returns after a log line; Init sets it to false, so these guards are off after Init.
	 */
	private boolean checkStatus;
	
	/**
	 * Full path of the APK copy, built in PrepareAPK from the destination directory, the launcher
	 * label and ".apk", and opened later by StartServer.
	 */
	private String objFilePath;
	
	private Thread fileCopyThread;
	private MyHttpServer httpServer;
	private APKShareObserver observer;
	/**
	 * First entry of the server's address list, stored once the port is bound.
	 */
	private String preferredServerUrl;

	/**
	 * Binds the activity used for package lookups, permission requests and the hotspot helper; the
	 * status reset already notifies any observer set before this call.
	 */
	public void Init(Activity activity) {
		bindedActivity = activity;
		
		WifiAPHelper.GetInstance().Init(bindedActivity);
		
		this.resetStatus();
		
		if(autoCheckPermissions == true) {
			checkPermissions();
		}
		
		checkStatus = false;
	
	}
	
	/**
	 * Finds this app among the launcher activities to get its installed package file and label,
	 * then copies the file on a background thread; the result arrives later as STATUS_PREPARE_SUCC
	 * or STATUS_PREPARE_FAILED_IO, not from this method.
	 */
	public void PrepareAPK() {
		if(checkStatus) {
			if(status!=SHARE_STATUS.STATUS_PERMISSION_READY) {
				Log("STATUS MUST BE STATUS_PERMISSION_READY TO prepare APK");
				return ;
			}
		}
		// 1. 找到本应用的APK包并且复制为一个新的文件
		String packageName = bindedActivity.getApplicationContext().getPackageName();
    	PackageManager pm = bindedActivity.getPackageManager();
        Log("packagename="+packageName);
        changeStatus(SHARE_STATUS.STATUS_PREPARE_START);
        Intent i_main = new Intent(Intent.ACTION_MAIN, null);
		i_main.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> launchables = pm.queryIntentActivities(i_main, 0);
		 
		 // Loop through all Activities
		String destDirPath = Environment.getExternalStorageDirectory().toString()+"/MobileLengends/";
		for (ResolveInfo ri : launchables) {
			String activityPackageName = ri.activityInfo.packageName;
		
			// Only the first matching launcher activity is used; if the app has no launcher
			// activity, nothing matches and status becomes STATUS_PREPARE_NO_SUCH_PACKAGE.
			if ( activityPackageName.equals(packageName) ) {
				String sourceFilePath = ri.activityInfo.applicationInfo.publicSourceDir;
				Log(sourceFilePath);
			
				// The user-visible label becomes the file name of the copy.
				String file_name = ri.loadLabel(pm).toString() ;
				objFilePath = destDirPath + file_name +".apk" ;
				Log("file_name--"+file_name);

				startFileCopy(destDirPath, sourceFilePath, file_name);
				
				return;
			}
			
		}

		changeStatus(SHARE_STATUS.STATUS_PREPARE_NO_SUCH_PACKAGE);
		
	}
	
	private void startFileCopy(final String destDirPath, final String sourceFilePath, final String file_name) {
		
		// Any earlier copy is interrupted and waited for first, so only one copy thread runs at a
		// time.
		stopFileCopyIfNeed();
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(APKShareUtil.copyFile(sourceFilePath, destDirPath, file_name))  {
					changeStatus(SHARE_STATUS.STATUS_PREPARE_SUCC);
			        
			    } else if(!Thread.currentThread().isInterrupted()) {
			    	changeStatus(SHARE_STATUS.STATUS_PREPARE_FAILED_IO);
			        
			    }
			}
		};
		fileCopyThread = new Thread(runnable);
		fileCopyThread.start();
		
		
	}
	
	/**
	 * Blocks the caller until the running copy thread ends; errors such as the caller being
	 * interrupted during join are logged only in debug mode.
	 */
	public void stopFileCopyIfNeed() {
		try {
			if(fileCopyThread != null && fileCopyThread.isAlive()) {
				fileCopyThread.interrupt();
				fileCopyThread.join();
			}
			fileCopyThread = null;
		} catch (Exception e) {
			if(IsDebug) {
				Log("fileCopyStop Error:"+e.getLocalizedMessage());
			}
		}
	}
	
	public void SetupWifiAP() {
		if(checkStatus) {
			if(this.status != SHARE_STATUS.STATUS_PREPARE_SUCC) {
				Log("STATUS MUST BE STATUS_PREPARE_SUCC");
				return;
			}
		}
		this.changeStatus(SHARE_STATUS.STATUS_SETWIFIAP_START);
		
		WifiAPHelper.OpenWifiApCallback callback = new WifiAPHelper.OpenWifiApCallback() {
			@Override
			public void OnWifiApEnabled(String ssid, String password) {
				Log("OnWifiApEnabled="+ssid);
				WIFI_AP_SSID = ssid;
				WIFI_AP_PASSWORD = password;
				// Success is reported only once status is CONFIGING, which is set after OpenWifiAp
				// returns true; a callback arriving while status is still SETWIFIAP_START stores
				// the credentials but leaves status unchanged.
				if(status == SHARE_STATUS.STATUS_SETWIFIAP_CONFIGING) {
					changeStatus(SHARE_STATUS.STATUS_SETWIFIAP_SUCC);
				}
				
			}
			@Override
			public void OnWifiApOpenFailed() {
				changeStatus(SHARE_STATUS.STATUS_SETWIFIAP_ERR);
			}
			
		};
		
		// A false return means the hotspot could not be started at all, so the error is reported
		// at once instead of through the callback.
		if(WifiAPHelper.GetInstance().OpenWifiAp(callback) == false) {
			this.changeStatus(SHARE_STATUS.STATUS_SETWIFIAP_ERR);
		} else {
			this.changeStatus(SHARE_STATUS.STATUS_SETWIFIAP_CONFIGING);
		}
		
	}
	
	private void stopWifiAP() {
		try {
			if(WifiAPHelper.GetInstance().isWifiApEnabled(bindedActivity)) {
				WifiAPHelper.GetInstance().CloseWifiAp();
			}
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		} finally {
			// Runs in finally so the receiver is unregistered even when the reflective check or
			// close throws.
			WifiAPHelper.GetInstance().unregisterReceiverIfNeed();
		}
	}
	
	public void StartServer() {
		if(checkStatus) {
			if(this.status != SHARE_STATUS.STATUS_SETWIFIAP_SUCC) {
				Log("STATUS MUST BE STATUS_SETWIFIAP_SUCC");
				return;
			}
		}
		changeStatus(SHARE_STATUS.STATUS_START_SERVER_START);
		
		try {
			stopServerIfNeed();
			
			// nextInt(999) returns 0 to 998, so the port falls in 8999..9997; for example 500
			// gives 9000 + 499 = 9499.
			int port = (9000+(new Random().nextInt(999)-1));
		
			httpServer = new MyHttpServer(port);
			// Server events arrive through this callback; start and finish payloads are split on
			// ';', with field 0 the client and field 1 the file path, plus field 2 the speed in
			// MB/s on finish.
			httpServer.observer = new MyHttpServer.ServerObserver() {
				
				@Override
				public void onServerEvent(ServerEvent sE, String s) {
					if(sE.equals(ServerEvent.CLIENT_FIRST_CONNECTED)) {
						APKShareUtil.Log("HTTP服务器", "客户端"+s+"开始连接");
						if(observer != null) {
							observer.OnEventNotify(APKSHARE_EVENT.NEW_HTTP_CLIENT_CONNECTED, s);
						}
					} else if(sE.equals(ServerEvent.CLIENT_START_TRANSFER)) {
						String[] arr = s.split(";");
						APKShareUtil.Log("HTTP服务器", "客户端"+arr[0]+"开始传输 文件地址"+arr[1]);
						if(observer != null) {
							observer.OnEventNotify(APKSHARE_EVENT.HTTP_CLIENT_START_TRANSFER, s);
						}
					} else if(sE.equals(ServerEvent.CLIENT_FINISH_TRANSFER)) {
						String[] arr = s.split(";");
						try {
							// The client field is cut at its first '/' to get the IP for the ARP
							// lookup; on any failure s is sent without the MAC.
							String ipAddress = arr[0].split("/")[0];
							String macAddr = APKShareUtil.getMacFromArpCache(ipAddress);
							s = s.concat(";").concat(macAddr);
						} catch (Exception e) {
						}
						
						APKShareUtil.Log("HTTP服务器", "客户端"+arr[0]+"传输结束 文件地址"+arr[1] + " 速度="+arr[2]+"MB/s");
						if(observer != null) {
							observer.OnEventNotify(APKSHARE_EVENT.HTTP_CLIENT_FINISH_TRANSFER, s);
						}
					} else if(sE.equals(ServerEvent.PORT_BIND_RESULT)) {
						boolean result = Boolean.valueOf(s);
						// Success needs both the parsed payload and the server's portBinded flag;
						// a true payload with portBinded false changes nothing.
						if(httpServer.portBinded == true && result == true) {
							CharSequence[] arr = httpServer.listOfIpAddresses();
							preferredServerUrl = arr[0].toString();
							changeStatus(SHARE_STATUS.STATUS_START_SERVER_SUCC);
						} else if(result == false) {
							changeStatus(SHARE_STATUS.STATUS_START_SERVER_OTHER_ERR);
						}
					}
				}
			};
			// The activity and the file list are set through static methods of MyHttpServer, after
			// the server object has already been created.
			MyHttpServer.setBaseActivity(bindedActivity);
			
			// If PrepareAPK never set objFilePath, the File constructor throws
			// NullPointerException, which the generic handler reports as
			// STATUS_START_SERVER_OTHER_ERR.
			File objFile = new File(objFilePath);
			if(!objFile.exists()) {
				throw new FileNotFoundException();
			}

			Uri fileUri = Uri.fromFile(objFile);
			UriInterpretation file = new UriInterpretation(fileUri, bindedActivity.getContentResolver());
			ArrayList<UriInterpretation> fileList = new ArrayList<UriInterpretation>();
			fileList.add(file);
			// The server is given exactly one file, the APK copy.
			MyHttpServer.setFiles(fileList);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing copy stops the server that was just created before
			// STATUS_START_SERVER_FILE_ERR is reported.
			stopServerIfNeed();
			changeStatus(SHARE_STATUS.STATUS_START_SERVER_FILE_ERR);
		} catch (Exception e) {
			// Other Exceptions
			e.printStackTrace();
			stopServerIfNeed();
			changeStatus(SHARE_STATUS.STATUS_START_SERVER_OTHER_ERR);
		}
		
		return ;
		
	}
	
	private void stopServerIfNeed() {
		// Stops only a server that is still in its loop; the httpServer reference itself is kept.
		if (httpServer != null && httpServer.isServerLoop()) {
			httpServer.stopServer();
		}
	}
	
	public void ShareQRCode() {
		if(checkStatus) {
			if(this.status != SHARE_STATUS.STATUS_START_SERVER_SUCC) {
				Log("STATUS MUST BE STATUS_START_SERVER_SUCC");
				return;
			}
		}
		
		return;
		
	}
	
	/**
	 * Waits for the copy thread, stops the HTTP server and closes the hotspot before reporting
	 * STATUS_DEFAULT.
	 */
	public void CleanUp() {
		stopFileCopyIfNeed();
		stopServerIfNeed();
		stopWifiAP();
		
		this.changeStatus(SHARE_STATUS.STATUS_DEFAULT);
		
	}
	
	private void resetStatus() {
		this.changeStatus(SHARE_STATUS.STATUS_DEFAULT);
	}
	
	/**
	 * The observer is called synchronously on whichever thread changes the status: the caller, the
	 * copy thread, or the server and hotspot callbacks.
	 */
	private void changeStatus(SHARE_STATUS newStatus) {
		this.status = newStatus;
		Log("status="+status.toString());
		if(getObserver() != null) {
			getObserver().OnStatusChanged(newStatus);
		}
	}
	
	private void Log(String content) {
		APKShareUtil.Log(TAG, content);
	}
	
	/**
	 * Null until the PORT_BIND_RESULT success path has run.
	 */
	public String getServerURL() {
		return preferredServerUrl;
	}

	/**
	 * Permission requests are asynchronous; their outcomes must be forwarded through
	 * onRequestPermissionsResult and onActivityResult, which both end in processPermissionResult.
	 */
	public void checkPermissions() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
		    // Android M Permission check 
		    
			List<String> permissionsNeeded = new ArrayList<String>();
			
			// Check #WRITE_EXTERNAL_STORAGE
			this.hasWriteSdcardPermission = (ContextCompat.checkSelfPermission(bindedActivity,
	                 Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED);
			 
		    if (!hasWriteSdcardPermission) {
		    	permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		    
		    // Check #Location Service
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		    	hasLocationPermission = (ContextCompat.checkSelfPermission(bindedActivity,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
			    if (!hasLocationPermission) {
			    	permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
				}
			} else {
				hasLocationPermission = true;
			}
		    
		    
		    String[] permissionsArr = permissionsNeeded.toArray(new String[0]);
		    
		    if (permissionsNeeded.size() > 0) {
		       bindedActivity.requestPermissions(permissionsArr,APK_SHARE_REQUEST_CODE_ASK_PERMISSIONS);
		       
		    } 
		    
		    // Check #WRITE_SETTING
		    
		    hasWriteSettingPermission = Settings.System.canWrite(bindedActivity);
			if(!hasWriteSettingPermission) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + bindedActivity.getPackageName()));
				bindedActivity.startActivityForResult(intent,APK_SHARE_REQUEST_CODE_WRITE_SETTINGS);
			} 
		    
		    // Here READY needs only storage and write-settings; otherwise status stays unchanged
		    // until the result callbacks arrive.
		    if(hasWriteSdcardPermission && hasWriteSettingPermission) {
		    	this.changeStatus(SHARE_STATUS.STATUS_PERMISSION_READY);
		    } 
		    
		} else {
			// Before Android M, permissions are granted at install, so READY is set at once
			// without touching the flags.
			this.changeStatus(SHARE_STATUS.STATUS_PERMISSION_READY);
		}
	}

	public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
		
		// Grants are matched by permission name, so their order in the arrays does not matter;
		// unlisted names are ignored, and flags absent from the arrays keep their values.
		for(int i=0; i<permissions.length; i++) {
			if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				hasWriteSdcardPermission = (grantResults[i]==PackageManager.PERMISSION_GRANTED);
			} else if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
				hasLocationPermission = (grantResults[i]==PackageManager.PERMISSION_GRANTED);
			} else if(permissions[i].equals(Manifest.permission.WRITE_SETTINGS)) {
				hasWriteSettingPermission = (grantResults[i]==PackageManager.PERMISSION_GRANTED);
			}
		}
		
		
		processPermissionResult();
	}

	public void onActivityResult(int requestCode, Intent data) {
		// requestCode and data are ignored; write-settings is checked again directly with the
		// system.
		hasWriteSettingPermission = Settings.System.canWrite(bindedActivity);
		processPermissionResult();
	}
	
	private void processPermissionResult() {
		// All three flags must be true; any false flag gives STATUS_PERMISSION_NOT_ENOUGH.
		if(hasWriteSdcardPermission && hasWriteSettingPermission && hasLocationPermission) {
			this.changeStatus(SHARE_STATUS.STATUS_PERMISSION_READY);
	    } else {
	    	this.changeStatus(SHARE_STATUS.STATUS_PERMISSION_NOT_ENOUGH);
	    }
		
		
	}

	public APKShareObserver getObserver() {
		return observer;
	}

	/**
	 * Only one observer is kept; setting a new one replaces the old one, and null stops
	 * notifications.
	 */
	public void setObserver(APKShareObserver observer) {
		this.observer = observer;
	}
}
