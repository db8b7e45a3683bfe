/*
 * Declares completion callbacks for authentication (with a key) and for each attachment call (with
 * GetAttachmentResult data), plus callbacks for access and authentication errors.
 */
package com.lanvovel.core.tops;

public interface IRestClientListener {

	public void AuthenticateComplete(String strKey);
	public void GetAttachmentsByAssignmentComplete(GetAttachmentResult[] objResults);
	public void AddAttachmentToAssignmentComplete(GetAttachmentResult objRequest);
	public void GetAttachmentDownloadPathComplete(GetAttachmentResult objRequest);
	public void AccessError();
	public void AuthenticationError();

}
