/*
 * Holds one file for a multipart form upload: its path, the name sent for it, the form field name,
 * its format and optional Speex-encoded bytes. getValue chooses between the encoded bytes and the
 * file read from filePath.
 */
package com.iflytek.cloud.storage.file;

import com.iflytek.util.file.FileTypeUtils;
import com.iflytek.util.file.FileUtils;
import com.iflytek.util.log.Logger;

/**
 * FormFile 表单上传的文件
 * 
 */
public class FormFile {
	/* Spx 压缩后的文件数据 */
	private byte[] speexData;

	/* 文件路径 */
	private String filePath;

	/* 文件名称 */
	private String fileName;

	/* 表单字段的名称 */
	private String name;

	/* 文件格式 */
	private String fmt;

	/* 默认根据文件构造byte */
	public byte[] getDefaultValue() {

		// Reads the file from disk on every call; nothing is cached.
		return FileUtils.readFileBytes(filePath);
	}

	/* 获取文件名 */
	public String getFileName() {
		return fileName;
	}

	/* 获取文件路径 */
	public String getFilePath() {
		return filePath;
	}

	/* 获取文件格式 */
	public String getFmt() {
		return fmt;
	}

	/* 获取表单字段的名称 */
	public String getName() {
		return name;
	}

	/* 获取 Spx 压缩后的文件数据 */
	public byte[] getSpeexData() {
		return speexData;
	}

	/* 获取上传文件的数据（二进制数据） */
	public byte[] getValue() {

		// The encoded bytes are returned only when fmt is spx and speexData is set; otherwise the
		// raw file is read.
		if (getFmt() != null && getFmt().equals("spx")) {

			Logger.d("YHJOWL", "speexData is: " + speexData + " , default is: "
					+ getDefaultValue());

			return speexData != null ? speexData : getDefaultValue();
		} else {

			return getDefaultValue();
		}
	}

	/**
	 * 是否是音频文件
	 * 
	 * @return
	 */
	public boolean isAudiofile() {
		return FileTypeUtils.isAudioFile(this.filePath);
	}

	/* 设置文件名 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/* 设置文件路径 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/* 设置文件格式 */
	public void setFmt(String fmt) {
		this.fmt = fmt;
	}

	/* 设置表单字段的名称 */
	public void setName(String name) {
		this.name = name;
	}

	/* 设置 Spx 压缩后的文件数据 */
	public void setSpeexData(byte[] speexData) {
		this.speexData = speexData;
	}

}
