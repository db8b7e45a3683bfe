/*
 * Declares the callback that receives an asynchronous request's string result.
 */
package com.lanvovel.core.services;

public interface IGetDataAsyncListener {
	
	public void getDataAsyncComplete(String data);

}
