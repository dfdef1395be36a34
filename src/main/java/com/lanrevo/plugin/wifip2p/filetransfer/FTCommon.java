/*
 * Protocol constants shared by the file-transfer client and server, plus a builder that turns file
 * descriptions into transfer requests for only those files not yet present locally.
 */
package com.lanrevo.plugin.wifip2p.filetransfer;

import com.lanrevo.plugin.wifip2p.WifiP2P;
import com.lanrevo.plugin.wifip2p.WifiP2PUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FTCommon {
	public static final int FILE_SERVER_PORT = 18902;

	public static final String SERVER_NAME = "FileServer";

	public static final String SERVER_VERSION_NAME = "1.0";

	public static final int CLIENT_TIME_OUT = 15000;

	public static final int CLIENT_MAX_TASK_ALLOWED = 10;

	// request responses
	public static final String COMMAND_REQUEST_FILE = "cmd:req_file";
	/**
	 * Like COMMAND_REQUEST_FILE above, these strings are sent with writeUTF; the client appends
	 * ":" and a path to the file request and skip commands, and checks replies with contains
	 * rather than equals.
	 */
	public static final String COMMAND_REQUEST_LIST = "cmd:req_list";
	public static final String COMMAND_RESPONSE_ERROR_NOT_FOUND = "rep:file_not_found";
	public static final String COMMAND_RESPONSE_OK = "rep:ok";
	public static final String COMMAND_SKIP_FILE = "cmd:skip_file";
	public static final String COMMAND_RESPONSE_SKIPED = "rep:file_skiped";
	
	public static final String COMMAND_UPLOAD_REQLIST = "cmd:upload_req";
	public static final String COMMAND_REQUEST_FINISH_TRANSPORT = "cmd:req_finish";

	/**
	 * Copies name, md5, path and size of each FileInfo whose path does not exist as given, keeping
	 * input order; files already present are left out, and an empty input gives an empty list.
	 */
	public static ArrayList<FileTransferRequest> generateReqList(
			List<FileInfo> fileInfos) {

		if (WifiP2P.IsDebug) {
			WifiP2PUtil.Log("FileTransferConfig", "Generating Request List");
		}

		int size = fileInfos.size();

		ArrayList<FileTransferRequest> res = new ArrayList<FileTransferRequest>();
		
		for (int i = 0; i < size; ++i) {
			FileInfo fi = fileInfos.get(i);
			File localFile = new File(fi.path);
			if (!localFile.exists()) {
				FileTransferRequest t = new FileTransferRequest();
				t.name = fi.name;
				t.md5 = fi.md5;
				t.path = fi.path;
				t.fileSize = fi.fileSize;
				res.add(t);
			}
		}
		
		
		if (WifiP2P.IsDebug) {
			WifiP2PUtil.Log("FileTransferConfig", "req list generated,"
					+ res.size() + " records");
		}

		return res;
	}
}
