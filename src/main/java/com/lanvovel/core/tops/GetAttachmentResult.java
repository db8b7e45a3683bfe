package com.lanvovel.core.tops;

import android.net.Uri;

/**
 * One attachment of a job's files list on the TOPS web server, filled by RestClient.
 */
public class GetAttachmentResult {

	private int id;
	private String filename;
	private Uri url;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }

	public Uri getUrl() { return url; }
	public void setUrl(Uri url) { this.url = url; }

}
