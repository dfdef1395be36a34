/*
 * Runs the receiving side of a file transfer on its own thread, over a socket left open by a
 * handshake. run wraps the socket in data streams and uploads the request list. For each request
 * it then either asks the server to skip a file whose local copy already matches, or receives the
 * file into a ".temp" file, verifies it and renames it into place. Outcomes reach an optional
 * observer as events and per-file progress. clientLoop lets stopClient halt between files, and
 * finalizeClient closes streams and sockets once the upload stage is reached.
 */
package com.lanrevo.plugin.wifip2p.filetransfer.v2;

import com.lanrevo.plugin.wifip2p.HandShakeTask;
import com.lanrevo.plugin.wifip2p.WifiP2P;
import com.lanrevo.plugin.wifip2p.WifiP2PUtil;
import com.lanrevo.plugin.wifip2p.filetransfer.FTCommon;
import com.lanrevo.plugin.wifip2p.filetransfer.FileTransferRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class FileClient_v2 extends Thread {

	private final static String TAG = "FileClient_v2";

	// Observer to send progress to UI and handle events
	public interface FileClientObserver {
		public void onClientEvent(ClientEvent event, Object param);

		/**
		 * isRunningTask is true for the list upload, a finished transfer and a skipped file;
		 * reqListComplete is true only after the list upload, where request is null. result and
		 * detail come from splitting the RESULT_ text on colons.
		 */
		public void onClientTransferProgress(boolean isRunningTask,
				boolean reqListComplete, FileTransferRequest request,
				int phase, String result, String errorDetail);
	}

	public enum ClientEvent {
		CLIENT_STARTED, CLIENT_STOP, CLIENT_ERROR, TRANFER_FINISH
	}

	protected FileClientObserver observer;

	public static final String RESULT_NO_NEED = "same_file_exits";
	public static final String RESULT_SERVER_FILE_NOT_FOUND = "file_not_found";
	public static final String RESULT_PROTOCOL_MISMATCH = "protocol_mismatch";
	public static final String RESULT_TRANSFER_OK = "transfer_finish";
	public static final String RESULT_ERROR_IO = "io_error";
	public static final String RESULT_ERROR_FILE_MD5 = "md5_mismatch";

	public static final int PHASE_DEFAULT = 0;
	public static final int PHASE_TASK_START = 1;
	public static final int PHASE_SERVER_PROTOCOL = 2;
	public static final int PHASE_TRANSFERING = 3;
	public static final int PHASE_MD5_CHECKING = 4;
	public static final int PHASE_COMPLETE = 5;

	/**
	 * If the streams cannot be opened, the method returns before the try, so finalizeClient and
	 * its CLIENT_STOP event do not run.
	 */
	@Override
	public void run() {

		if (!prepareClientComponents()) {
			return;
		}

		try {
			uploadFileReqList(input, output);

			int size = reqList.size();

			// clientLoop is re-read before every file, so stopClient or a critical error ends the
			// loop after the current file.
			for (int i = 0; i < size && clientLoop; ++i) {
				request = reqList.get(i);

				String f = processFileReceiving(input, output);
				processFileReceivingResult(f);
			}

			try {

				// Sent even when the loop was cut short; it is flushed when finalizeClient closes
				// the output stream.
				output.writeUTF(FTCommon.COMMAND_REQUEST_FINISH_TRANSPORT);

				if (observer != null) {
					observer.onClientEvent(ClientEvent.TRANFER_FINISH, null);
				}

			} catch (IOException e) {
				checkCriticalError(e);
			}
		} finally {
			finalizeClient();
		}
	}

	/**
	 * Wire order: the list command, the upload command, the count as an int, then name, path and
	 * md5 per request as UTF strings. Any failure reports req_list_error and stops the client, so
	 * run receives no files.
	 */
	private void uploadFileReqList(DataInputStream input,
			DataOutputStream output) {

		try {
			if (WifiP2P.IsDebug) {
				log("requesting file list");
			}
			output.writeUTF(FTCommon.COMMAND_REQUEST_LIST);
			output.flush();

			if (WifiP2P.IsDebug) {
				log("upload req list");
			}
			output.writeUTF(FTCommon.COMMAND_UPLOAD_REQLIST);
			int s = getReqList().size();

			output.writeInt(s);

			for (int i = 0; i < s; ++i) {
				FileTransferRequest req = getReqList().get(i);

				output.writeUTF(req.name);
				output.writeUTF(req.path);
				output.writeUTF(req.md5);
			}

			output.flush();

			if (observer != null) {
				observer.onClientTransferProgress(true, true, null, task_phase,
						null, null);
			}

			if (WifiP2P.IsDebug) {
				log("req list uploaded successfully," + s + " records");
			}
		} catch (Exception e) {
			if (WifiP2P.IsDebug) {
				log("error on processFileReqList:" + e.getMessage());
				e.printStackTrace();
			}
			if (observer != null) {
				observer.onClientEvent(ClientEvent.CLIENT_ERROR,
						"req_list_error:" + e.getMessage());
			}
			stopClient();
		}
	}

	/**
	 * Both streams are buffered, so each command must be flushed before a reply is awaited.
	 */
	private boolean prepareClientComponents() {
		Socket socket = handShakeResult.workingSocket;

		input = null;
		output = null;

		try {
			input = new DataInputStream(new BufferedInputStream(
					socket.getInputStream()));
			output = new DataOutputStream(new BufferedOutputStream(
					socket.getOutputStream()));
			return true;
		} catch (IOException e) {
			if (WifiP2P.IsDebug) {
				log("error on prepareClientComponents:" + e.getMessage());
				e.printStackTrace();
			}
			if (observer != null) {
				observer.onClientEvent(ClientEvent.CLIENT_ERROR,
						"prepare_error:" + e.getMessage());
			}
			return false;
		}
	}

	private String processFileReceiving(DataInputStream input,
			DataOutputStream output) {

		File newFile;
		try {

			request.setStatus(FileTransferRequest.STATUS_START);

			setPhase(PHASE_TASK_START);

			if (WifiP2P.IsDebug) {
				log("File receiving task start:" + request);
			}

			// No separator is inserted, so fileRootPath must end with one unless request.path
			// starts with one; e.g. "/data/in/" plus "a/b.png" gives "/data/in/a/b.png.temp".
			String new_file_path = fileRootPath + request.path + ".temp";
			newFile = new File(new_file_path);

			// check file exits
			if (checkFileExits(new File(fileRootPath + request.path), request.md5)) {
				setPhase(PHASE_COMPLETE);

				output.writeUTF(FTCommon.COMMAND_SKIP_FILE + ":" + request.path);
				output.flush();

			} else {
				output.writeUTF(FTCommon.COMMAND_REQUEST_FILE + ":"
						+ request.path);
				output.flush();
			}

			// Any non-empty reply that contains neither the skipped nor the not-found text is
			// taken as the start of a file body.
			String response = input.readUTF();

			if (response != null && !response.isEmpty()) {
				if (response.contains(FTCommon.COMMAND_RESPONSE_SKIPED)) {
					return RESULT_NO_NEED;
				}

				if (response.contains(FTCommon.COMMAND_RESPONSE_ERROR_NOT_FOUND)) {
					// file not found in server, error
					setPhase(PHASE_SERVER_PROTOCOL);
					return RESULT_SERVER_FILE_NOT_FOUND;
				}

				if (WifiP2P.IsDebug) {
					WifiP2PUtil.Log(TAG, "doTask:new filename=" + request.path
							+ ".temp");
				}

				// A leftover temp file is deleted but not recreated here; receiveFile's
				// FileOutputStream creates it again, so this only discards old contents.
				if (newFile.exists()) { // delete temp file if exits
					newFile.delete();
					if (WifiP2P.IsDebug) {
						log("temp file exites" + newFile.getAbsolutePath()
								+ "  last tranfer maybe corrupted.");
					}
				} else { // create folder if necessary and tempfile
					if (!newFile.getParentFile().exists()) {
						newFile.getParentFile().mkdirs();
					}
					newFile.createNewFile();
				}

				receiveFile(request, newFile, input);

				// On a mismatch the temp file stays on disk until the next attempt at the same
				// path deletes it.
				if (checkFileMD5(newFile, request)) {
					setPhase(PHASE_COMPLETE);
					return RESULT_TRANSFER_OK;// successs
				} else {
					setPhase(PHASE_MD5_CHECKING);
					return RESULT_ERROR_FILE_MD5;
				}
			} else {
				setPhase(PHASE_SERVER_PROTOCOL);
				return RESULT_PROTOCOL_MISMATCH;
			}

		} catch (Exception e) {
			if (WifiP2P.IsDebug) {
				e.printStackTrace();
			}

			// Any exception, local file errors included, fails only this file; checkCriticalError
			// decides whether the whole client stops.
			request.setStatus(FileTransferRequest.STATUS_ERROR);
			checkCriticalError(e);
			return RESULT_ERROR_IO + ":" + e.getMessage();

		}
	}

	/**
	 * On success the request is reported with isRunningTask true. Otherwise a text such as
	 * "io_error:Broken pipe" becomes result "io_error" and detail "Broken pipe", and isRunningTask
	 * is true only for RESULT_NO_NEED.
	 */
	protected void processFileReceivingResult(String s) {
		if (WifiP2P.IsDebug) {
			log("onPostExecute:" + s);
		}
		if (observer != null) {
			if (RESULT_TRANSFER_OK.equals(s)) {// success
				observer.onClientTransferProgress(true, false, request,
						task_phase, null, null);
			} else {
				String[] ret = null;
				String result = s;
				String detail = null;
				if (result.contains(":")) {
					ret = result.split(":");
					result = ret[0];
					detail = ret[1];
				}

				observer.onClientTransferProgress(RESULT_NO_NEED.equals(s), false, request,
						task_phase, result, detail);
			}
		}
	}

	/**
	 * Closing output first flushes the pending finish command. The socket close sits in finally so
	 * it still runs if a stream close throws; a handshake owned by this side also closes and
	 * clears its server socket.
	 */
	private void finalizeClient() {

		try {

			if (output != null) {
				output.close();
			}

			if (input != null) {
				input.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			try {
				handShakeResult.workingSocket.close();
				if (handShakeResult.ownerHandshake) {
					handShakeResult.ownerServerSocket.close();
					handShakeResult.ownerServerSocket = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (WifiP2P.IsDebug) {
				log("client closed");
			}
			if (observer != null) {
				observer.onClientEvent(ClientEvent.CLIENT_STOP, null);
			}
		}
	}

	private HandShakeTask.HandShakeResult handShakeResult;

	private ArrayList<FileTransferRequest> reqList;

	public ArrayList<FileTransferRequest> getReqList() {
		return reqList;
	}

	/**
	 * Volatile so a stopClient call from another thread is seen by the loop in run.
	 */
	private volatile boolean clientLoop;

	private DataInputStream input;
	private DataOutputStream output;
	private FileTransferRequest request;

	protected String fileRootPath;

	// PHASE RECORD
	private int task_phase;

	public int ReqTotalCount() {
		return getReqList().size();
	}

	public void setPhase(int phase) {
		task_phase = phase;
	}

	public FileClient_v2(HandShakeTask.HandShakeResult hsResult,
			String fileRootPath, FileClientObserver observer,
			ArrayList<FileTransferRequest> reqList) {
		super();
		handShakeResult = hsResult;
		this.fileRootPath = fileRootPath;
		this.reqList = reqList;
		this.observer = observer;
	}

	/**
	 * clientLoop must be set before start(), since a false flag makes run skip every file.
	 * CLIENT_STARTED is sent on the caller's thread after start(), so the worker may already have
	 * reported events.
	 */
	public void startClient() {
		clientLoop = true;
		start();
		if (observer != null) {
			observer.onClientEvent(ClientEvent.CLIENT_STARTED, null);
		}
	}

	/**
	 * Only clears the flag; a file already being received finishes, then run sends the finish
	 * command and closes.
	 */
	public void stopClient() {
		clientLoop = false;
		if (WifiP2P.IsDebug) {
			log("client closing...");
		}
	}

	/**
	 * Reads an 8-byte size, then exactly that many bytes in reads of at most 4096, capping the
	 * last so bytes after the file stay in the stream; e.g. 10000 bytes takes 4096, 4096 and 1808
	 * when each read fills. Short reads just loop; an early end of stream throws EOFException.
	 */
	private void receiveFile(FileTransferRequest req, File file,
			DataInputStream input) throws IOException {

		BufferedOutputStream fileOut = new BufferedOutputStream(
				new FileOutputStream(file));

		try {
			req.setStatus(FileTransferRequest.STATUS_TRANSFERING);

			req.fileSize = input.readLong();// size

			log("FileSize=" + String.valueOf(req.fileSize));

			if (req.fileSize < 0) {
				throw new IOException("invalid file size:" + req.fileSize);
			}

			int tempSize = 4096;
			byte[] bytes = new byte[tempSize];

			long fileSize = req.fileSize, sizeRec = 0;

			while (sizeRec < fileSize) {
				if (fileSize - sizeRec > tempSize) {
					tempSize = 4096;
				} else {
					tempSize = (int) (fileSize - sizeRec);
				}

				int count_r = input.read(bytes, 0, tempSize);

				if (count_r < 0) {
					throw new EOFException("stream ended after " + sizeRec
							+ " of " + fileSize + " bytes");
				}

				fileOut.write(bytes, 0, count_r);

				sizeRec += count_r;
			}

			fileOut.flush();
		} finally {
			fileOut.close();
		}

		req.setStatus(FileTransferRequest.STATUS_FINISHED);
	}

	/**
	 * Accepts the file only when its MD5 equals the expected one and its length equals the size
	 * the server sent; then any existing target is deleted and the temp file is renamed onto the
	 * target path.
	 */
	private boolean checkFileMD5(File file, FileTransferRequest req) {
		boolean flag = false;
		String newMd5 = WifiP2PUtil.getFileMD5String(file);

		log("checkFileMD5:new:" + newMd5 + "_old:" + req.md5);

		if (newMd5 != null && newMd5.equals(req.md5)
				&& file.length() == req.fileSize) {
			File oldFile = new File(fileRootPath + req.path);
			if (oldFile.exists()) {

				if (WifiP2P.IsDebug) {
					log("checkFileMD5:delete old file");
				}

				oldFile.delete();// delete old file
			}

			file.renameTo(oldFile);// rename new file to old file
			flag = true;
		}
		return flag;
	}

	private boolean checkFileExits(File testFile, String targetMD5) {
		if (!testFile.exists()) {

			if (WifiP2P.IsDebug) {
				log("checkFileExits:" + testFile + " not exits");
			}
			return false;
		}
		boolean sameMD5 = WifiP2PUtil.getFileMD5String(testFile).equals(
				targetMD5);

		if (!sameMD5) {
			if (WifiP2P.IsDebug) {
				log("checkFileExits: sameMD5=" + sameMD5);
			}
			return false;
		}
		return true;
	}

	/**
	 * Only EOF, socket and timeout exceptions stop the client and report CLIENT_ERROR;
	 * SocketTimeoutException is listed because it is not a SocketException. Other exceptions leave
	 * the loop running.
	 */
	private void checkCriticalError(Exception e) {
		if (e instanceof IOException) {
			String msg = e.getMessage();

			if (e instanceof EOFException || e instanceof SocketException || e instanceof SocketTimeoutException) {
				this.stopClient();
				// stream pipe error
				if (WifiP2P.IsDebug) {
					log("critical error stop client :" + e.getMessage());
					e.printStackTrace();
				}

				if (observer != null) {
					observer.onClientEvent(ClientEvent.CLIENT_ERROR,
							"tranfer_io_error:" + msg);
				}
			}
		}
	}

	private void log(String msg) {
		WifiP2PUtil.Log(TAG, msg);
	}
}
