/*
 * Builds REST requests against a server root, sends them asynchronously through the shared
 * HttpManager, parses the JSON replies and reports each outcome to the single listener given at
 * construction. Authenticate stores the bearer token in mToken, and every other request reads it
 * into its Authorization header, so authentication has to complete before the attachment calls.
 * Each request's callback turns the reply into GetAttachmentResult objects or a URL, and turns any
 * failure into an error callback rather than an exception.
 */
package com.lanvovel.tops;

import android.content.Context;
import android.net.Uri;

import com.lanvovel.General;
import com.lanvovel.core.services.IGetDataAsyncListener;
import com.lanvovel.core.services.IHttpManager;
import com.lanvovel.core.services.RequestPackage;
import com.lanvovel.core.tops.GetAttachmentResult;
import com.lanvovel.core.tops.IRestClient;
import com.lanvovel.core.tops.IRestClientListener;
import com.lanvovel.services.HttpManager;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONObject;

public class RestClient implements IRestClient {

	private IRestClientListener listener;
	private IHttpManager httpManager;
	private Context context;
	private String rootUri;

	/**
	 * Bearer token from the last successful Authenticate; it stays null until then, and string
	 * concatenation would then send the header text "Bearer null".
	 */
	private String mToken;

	private RestClient() {
	}

	/**
	 * Each call builds a new client; only the HTTP manager comes from a shared getInstance. server
	 * is prefixed verbatim to each path such as "/token", so a trailing slash in it would produce
	 * a double slash.
	 */
	public static IRestClient getInstance(Context ctx, IRestClientListener listener, String server) {
		RestClient me = new RestClient();
		me.rootUri = server;
		me.listener = listener;
		me.httpManager = HttpManager.getInstance();
		me.context = ctx;
		return me;
	}

	private String getBearerToken() {
		return mToken;
	}

	private void setBearerToken(String token) {
		mToken = token;
	}

	@Override
	public void Authenticate(String userName) {

		// Reading through the getter means a token cached by an earlier call is reused instead of
		// requesting a new one.
		String strToken = getBearerToken();

		// Request a new token only when none is cached
		if ((strToken == null) || (strToken.equals(""))) {
			final RequestPackage rp = new RequestPackage().setUrl(rootUri + "/token").setMethod("POST")
					.setParam("grant_type", "password").setParam("password", "<PASSWORD>")
					.setParam("username", userName).setParam("scope", "ccc");

			// The reply is mapped to exactly one listener call: AccessError, AuthenticationError
			// or AuthenticateComplete.
			httpManager.getDataAsync(rp, new IGetDataAsyncListener() {
				@Override
				public void getDataAsyncComplete(String result) {
					// A null reply is reported as an access failure, while an empty reply is
					// reported as rejected credentials.
					if (result == null) {
						listener.AccessError();
					} else {

						if (result.equals("")) {
							listener.AuthenticationError();
						} else {
							// A body that is not JSON, or that lacks access_token, lands in the
							// catch and is reported as an authentication error, and the cached
							// token stays unset.
							try {
								JSONObject jObject = new JSONObject(result);
								String strAuth = jObject.getString("access_token");

								// Caching before notifying means a listener that issues another
								// request right away already sends the new token.
								setBearerToken(strAuth);

								listener.AuthenticateComplete(strAuth);
							} catch (Exception e) {
								General.logError(context, e, "RestClient.java", "Auth");
								e.printStackTrace();
								listener.AuthenticationError();
							}
						}
					}
				}
			});
		} else {
			// With a cached token no request is made, and the listener is called synchronously,
			// before Authenticate returns.
			listener.AuthenticateComplete(strToken);
		}
	}

	@Override
	public void GetAttachmentDownloadPath(final GetAttachmentResult attachment) {
		final RequestPackage rp = new RequestPackage().setProperty("Accept", "application/json").setProperty("Authorization", "Bearer " + getBearerToken())
				.setUrl(rootUri + "/api/attachments/" + attachment.getId()).setMethod("GET");
		httpManager.getDataAsync(rp, new IGetDataAsyncListener() {
			@Override
			public void getDataAsyncComplete(String result) {
				// Any failure, including a non-JSON body or a missing URL key, is reported as
				// AccessError, and the attachment passed in then gets no URL.
				try {
					JSONObject jObject = new JSONObject(result);
					Uri url = Uri.parse(jObject.getString("URL"));
					// The caller's own attachment object is updated and handed back, so the
					// listener receives the same instance.
					attachment.setUrl(url);
					listener.GetAttachmentDownloadPathComplete(attachment);
				} catch (Exception e) {
					General.logError(context, e, "RestClient.java", "GetAttachmentPath");
					e.printStackTrace();
					listener.AccessError();
				}
			}
		});
	}

