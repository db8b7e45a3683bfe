/*
 * Declares synchronous and asynchronous fetch and upload of a RequestPackage; the asynchronous
 * forms hand their string result to an IGetDataAsyncListener.
 */
package com.lanvovel.core.services;

import java.io.IOException;

public interface IHttpManager {

	public String getData(RequestPackage p);
	public void getDataAsync(RequestPackage p, IGetDataAsyncListener listener);
	public String upload(RequestPackage p) throws IOException;
	public void uploadAsync(RequestPackage p, IGetDataAsyncListener l);

}
