/*
 * Runs a one-shot TCP handshake between two Wi-Fi P2P peers on a background thread, with the first
 * argument choosing the side. The group owner listens on a fixed port, reads a string header and
 * replies with the client's address as it saw it. The client connects to the remote address held
 * in wifiP2P.status, sends the header and reads back its own address. Progress texts are kept in a
 * field so that onPostExecute can report the last error to wifiP2P.onHandShakeFinished. On success
 * the open sockets are handed over in a HandShakeResult; on failure they are closed.
 */
package com.lanrevo.plugin.wifip2p;

import android.os.AsyncTask;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HandShakeTask extends AsyncTask<Boolean, String, HandShakeTask.HandShakeResult> {
	
	private static final int HANDSHAKE_PORT = 17699;
    private static final String HANDSHAKE_HEADER = "P2P_FILE_TRANSFER";
	/**
	 * Milliseconds, applied only to the client's connect; the owner's accept has no timeout.
	 */
	private static final int SOCKET_TIMEOUT=5000;
	private static final String TAG = "HandShakeTask";
	private WifiP2P wifiP2P;
	/**
	 * Last text passed to publishProgress, read by onPostExecute as the failure reason.
	 */
	private String message;
	private boolean isGroupOwner; //Whether local device is group owner
	/**
	 * On the client side ownerServerSocket stays null; on success the receiver of this result
	 * holds the open sockets.
	 */
	public static class HandShakeResult {
		public InetAddress address;
		public boolean ownerHandshake; //Whether local device is group owner
		public ServerSocket ownerServerSocket;
		public Socket workingSocket;
	}
		
	public HandShakeTask(WifiP2P wifiP2P) {
		this.wifiP2P = wifiP2P;
	}

	/**
	 * Checks every class descriptor in the stream by exact name, including field types such as
	 * "[B" inside an InetAddress. For example, a Date arriving here throws InvalidClassException,
	 * which the handshake methods catch as an error.
	 */
	private static ObjectInputStream newHandShakeInputStream(InputStream in, final String... allowed) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!Arrays.asList(allowed).contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "Unexpected handshake class");
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected handshake proxy class");
			}
		};
	}
	
	@Override
	protected HandShakeResult doInBackground(Boolean... params) {
		if(WifiP2P.IsDebug) 
			WifiP2PUtil.Log(TAG, "HandShakeTask:doInBackground:"+params[0]);
		// Unboxing params[0] needs one non-null argument, otherwise the exception escapes
		// doInBackground.
		isGroupOwner = params[0];
		if(isGroupOwner) {
			return DoOwnerHandShake();
		} else {
			return DoClientHandShake(wifiP2P.status.remoteIPAddr);
		}
	}

	private HandShakeResult DoClientHandShake(InetAddress remote_ip) {
		Socket workingSocket = new Socket();
		try {
			workingSocket.setReuseAddress(true);
			workingSocket.connect(new InetSocketAddress(remote_ip, HANDSHAKE_PORT),SOCKET_TIMEOUT);
			// The client writes its stream header and the handshake header before building its
			// input stream, because the owner reads first and writes only afterwards; creating the
			// ObjectInputStream first would block both sides.
			ObjectOutputStream output = new ObjectOutputStream(workingSocket.getOutputStream());
			output.writeObject(HANDSHAKE_HEADER);
			ObjectInputStream input = newHandShakeInputStream(workingSocket.getInputStream(),
					"java.net.InetAddress", "java.net.Inet4Address", "java.net.Inet6Address", "[B", "java.lang.String");
			Object input_read = input.readObject();
            // A String reply passes the class filter but fails here, giving header_mismatch.
            if (input_read instanceof InetAddress) {
                InetAddress my_ip_address = (InetAddress)input_read;
                if(WifiP2P.IsDebug)
                    WifiP2PUtil.Log(TAG, "My IP address: " + my_ip_address);
                publishProgress("OK");
                HandShakeResult handShakeResult = new HandShakeResult();            
                handShakeResult.address = my_ip_address;
                handShakeResult.ownerHandshake = false;
                handShakeResult.ownerServerSocket = null;
                handShakeResult.workingSocket = workingSocket;
                return handShakeResult;
            } else {
                publishProgress("ERROR:header_mismatch");
                close(workingSocket);
                return null;
            }
		} catch (Exception e1) {
			if(WifiP2P.IsDebug) {
				WifiP2PUtil.Log(TAG,
						"DoClientHandShake:DoClientHandShake:ERROR:"+e1.getMessage());
				e1.printStackTrace();
			}
			publishProgress("ERROR:"+e1.getMessage());
			close(workingSocket);
			return null;
		} 
	}

	private HandShakeResult DoOwnerHandShake() {
            ServerSocket ownerServerSocket = null;
            Socket clientSocket = null;
            try {
                ownerServerSocket = new ServerSocket(HANDSHAKE_PORT);
                ownerServerSocket.setReuseAddress(true);
                // Blocks until a client connects; only this first client is served.
                clientSocket = ownerServerSocket.accept();
                ObjectInputStream socketInputStream = newHandShakeInputStream(clientSocket.getInputStream(), "java.lang.String");
                Object input_read = socketInputStream.readObject();
                // A null object makes getClass throw, which ends in the catch block; any string
                // beginning with the header is accepted.
                if((input_read.getClass().equals(String.class)) &&
                        (((String)input_read).startsWith(HANDSHAKE_HEADER))) {
                    // The client's address as seen from the owner's side, both returned locally
                    // and sent back to the client.
                    InetAddress remote_ip = clientSocket.getInetAddress();
                    if(WifiP2P.IsDebug) {
                        WifiP2PUtil.Log(TAG, "DoOwnerHandShake:Remote IP address: " + remote_ip);
                    }
                    // Tell the client its own address as seen by the group owner
                    ObjectOutputStream socketOutputStream = new ObjectOutputStream(clientSocket.getOutputStream());
                    socketOutputStream.writeObject(remote_ip);
                    publishProgress("OK");
                    HandShakeResult handShakeResult = new HandShakeResult();
                    handShakeResult.address = remote_ip;
                    handShakeResult.ownerHandshake = true;
                    handShakeResult.ownerServerSocket = ownerServerSocket;
                    handShakeResult.workingSocket = clientSocket;
                    return handShakeResult;
                }else {
                    publishProgress("ERROR:header_mismatch");
                    close(clientSocket, ownerServerSocket);
                    return null;
                }
            } catch (Exception e) {
                if(WifiP2P.IsDebug) {
                    WifiP2PUtil.Log(TAG,
                            "DoOwnerHandShake:ERROR:"+e.getMessage());
                    e.printStackTrace();
                }
                publishProgress("ERROR:"+e.getMessage());
                close(clientSocket, ownerServerSocket);
                return null;
            }
	}

	/** A failed handshake closes its sockets, so the port is free for the next one. */
	private static void close(Closeable... closeables) {
		// Null entries are skipped and close errors are swallowed, so each remaining item still
		// gets closed.
		for (Closeable closeable : closeables) {
			try {
				if (closeable != null) closeable.close();
			} catch (IOException e) {
				if (WifiP2P.IsDebug) e.printStackTrace();
			}
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Only the latest value is kept; "OK" is overwritten by nothing later and is ignored when
		// a result exists.
		if (values.length > 0) {
			message = values[0];
		}
	}
	@Override
	protected void onPostExecute(HandShakeResult result) {
		// A null result means failure, reported with the last ERROR text published.
		if(result!=null)
			wifiP2P.onHandShakeFinished(true,result,null);
		else
			wifiP2P.onHandShakeFinished(false,null,message);
	}
}
