/*
 * Declares authentication by user name and attachment calls by assignment ID: listing attachments,
 * adding one from bytes or a file path, and getting a download path; each call returns void.
 */
package com.lanvovel.core.tops;

public interface IRestClient {

	public void Authenticate(String strUserName);
	public void GetAttachmentsByAssignment(int intAssignmentID);
	public void AddAttachmentToAssignment(int intAssignmentID, String stringFilename, byte[] bytFileData);
	public void AddAttachmentToAssignment(int intAssignmentID, String strFilePath);
	public void GetAttachmentDownloadPath(GetAttachmentResult objRequest);
	
}
