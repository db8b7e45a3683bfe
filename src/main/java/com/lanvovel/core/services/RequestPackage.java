/*
 * Collects the parts of an HTTP request: URL, method, optional file path, file name and bytes, and
 * two string maps for parameters and properties. Every setter returns this, so calls can be
 * chained. Only the parameter map is turned into a URL-encoded key=value string, by
 * getEncodedParams. Setting the same key again replaces the earlier value.
 */
package com.lanvovel.core.services;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RequestPackage {

	private String url;
	/**
	 * Stays "GET" unless setMethod replaces it.
	 */
	private String method = "GET";
	private String filePath;
	private String fileName;
	private byte[] bytes;
	/**
	 * A HashMap, so the pairs from getEncodedParams come out in hash order, not the order they
	 * were set.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	private Map<String, String> properties = new HashMap<String, String>();

	public String getUrl() {
		return this.url;
	}

	public String getMethod() {
		return this.method;
	}
	
	public RequestPackage setFilePath(String filePath) {
		this.filePath = filePath;
		return this;
	}
	
	public RequestPackage setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	public RequestPackage setBytes(byte[] bytes) {
		this.bytes = bytes;
		return this;
	}
	
	public byte[] getBytes() {
		return this.bytes;
	}
	
	public String getFilePath() {
		return this.filePath;
	}

	/**
	 * Hands back the internal map itself, so changes the caller makes show up in this package.
	 */
	public Map<String, String> getProperties() {
		return this.properties;
	}
	
	public RequestPackage setUrl(String url) {
		this.url = url;
		return this;
	}

	public RequestPackage setMethod(String method) {
		this.method = method;
		return this;
	}

	public RequestPackage setParam(String key, String value) {
		this.params.put(key, value);
		return this;
	}
	
	public RequestPackage setProperty(String key, String value) {
		this.properties.put(key, value);
		return this;
	}

	public String getEncodedParams() {
		return this.getEncodedString(this.params);
	}
	
	/**
	 * Only values are URL-encoded; keys are appended as given.
	 */
	private String getEncodedString(Map<String, String> params) {

		StringBuilder sb = new StringBuilder();

		for(String key : params.keySet()) {

			String value = null;

			try {
				// URLEncoder writes a space as "+", so "x y" becomes "x+y".
				value = URLEncoder.encode(params.get(key), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The separator goes only between pairs, so an empty map gives "" and {a:"1", b:"x y"}
			// gives "a=1&b=x+y" (order may vary).
			if(sb.length() > 0)
				sb.append("&");

			sb.append(key);
			sb.append("=");
			sb.append(value);
		}
		
		return sb.toString();

	}

}
