/*
 * Builds request URLs and query strings for a remote service's user, subscriber, properties and
 * outputstyle calls, runs them through RWAPIUtil, and reads answers from the RWResult child of
 * each XML response. Several query strings can share one POST: batchRequest wraps them in a
 * telrira/batch document and sends it to batch/call. It then either returns the BatchResult
 * element or streams the raw response to a StreamProcessor. getUserAndSubscriberInfo shows the
 * intended order: build query strings, batch them, then pick each answer out with
 * findBatchedResult. The two batch sizes are static settings shared by every caller.
 */
package com.telrira.bibliotech.remote;

import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.jdom2.Element;

public class RWAPI {

	/**
	 * Read only through the getter here; the setter replaces it for all callers at once and stores
	 * any value as given.
	 */
	private static int referenceBatchSize = 500;

	private static int outputstyleBatchSize = 3;

	public static String login(String loginName, String password, String groupCode) throws Exception {
		// The expiry is fetched first because getSessionId takes it as an argument alongside the
		// credentials.
		long expires = RWAPIUtil.getExpires();
		String sessionId = RWAPIUtil.getSessionId(loginName, password, groupCode, expires);
		return sessionId;
	}

	public static String getLocale(String token) throws Exception {
		// Uses the JVM default locale, not anything tied to the token; for example, US English
		// gives "en_US" here and "en" from getLanguage.
		Locale locale = Locale.getDefault();
		return locale.toString();
	}

	public static String getLanguage(String token) throws Exception {
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}

	public static Element getSortLocales(String token) throws Exception {
		HttpGet get = null;
		String url = RWAPIUtil.buildURL(token, "properties", "sortlocales", null);
		Element response = null;
		try {
			get = new HttpGet(url);
			response = RWAPIUtil.execute(get);
		} finally {
			// Releasing in finally returns the HttpClient connection even when execute throws.
			get.releaseConnection();
		}
		return response;
	}

	public static String buildUserSettingsRequest(String token) throws Exception {
		String requestURL = RWAPIUtil.buildQueryString("user", "getsettings", token);
		return requestURL;
	}

	public static Element getUserProfile(String token) throws Exception {
		Element profile = null;
		Map<String, Object> params = new HashMap<String, Object>();

		String url = RWAPIUtil.buildURL(token, "user", "getprofile", params);
		Element response = RWAPIUtil.execute(url);
		// JDOM's getChild returns null for an absent child, so a response without RWResult throws
		// a NullPointerException here, while one without RWProfile makes this method return null.
		profile = response.getChild("RWResult").getChild("RWProfile");
		return profile;
	}

	public static Element getUserById(String userId, String subscriberId) throws Exception {
		Element profile = null;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", subscriberId);
		params.put("uid", userId);

		// A null token builds the URL without a session token.
		String url = RWAPIUtil.buildURL(null, "user", "userbyid", params);
		Element response = RWAPIUtil.execute(url);
		profile = response.getChild("RWResult").getChild("RWProfile");
		return profile;
	}

	public static Element getUserLogin(String token) throws Exception {
		Element profile = null;
		Map<String, Object> params = new HashMap<String, Object>();
		String url = RWAPIUtil.buildURL(token, "user", "userlogin", params);
		Element response = RWAPIUtil.execute(url);
		profile = response.getChild("RWResult").getChild("RWUserLogin");
		return profile;
	}

	public static UserAndSubscriberInfo getUserAndSubscriberInfo(String token, String groupCode) throws Exception {
		List<String> requests = new ArrayList<String>();

		Map<String, Object> params = null;

		// Profile
		params = new HashMap<String, Object>();
		// The empty map still goes through the four-argument builder, so this request carries no
		// extra parameters.
		requests.add(RWAPIUtil.buildQueryString("user", "getprofile", token, params));

		// Subscriber
		params = new HashMap<String, Object>();
		params.put("groupcode", groupCode);
		requests.add(RWAPIUtil.buildQueryString("subscriber", "fromgroupcode", token, params));

		// Both requests travel in one round trip instead of two separate GETs.
		Element batchResult = batchRequest(token, requests);

		// Each answer is looked up by the same service and method names used to build its request.
		Element profile = RWAPIUtil.findBatchedResult("user", "getprofile", batchResult).getChild("RWProfile");
		Element subscriber = RWAPIUtil.findBatchedResult("subscriber", "fromgroupcode", batchResult).getChild(
				"Subscriber");

		return new UserAndSubscriberInfo(profile, subscriber);
	}

