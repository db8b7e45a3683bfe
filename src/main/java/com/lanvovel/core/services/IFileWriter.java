/*
 * Declares writing bytes to a directory or a temp directory, plus the last error.
 */
package com.lanvovel.core.services;

public interface IFileWriter {

	public boolean writeToDirectory(byte[] data, String Filename);
	public String getLastError();
	public String writeToTempDirectory(byte[] data, String fileFilename);

}