	@Override
	public void GetAttachmentsByAssignment(int assignmentId) {
		final RequestPackage rp = new RequestPackage()
				.setProperty("Accept", "application/json")
				.setProperty("Authorization", "Bearer " + getBearerToken())
				.setUrl(rootUri + "/api/attachments")
				.setMethod("GET")
				.setParam("assignmentId", Integer.toString(assignmentId));

		// Method, URL and encoded parameters are written to the history log before sending,
		// alongside the raw result logged in the callback.
		General.logHistory(context,"Request Method: " + rp.getMethod());
		General.logHistory(context,"Request URL: " + rp.getUrl());
		General.logHistory(context,"Request Params: " + rp.getEncodedParams());

		httpManager.getDataAsync(rp, new IGetDataAsyncListener() {
			@Override
			public void getDataAsyncComplete(String result) {
				General.logHistory(context, "Result" + result);
				Vector<GetAttachmentResult> vecResults = new Vector<GetAttachmentResult>();

				try {
					// Response maps attachment ids to file names
					JSONObject jObject = new JSONObject(result);
					// Keys are attachment ids and values are file names; for example,
					// {"12":"a.pdf"} yields one result with id 12 and filename a.pdf. The result
					// order follows JSONObject key iteration.
					Iterator<String> iterator = jObject.keys();

					while (iterator.hasNext()) {
						String key = iterator.next();

						GetAttachmentResult attach = new GetAttachmentResult();
						// A non-numeric key throws here, so the whole list is dropped and
						// AccessError is sent instead of a partial result.
						attach.setId(Integer.parseInt(key));
						attach.setFilename(jObject.getString(key));
						vecResults.add(attach);
					}

					GetAttachmentResult[] attachments = vecResults.toArray(new GetAttachmentResult[vecResults.size()]);
					listener.GetAttachmentsByAssignmentComplete(attachments);
				} catch (Exception e) {
					General.logError(context, e, "RestClient.java", "GetAttachment");
					e.printStackTrace();
					listener.AccessError();
				}
			}
		});
	}

	@Override
	public void AddAttachmentToAssignment(int assignmentId, String filepath) {
		// The assignment id is sent twice: in the query string and as a form parameter named
		// assignmentid in lower case.
		RequestPackage rp = new RequestPackage()
				.setProperty("Accept", "application/json")
				.setProperty("Authorization", "Bearer " + getBearerToken())
				.setUrl(rootUri + "/api/attachments?assignmentId=" + assignmentId)
				.setMethod("POST")
				.setFilePath(filepath)
				.setParam("assignmentid", Integer.toString(assignmentId));

		// uploadAsync is used instead of getDataAsync, so the file at filepath travels with the
		// request.
		httpManager.uploadAsync(rp, new IGetDataAsyncListener() {
			@Override
			public void getDataAsyncComplete(String result) {
				try {
					JSONObject jObject = new JSONObject(result);
					Iterator<String> iterator = jObject.keys();

					// Only the first key of the reply is used, and an empty object {} produces no
					// listener call at all, neither completion nor error.
					if (iterator.hasNext()) {
						String key = iterator.next();
						GetAttachmentResult attach = new GetAttachmentResult();
						attach.setId(Integer.parseInt(key));
						attach.setFilename(jObject.getString(key));
						listener.AddAttachmentToAssignmentComplete(attach);
					}
				} catch (Exception e) {
					// Failures here are printed but, unlike in the other calls, not written
					// through General.logError.
					e.printStackTrace();
					listener.AccessError();
				}
			}
		});
	}

	@Override
	public void AddAttachmentToAssignment(int assignmentId, String filename, byte[] bytes) {
		RequestPackage rp = new RequestPackage()
				.setProperty("Accept", "application/json")
				.setProperty("Authorization", "Bearer " + getBearerToken())
				.setUrl(rootUri + "/api/attachments?assignmentId=" + assignmentId)
				.setMethod("POST")
				.setFileName(filename)
				.setBytes(bytes)
				.setParam("assignmentid", Integer.toString(assignmentId));

		httpManager.uploadAsync(rp, new IGetDataAsyncListener() {
			@Override
			public void getDataAsyncComplete(String result) {
				try {
					JSONObject jObject = new JSONObject(result);
					Iterator<String> iterator = jObject.keys();

					// The return after the first key makes this loop act like the single if in the
					// file-path overload.
					while (iterator.hasNext()) {
						String key = iterator.next();
						GetAttachmentResult attach = new GetAttachmentResult();
						attach.setId(Integer.parseInt(key));
						attach.setFilename(jObject.getString(key));
						listener.AddAttachmentToAssignmentComplete(attach);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.AccessError();
				}
			}
		});
	}

}
