/*
 * Plain bean pairing a file's name and path with a size; the size starts at zero and the strings
 * at null.
 */
package com.pg.paracloud.to;

public class DownloadTO {

	private long size;
	private String fileName;
	private String filePath;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}
