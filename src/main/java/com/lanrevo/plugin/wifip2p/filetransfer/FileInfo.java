/*
 * Plain description of one transferable file: its path, name, size in bytes and MD5 text.
 */
package com.lanrevo.plugin.wifip2p.filetransfer;

public class FileInfo {

	public String path;
	public String name;
	public long fileSize;
	public String md5;

	@Override
	public String toString() {
		return "FileInfo [path=" + path + ", name=" + name + ", fileSize="
				+ fileSize + ", md5=" + md5 + "]";
	}

}
