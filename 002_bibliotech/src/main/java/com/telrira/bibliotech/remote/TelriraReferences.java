/*
 * Static calls to the remote retrieve, reference and importfilter APIs for reading and importing
 * references. Reads either return the parsed response or, for getReferencesModifiedSince, pass it
 * to a StreamProcessor. Imports post the XML body to a reference import URL. Word imports first
 * look up the filter found by searching MSWordSourcesXML to get its id. Each import or delete-all
 * then re-syncs local data through LocalStorageGateway.
 */
package com.telrira.bibliotech.remote;

import com.telrira.bibliotech.LocalStorageGateway;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.jdom2.Element;

public class TelriraReferences {

	/**
	 * Performs retrieve all (first page of 25).
	 */
	public static Element retrieve(String token) throws Exception {
		long expires = RWAPIUtil.getExpires();
		String signature = RWAPIUtil.getSignature("retrieve", expires);

		// Assembled by hand rather than through buildURL: base URL, then fixed paging, then the
		// signature part signed for retrieve.
		StringBuilder url = new StringBuilder();
		url.append(RWAPIUtil.buildBaseURL("retrieve", "all"));
		url.append("&pgsize=25&pgnum=1");
		url.append(RWAPIUtil.buildURLSignature(token, signature, expires));
		Element response = RWAPIUtil.execute(url);

		return response;
	}

	/**
	 * Performs retrieve all with pagination.
	 * 
	 * @param pgSize Page size.
	 * @param pgNum Page number.
	 */
	public static Element retrieveAll(String token, int pgSize, int pgNum) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pgsize", Integer.toString(pgSize));
		params.put("pgnum", Integer.toString(pgNum));
		params.put("format", "text");
		String url = RWAPIUtil.buildURL(token, "retrieve", "all", params);
		Element response = RWAPIUtil.execute(url);
		return response;
	}
	
	/**
	 * Performs retrieve all that have been modsince a date. If a date is not provided retrieve all will be called.
	 */
	public static void getReferencesModifiedSince(String token, long modifiedSinceDate, int pgSize, int pgNum, StreamProcessor processor) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pgsize", Integer.toString(pgSize));
		params.put("pgnum", Integer.toString(pgNum));

		String url = null;
 		// A zero or negative date means none was given, so retrieve all runs with the same paging.
 		if (modifiedSinceDate > 0) {
			// add one second to the time
			params.put("search", modifiedSinceDate + 1000);
			url = RWAPIUtil.buildURL(token, "retrieve", "modsince", params);
		} else {
			url = RWAPIUtil.buildURL(token, "retrieve", "all", params);
		}
		RWAPIUtil.execute(url, processor);
	}

	public static int getReferenceCount(String token) throws Exception {
		int count = 0;
		String url = RWAPIUtil.buildURL(token, "retrieve", "count", null);
		Element response = RWAPIUtil.execute(url);
		Element result = response.getChild("RWResult");
		// A missing RetrieveCount or count attribute makes parseInt or getChild access throw.
		count = Integer.parseInt(result.getChild("RetrieveCount").getAttributeValue("count"));

		return count;
	}

	public static void uploadWordReferences(String token, String xml) throws Exception {
		uploadWordReferences(token, xml, null);
	}

	public static void uploadWordReferences(String token, String xml, String[] folderNames) throws Exception {
		// Costs an extra request to look up the filter id before uploading.
		int filterId = getWordImportFilterId(token);
		uploadReferences(token, xml, filterId, folderNames);
	}

	public static int getWordImportFilterId(String token) throws Exception {
		Element filter = getWordImportFilter(token);
		// A missing or non-numeric id becomes 0.
		int id = NumberUtils.toInt(filter.getAttributeValue("id"));
		return id;
	}

	static Element getWordImportFilter(String token) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("search", "MSWordSourcesXML");
		String url = RWAPIUtil.buildURL(token, "importfilter", "search", params);
		Element filter = null;
		Element response = RWAPIUtil.execute(url);
		Element result = response.getChild("RWResult");
		Element filterResult = result.getChild("ImportFilterResult");
		// Only the first ImportFilter child is taken; JDOM's getChild gives null when none exists.
		filter = filterResult.getChild("ImportFilter");
		return filter;
	}

	public static void uploadReferences(String token, String xml, int importFilter) throws Exception{
		// The cast picks the List overload, since a bare null is ambiguous between String[] and
		// List.
		uploadReferences(token, xml, importFilter, (List<String>)null);
	}

	public static void uploadReferences(String token, String xml, int importFilter, String[] folderNames) throws Exception{
		uploadReferences(token, xml, importFilter, toList(folderNames));
	}

	public static void uploadReferences(String token, String xml, int importFilter, List<String> folderNames) throws Exception{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("encoding", 65001);
		params.put("folder", folderNames);
		params.put("filter", importFilter);
		// Import language is fixed to "en".
		String language = "en";
		params.put("language", language);
		params.put("autoHandleLastImportedFolder", "true");
		String url = RWAPIUtil.buildURL(token, "reference", "import", params);
		
		HttpPost post = null;
		try {
			post = new HttpPost(url.toString());
			// The XML travels in the POST body with RWAPIUtil.POST_CONTENT_TYPE, while the
			// settings stay in the query string.
			post.setEntity(new StringEntity(xml, RWAPIUtil.POST_CONTENT_TYPE));
			RWAPIUtil.execute(post);
		} finally {
			// Runs whether or not execute throws, returning the connection.
			post.releaseConnection();
		}	
		
		// Imports can file references into folders, so folders and references are both re-synced.
		LocalStorageGateway.syncFolders(token);
		LocalStorageGateway.syncReferences(token);
	}

	public static void deleteAll(String token) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = RWAPIUtil.buildURL(token, "reference", "deleteall", params);
		RWAPIUtil.execute(url);
		LocalStorageGateway.syncReferences(token);
	}
	
	private static List<String> toList(String[] strings) {
		if (strings == null)
			return null;

		// Returns a fixed-size view backed by the array.
		List<String> list = Arrays.asList(strings);
		return list;
	}
}
