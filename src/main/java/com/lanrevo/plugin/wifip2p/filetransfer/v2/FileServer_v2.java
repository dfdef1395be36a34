/*
 * Serves files to one peer over a socket set up by an earlier handshake, on its own thread that
 * reads UTF commands in a loop and dispatches each by prefix to a list-upload, file-send, skip or
 * finish handler. The peer first uploads the list of requests, which is stored by path. Later send
 * and skip commands must name a path from that list, and a sent file is streamed from under the
 * root directory after an OK reply and an 8-byte length. Results and lifecycle events go to an
 * optional observer. startServer sets the loop flag before starting the thread, and stopServer
 * clears it; the loop ends after the current command returns, and the run method then closes the
 * streams and sockets.
 */
package com.lanrevo.plugin.wifip2p.filetransfer.v2;

import static com.lanrevo.plugin.wifip2p.WifiP2P.IsDebug;
import static com.lanrevo.plugin.wifip2p.WifiP2PUtil.Log;

import com.lanrevo.plugin.wifip2p.HandShakeTask;
import com.lanrevo.plugin.wifip2p.filetransfer.FTCommon;
import com.lanrevo.plugin.wifip2p.filetransfer.FileTransferRequest;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

public class FileServer_v2 extends Thread{
	
	private String fileRootPath;
	
	/**
	 * Volatile because it is written from the caller's thread (startServer, stopServer) and read
	 * unsynchronized by the server thread's loop.
	 */
	private volatile boolean serverLoop = false;
	
	private HandShakeTask.HandShakeResult handShakeResult;
	
	private DataOutputStream output;
	
	private DataInputStream input;
	
	private static final String TAG="FileServer_v2";
	
	/**
	 * Key is the path string exactly as the peer sent it in the list, and send or skip commands
	 * are looked up by that same raw string.
	 */
	private HashMap<String/*file path*/,FileTransferRequest> reqMap; 
	
	/**
	 * Last request matched by a send or skip command. It is never cleared, so error reports after
	 * a failed lookup can carry an earlier request.
	 */
	private FileTransferRequest currentFileReq;
	
	private FileServerObserver observer;
	
	public static final String PHASE_FILE = "SENDING_FILE";
	
	public static final String PHASE_SESSION_CREATE = "SESSION_CREATE";
	
	public static final String PHASE_PROTOCOL_HANDLING = "PROTOCOL_HANDLING";
	
	public static final String PHASE_SEND_LIST = "SEND_LIST";
	
	/**
	 * Nothing is read or started here; startServer must be called to run the session.
	 */
	public FileServer_v2(HandShakeTask.HandShakeResult handShakeResult,String rootPath,FileServerObserver observer)
	{
		this.handShakeResult = handShakeResult;
		this.reqMap = new HashMap<String,FileTransferRequest>();
		this.fileRootPath = rootPath;
		this.observer = observer;

	}

	/**
	 * This replaces the whole schedule, keyed by path, so a later entry with the same path
	 * replaces an earlier one. Every entry is reset to STATUS_NOT_STARTED.
	 */
	public void setReqList(ArrayList<FileTransferRequest>  reqList)
	{
		// reqMap is always created in the constructor, so the null check never skips the clear.
		if(reqMap != null) reqMap.clear();
		
		for(int i= 0;i < reqList.size();i++)
		{
			FileTransferRequest reqInfo = reqList.get(i);
			reqInfo.setStatus(FileTransferRequest.STATUS_NOT_STARTED);
			reqMap.put(reqInfo.path, reqInfo);
		}
	}
	
	/**
	 * Counts distinct paths, so a list with two entries sharing a path counts as one.
	 */
	public int ReqTotalCount()
	{
		if(reqMap != null) 
			return reqMap.values().size();
		else
			return 0;
	}
	
