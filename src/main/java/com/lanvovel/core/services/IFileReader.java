/*
 * Declares reading file bytes by name or by full path, plus the last error message.
 */
package com.lanvovel.core.services;

public interface IFileReader {

	byte[] getFileBytes(String Filename);
	byte[] getFileBytesByFullPath(String FullPath);
	String getLastError();

}
