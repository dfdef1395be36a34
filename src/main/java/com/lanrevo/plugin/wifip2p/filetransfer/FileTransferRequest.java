/*
 * Tracks one file's transfer on top of its FileInfo: a status code that setStatus advances, and
 * timestamps from which it derives an average speed.
 */
package com.lanrevo.plugin.wifip2p.filetransfer;

public class FileTransferRequest extends FileInfo{
	public static final int STATUS_NOT_STARTED = 0;
	public static final int STATUS_IN_QUEUE = 1;
	public static final int STATUS_START = 2;
	public static final int STATUS_TRANSFERING = 3;
	public static final int STATUS_FINISHED = 4;
	public static final int STATUS_ERROR = 5;
	
	public float transferSpeed;
	
	public long transferStartTime;
	public long transferFinishTime;
	
	private int status = STATUS_NOT_STARTED;
	
	@Override
	public String toString() {
		return "FileTransferRequest [name=" + name + " status=" + status
				+ "]";
	}
	
	
	public int getStatus() {
		return status;
	}
	/**
	 * Entering STATUS_TRANSFERING stamps the start time, and STATUS_FINISHED stamps the end and
	 * computes KiB per second; e.g. 2,048,000 bytes over 2000 ms gives 2000 / 2 = 1000. Other
	 * statuses only store the code.
	 */
	public void setStatus(int status) {
		this.status = status;
		
		if(status == STATUS_TRANSFERING){
			this.transferStartTime = System.currentTimeMillis();
		}else if(status == STATUS_FINISHED){
			this.transferFinishTime = System.currentTimeMillis();
			this.transferSpeed = (float)this.fileSize /1024f/((this.transferFinishTime - transferStartTime)/1000f);
		}
	}
	public static FileTransferRequest newFromInfo(FileInfo i){
		FileTransferRequest ret = new FileTransferRequest();
		ret.name = i.name;
		ret.fileSize = i.fileSize;
		ret.path = i.path;
		ret.md5 = i.md5;
		return ret;
	}
}
