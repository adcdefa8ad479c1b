/*
 * Plain holder for three path strings of one chosen picture: a target path, a remote path and a
 * full file path. They are set through the constructor or the setters and read back as stored.
 */
package com.lanlaren.wisecity.adapter;

public class ChoosePictureItem {
	private String targetPath;
	private String remotePath;
	private String fileFullPath;

	public ChoosePictureItem() {
		super();
	}

	public ChoosePictureItem(String targetPath, String remotePath,
			String fileFullPath) {
		super();
		this.targetPath = targetPath;
		this.remotePath = remotePath;
		this.fileFullPath = fileFullPath;
	}

	public String getTargetPath() {
		return targetPath;
	}



	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public String getFileFullPath() {
		return fileFullPath;
	}

	public void setFileFullPath(String fileFullPath) {
		this.fileFullPath = fileFullPath;
	}
}