	public static String buildFieldLabelsRequest(String token, String languageCode) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// A null language code leaves the parameter out entirely instead of sending an empty
		// value.
		if (languageCode != null) {
			params.put("language", languageCode);
		}
		String requestURL = RWAPIUtil.buildQueryString("outputstyle", "fieldlabels", token, params);
		return requestURL;
	}

	public static String buildLanguagesRequest(String token) throws Exception {
		return buildPropertiesRequest(token, null, "languages");
	}

	public static String buildSortLocalesRequest(String token) throws Exception {
		return buildPropertiesRequest(token, null, "sortlocales");
	}

	public static String buildRefTypeLabelsRequest(String token, String languageCode) throws Exception {
		return buildPropertiesRequest(token, languageCode, "typelabels");
	}

	/**
	 * Shared by the languages, sortlocales and typelabels builders, which differ only in the
	 * method name and the optional language.
	 */
	private static String buildPropertiesRequest(String token, String languageCode, String method) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		if (languageCode != null) {
			params.put("language", languageCode);
		}
		String requestURL = RWAPIUtil.buildQueryString("properties", method, token, params);
		return requestURL;
	}


	public static int getReferenceBatchSize() {
		return referenceBatchSize;
	}

	public static void setReferenceBatchSize(int referenceBatchSize) {
		RWAPI.referenceBatchSize = referenceBatchSize;
	}

	public static int getOutputstyleBatchSize() {
		return outputstyleBatchSize;
	}

	public static void setOutputstyleBatchSize(int outputstyleBatchSize) {
		RWAPI.outputstyleBatchSize = outputstyleBatchSize;
	}

	/**
	 * Wraps each query string as telrira/batch/call/querystring, one call per request in list
	 * order. An empty list sends an empty batch.
	 */
	public static Element batchRequest(String token, List<String> requests) throws Exception {

		Element batchRoot = new Element("telrira");
		Element batch = new Element("batch");
		batchRoot.addContent(batch);

		for (String request : requests) {

			Element call = new Element("call");
			Element query = new Element("querystring");
			// The query string becomes XML text content, so JDOM escapes it on output; for
			// example, "a=1&b=2" is sent as "a=1&amp;b=2".
			query.addContent(request);
			call.addContent(query);
			batch.addContent(call);
		}

		// The pretty-printed document is the POST body sent with RWAPIUtil.POST_CONTENT_TYPE.
		String xml = XMLUtil.pretty(batchRoot);

		String url = RWAPIUtil.buildURL(token, "batch", "call", null);

		Element response = null;
		HttpPost post = new HttpPost(url.toString());
		try {
			post.setEntity(new StringEntity(xml, RWAPIUtil.POST_CONTENT_TYPE));

			response = RWAPIUtil.execute(post);
		} finally {
			post.releaseConnection();
		}

		// As with the other lookups, a missing RWResult throws a NullPointerException, and a
		// missing BatchResult returns null.
		Element batchResult = response.getChild("RWResult").getChild("BatchResult");

		return batchResult;
	}

	/**
	 * Sends the batch and hands the response to the given processor instead of
	 * parsing it into an Element.
	 * 
	 * @param token
	 * @param requests
	 * @param processor
	 * @throws Exception
	 */
	public static void batchRequest(String token, List<String> requests, StreamProcessor processor) throws Exception {
		// Builds the same envelope as the Element-returning overload, so any change to the batch
		// format must be made in both.
		Element batchRoot = new Element("telrira");
		Element batch = new Element("batch");
		batchRoot.addContent(batch);

		for (String request : requests) {

			Element call = new Element("call");
			Element query = new Element("querystring");
			query.addContent(request);
			call.addContent(query);
			batch.addContent(call);
		}

		String xml = XMLUtil.pretty(batchRoot);

		String url = RWAPIUtil.buildURL(token, "batch", "call", null);

		HttpPost post = new HttpPost(url.toString());
		try {
			post.setEntity(new StringEntity(xml, RWAPIUtil.POST_CONTENT_TYPE));
			// The processor runs inside the try, so the connection is released only after the
			// response has been consumed.
			RWAPIUtil.execute(post, processor);
		} finally {
			post.releaseConnection();
		}
	}
}