	public FileTransferRequest getReqInfo(String key)
	{
		if(reqMap.containsKey(key))
			return reqMap.get(key);
		else
			return null;
		
	}
	
	
	public void startServer()
	{
		if(IsDebug) log("Starting " + FTCommon.SERVER_NAME + " server v" + FTCommon.SERVER_VERSION_NAME);
		// Set before start() so the new thread's loop sees true; set afterwards, the thread could
		// find it false and end at once.
		serverLoop = true;
		
		start();
		// Fired from the calling thread after start(), so the server thread may already be
		// handling commands or reporting events when this arrives.
		if(observer != null)
			observer.onServerEvent(ServerEvent.SERVER_STARTED, null);
		
		
	}
	
	public synchronized void stopServer()
	{
		if(IsDebug) log("Closing server...\n\n");
		
		// Only clears the flag: nothing is interrupted or closed, so the thread stays blocked in
		// readUTF until a command arrives or the read fails.
		serverLoop = false;
	}
	
	
	private void log(String msg)
	{
		Log(TAG,msg);
	}
	


	@Override
	public void run() {


		try
		{
			prepareServerComponents();
			
			while(serverLoop)
			{
				
				protocol_handler(input,output);
				
			}
				
		} finally
		{
			try
			{
				if(output != null)
					output.close();
				if(input != null)
					input.close();
				
			} catch(IOException e)
			{
				if(IsDebug)
					e.printStackTrace();
			}finally
			{
					// Nested in a finally so the socket is closed even when closing the streams
					// throws.
					try {
						handShakeResult.workingSocket.close();
						// When the handshake opened its own listening socket, that socket is
						// closed with the session and the field is nulled.
						if(handShakeResult.ownerHandshake){
							handShakeResult.ownerServerSocket.close();
							handShakeResult.ownerServerSocket = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					if(IsDebug)
						log("server FileServer" + hashCode() + " stoped");
					if(observer != null)
						observer.onServerEvent(ServerEvent.SERVER_STOP, null);
			}
		}	
	
}
	
	private void prepareServerComponents()
	{
		Socket workingSocket = handShakeResult.workingSocket;
		
		InputStream inputStream = null;
		try
		{
			inputStream = workingSocket.getInputStream();
			
		}catch(IOException e)
		{
			if(IsDebug) 
			{
				log("Error getting the InputString from connection socket.");
				e.printStackTrace();
			}
			resultError(PHASE_SESSION_CREATE, SessionErrorReason.IO_STREAM_ERROR, null, "Error getting the InputString from connection socket.");
			stopServer();
			return;
		}
		
		OutputStream outputStream = null;
		try
		{
			outputStream = workingSocket.getOutputStream();
		}catch (IOException e)
		{
			if(IsDebug) 
			{
				log("Error getting the OutputStream from connection socket.");
				e.printStackTrace();
			}
			resultError(PHASE_SESSION_CREATE, SessionErrorReason.IO_STREAM_ERROR, null,  "Error getting the OutputStream from connection socket.");
			stopServer();
			return;
		}
		
		// Input is buffered, output is not, so writes go straight to the socket stream; sendFile
		// still flushes at the end.
		input = new DataInputStream(new BufferedInputStream(inputStream));
		output = new DataOutputStream(outputStream);

		
	}
	
	private void protocol_handler(DataInputStream reader,DataOutputStream outputStream)
	{

		String cmdStr = null;
		
		try
		{
			// Blocks for a length-prefixed modified UTF-8 string. At end of stream this throws
			// EOFException, which checkCriticalError treats as fatal. The first prefix that
			// matches, in the order below, wins, and a command matching none is ignored with no
			// reply.
			cmdStr = reader.readUTF();
			
			//command for receive file list request
			if(cmdStr.startsWith(FTCommon.COMMAND_REQUEST_LIST))
			{
				this.doCommandList(cmdStr, reader, outputStream);
			}
			else if(cmdStr.startsWith(FTCommon.COMMAND_REQUEST_FILE))
			{
				this.doCommandFileSend(cmdStr, reader, outputStream);
			}
			else if(cmdStr.startsWith(FTCommon.COMMAND_SKIP_FILE))
			{
				this.doCommandSkipSend(cmdStr, reader, outputStream);
			}
			else if(cmdStr.startsWith(FTCommon.COMMAND_REQUEST_FINISH_TRANSPORT))
			{
				this.stopServer();
				if(observer != null)
					observer.onServerEvent(ServerEvent.TRANFER_FINISH, null);
			}
		}
		catch(Exception e)
		{
			if(IsDebug) 
			{
				log("Error handling command:"+cmdStr +","+e.getMessage());
				e.printStackTrace();
			}
			
			
			// Catches runtime exceptions too, such as a bad substring on a too-short command;
			// those are reported but never stop the server.
			resultError(PHASE_PROTOCOL_HANDLING, SessionErrorReason.PROTOCOL_GENERAL_ERROR, currentFileReq, "Error handling command:"+cmdStr +","+e.getMessage());
			checkCriticalError(e);
			return;
		}
	}
	
	private void doCommandSkipSend(String ctlStr,DataInputStream reader,DataOutputStream responseWriter) throws IOException
	{
		int ptlen = FTCommon.COMMAND_SKIP_FILE.length();

		// The path starts one character after the prefix. With a 4-character prefix "SKIP", "SKIP
		// /a.txt" yields "/a.txt". A command equal to the bare prefix throws
		// StringIndexOutOfBoundsException, which is caught in protocol_handler.
		String path = ctlStr.substring(ptlen + 1);
	
		FileTransferRequest transferFile = getReqInfo(path);
		
		if(transferFile != null)
		{
			currentFileReq = transferFile;
			
			if(IsDebug) log(" got the file tranfer info" + currentFileReq.toString());
			
			currentFileReq.setStatus(FileTransferRequest.STATUS_FINISHED);

			// Skipped files get STATUS_FINISHED, the same as a completed send. For an unscheduled
			// path no reply is written at all.
			responseWriter.writeUTF(FTCommon.COMMAND_RESPONSE_SKIPED);
			
		}else {
			
			if(IsDebug) log("warning: the file" + path + " not scheduled in the reqList");
			resultError(PHASE_FILE, SessionErrorReason.PROTOCOL_GENERAL_ERROR, currentFileReq, "error:the file " + path + " can not be found in the reqlist!");
		}
	}
	
	private void doCommandFileSend(String ctlStr,DataInputStream reader,DataOutputStream responseWriter)
	{
		try
		{
			int ptlen = FTCommon.COMMAND_REQUEST_FILE.length();
			// substring never returns null, so the empty check matters only when the command is
			// the prefix plus exactly one character.
			String tmp = ctlStr.substring(ptlen + 1);
			String path = null;
			if(tmp != null && !"".equals(tmp))
			{
				path = tmp;
	
			}else{
				if(IsDebug) log("path is empty or null");
				resultError(PHASE_FILE, SessionErrorReason.PROTOCOL_PARAM_MISMATCH, currentFileReq, "path is empty or null");
				return;
			}

			FileTransferRequest transferFile = getReqInfo(path);
			
			if(transferFile != null)
			{
				currentFileReq = transferFile;
				
				if(IsDebug) log(" got the file tranfer info" + currentFileReq.toString());
				
				// The lookup key is the path, so this differs only if the request's path field was
				// changed after setReqList stored it.
				if(!path.equals(currentFileReq.path) && IsDebug)
					log("warning:the local file path " + currentFileReq.path + " doesn't match " + path + " this maybe right transfer will continue");
			}else {
				
				if(IsDebug) log("warning: the file" + path + " not scheduled in the reqList");
				resultError(PHASE_FILE, SessionErrorReason.PROTOCOL_PARAM_MISMATCH, currentFileReq, "error:the file " + path + " can not be found in the reqlist!");
				return;
			}

			// Plain concatenation, so a separator must come from the root or the path: root
			// "/sdcard/share" plus "/a.txt" gives "/sdcard/share/a.txt".
			String fullPath = fileRootPath + currentFileReq.path;
			final File file = new File(fullPath);
			// isInsideRoot compares canonical paths, so a path that climbs out with "../" is
			// answered exactly like a missing file.
			if(!file.exists() || !isInsideRoot(file))
			{
				if(IsDebug) 
					log("the file is not exist " + fullPath);
				// Only this reply is written, with no length, so the peer must check the reply
				// before reading a size. The request's status is left unchanged.
				responseWriter.writeUTF(FTCommon.COMMAND_RESPONSE_ERROR_NOT_FOUND);
				resultError(PHASE_FILE, SessionErrorReason.IO_FILE_NOT_FOUND_ERROR, currentFileReq, "the file is not exist " + fullPath);
				return;
			}else
				sendFile(file,responseWriter);
			
			resultOK(currentFileReq);
		
		} catch(Exception e)
		{
			// STATUS_ERROR is set only when a request was matched. currentFileReq may still be the
			// one from an earlier command.
			if(currentFileReq != null)
			{
				currentFileReq.setStatus(FileTransferRequest.STATUS_ERROR);
			   if(IsDebug) 
				   log("Error sending file."+currentFileReq.name +" msg="+e.getMessage());
			   e.printStackTrace();
			} else{
				if(IsDebug) log("Error sending file. msg="+e.getMessage());
			}
			
			// Runs before resultError, so on a fatal I/O error the observer gets SERVER_ERROR
			// before the failed progress report, which carries a null request.
			checkCriticalError(e);
			resultError(PHASE_FILE, SessionErrorReason.PROTOCOL_GENERAL_ERROR, null, "error sending file,error:" + e.getMessage());
			return;
		}
	}
	
	private boolean isInsideRoot(File file) throws IOException
	{
		// A null root becomes "", which canonicalizes to the process's working directory.
		String base = new File(fileRootPath == null ? "" : fileRootPath).getCanonicalPath();
		String target = file.getCanonicalPath();
		// The separator keeps sibling names out: with base "/data/root", "/data/rootx/f" fails the
		// prefix test while "/data/root/f" passes.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	private void sendFile(File file,DataOutputStream writer) throws IOException
	{
		// Opened before any reply, so a file that exists but cannot be opened throws here with
		// nothing written to the peer.
		BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
		try {

			writer.writeUTF(FTCommon.COMMAND_RESPONSE_OK);

			currentFileReq.transferStartTime = System.currentTimeMillis();
			currentFileReq.setStatus(FileTransferRequest.STATUS_TRANSFERING);
		
			currentFileReq.fileSize = file.length();
			// Wire format after the OK reply: an 8-byte big-endian length, then the raw bytes
			// copied in 4096-byte chunks until end of file.
			writer.writeLong(currentFileReq.fileSize);
		
			byte[] buffer = new byte[4096];
			int read = 0;
			while ((read = is.read(buffer)) != -1) 
			{
				writer.write(buffer, 0, read);
			}
		
			writer.flush();
		} finally {
			is.close();
		}
		
		currentFileReq.transferFinishTime = System.currentTimeMillis();
		// Kilobytes per second: 2,048,000 bytes in 1000 ms gives 2000 / 1 = 2000. Float division
		// means 0 ms elapsed gives Infinity, or NaN for an empty file, rather than an exception.
		currentFileReq.transferSpeed = ((currentFileReq.fileSize/1024.0f) / ((currentFileReq.transferFinishTime - currentFileReq.transferStartTime)/1000.0f));
		currentFileReq.setStatus(FileTransferRequest.STATUS_FINISHED);
		
		if(IsDebug) log("file " + file.getName() + " finished tranfering at " + currentFileReq.transferSpeed + " kb/s");
	}
	
	private void doCommandList(String ctlStr,DataInputStream reader,DataOutputStream responseWriter)
	{
		try 
		{
			// The list payload follows as its own UTF marker, then an int count, then name, path
			// and md5 strings per entry; the command string itself is not parsed further.
			String cmd = reader.readUTF();
			if(cmd.equals(FTCommon.COMMAND_UPLOAD_REQLIST))
			{
				int fileNum = reader.readInt();
				
				ArrayList<FileTransferRequest> reqList = new ArrayList<FileTransferRequest>();
				
				// A zero or negative count leaves the list empty, and setReqList then clears every
				// earlier request.
				for(int i= 0;i < fileNum;i++)
				{
					FileTransferRequest req = new FileTransferRequest();
					
					req.name = reader.readUTF();
					req.path = reader.readUTF();
					req.md5 = reader.readUTF();
					reqList.add(req);
				}
				
				// get the file list ready send them one by one;
				this.setReqList(reqList);
				if(IsDebug) log("Recieving required file list finished,"+fileNum+" records.");
				
				
				// The name "_FILE_LIST_" is how resultOK tells a list upload from a file; a real
				// request with that name would be reported as a list too.
				FileTransferRequest dummy = new FileTransferRequest();
				dummy.name = "_FILE_LIST_";
				resultOK(dummy);
			}else
			{
				// The peer gets no reply here, and the received marker string is passed as the
				// error message.
				resultError(PHASE_SEND_LIST, SessionErrorReason.PROTOCOL_PARAM_MISMATCH, null, cmd);
			}
			

		}catch(IOException e)
		{
			if(IsDebug) 
			{
				log("Error sending file list."+e.getMessage());
				e.printStackTrace();
			}
			
			// Not passed to checkCriticalError, so an EOF while reading the list does not stop the
			// server; the next readUTF in protocol_handler hits the closed stream and stops it
			// then.
			resultError(PHASE_SEND_LIST, SessionErrorReason.PROTOCOL_GENERAL_ERROR, null,  "error sending file list,error:" + e.getMessage());
			return;
		}
	}
	
	private void resultOK(FileTransferRequest req)
	{
		if(req!=null && req.name.equals("_FILE_LIST_")){
			if(observer != null)
				observer.onServerTransferProgress(true, true, req,null,null,null);
			if(IsDebug) log("setResultOK:"+req.name);			
		}
		else{
			if(observer != null)
				observer.onServerTransferProgress(true, false, req,null,null,null);
			if (IsDebug) log("setResultOK:"+req.name+" speed:"+req.transferSpeed);
		}
	}
	
	private void resultError(String phase, SessionErrorReason errReason,FileTransferRequest req,String errMsg)
	{
		// listTransfer is true only for errors in the list-upload phase.
		if(observer != null)
			observer.onServerTransferProgress(false, PHASE_SEND_LIST.equals(phase), req, phase, errReason, errMsg);
		
	}
	
	
	private void checkCriticalError(Exception e)
	{
		// Only IOException subtypes are checked; any other exception is reported by the caller and
		// the loop goes on.
		if(e instanceof IOException)
		{
			String errormsg = e.getMessage();
			
			// A closed, reset, broken or timed-out connection ends the session. Other I/O errors are
			// reported and the loop reads the next command.
			if(e instanceof EOFException || e instanceof SocketException || e instanceof SocketTimeoutException)
			{
				this.stopServer();
				if(IsDebug)
				{
					log("critical error stop Sever :"+e.getMessage());
					e.printStackTrace();
				}
				if(observer != null)
					observer.onServerEvent(ServerEvent.SERVER_ERROR, "tranfer_io_error:"+errormsg);
			}
			
		}
	}
	
	public static enum SessionErrorReason
	{
		IO_STREAM_ERROR,
		PROTOCOL_GENERAL_ERROR,
		PROTOCOL_PARAM_MISMATCH,
		IO_FILE_NOT_FOUND_ERROR
		
	};
	
	public static enum ServerEvent
	{
		SERVER_STARTED,
		SERVER_STOP,
		SERVER_ERROR,
		TRANFER_FINISH
	};
	
	/**
	 * Callbacks run on the server thread, except SERVER_STARTED, which startServer fires on the
	 * caller's thread.
	 */
	public static interface FileServerObserver
	{
		public void onServerTransferProgress(boolean opResult,boolean listTransfer,FileTransferRequest req,String phase,SessionErrorReason errReason,String errMsg);
		
		public void onServerEvent(ServerEvent event,Object arg);
		
	}

}
