/*
 * Reads output-style data from the remote outputstyle API. Three listing methods have lower-case
 * names that double as API method strings. Single calls return raw JDOM responses or id lists.
 * getOutputStylesUsingBatch fetches full styles by id in one batch and hands the reply to a
 * StreamProcessor. getOutputStyleInfoUsingBatch sends four listing queries in one batch and merges
 * them into one OutputStyleDTO per id, with flags recording which lists each style appeared in.
 */
package com.telrira.bibliotech.remote;

import com.telrira.bibliotech.local.model.OutputStyleDTO;
import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class TelriraOutputStyles {
	/**
	 * The lower-case names build queries, and upper-casing them maps a reply's CallInfo method
	 * back to a constant, so the two must stay inverse.
	 */
	public enum OutputStyleMethod {
		FAVORITES, USERSPECIFIC, SITESPECIFIC;
		
		@Override
		public String toString() {
			switch(this) {
			case SITESPECIFIC:
				return "sitespecific";
			case USERSPECIFIC:
				return "userspecific";
			case FAVORITES:
				return "favorites";
			default:
				return "userspecific";
			}
		}
	}

	public static Element getOutputStylesInformation(String token, OutputStyleMethod method) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("includedates", "true");
		String url = RWAPIUtil.buildURL(token, "outputstyle", method.toString(), params);
		Element response = RWAPIUtil.execute(url);
		return response;
	}

	public static List<Long> getOutputStyleIds(String token, OutputStyleMethod method) throws Exception {
		List<Long> ids = new ArrayList<Long>();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("includedates", "true");
		String url = RWAPIUtil.buildURL(token, "outputstyle", method.toString(), params);
		Element response = RWAPIUtil.execute(url);

		// A missing or non-numeric id attribute becomes 0 through NumberUtils.toLong.
		List<Element> outputStyleIds = XMLUtil.getElementList(response.getChild("RWResult").getChild("OutputStyleResult"));
		for (Element e : outputStyleIds)
			ids.add(Long.valueOf(NumberUtils.toLong(e.getAttributeValue("id"))));

		return ids;
	}

	public static void getOutputStylesUsingBatch(String token, List<Long> outputStyleIds, StreamProcessor processor) throws Exception {
		// An empty list returns without any request.
		if (outputStyleIds.size() == 0)
			return;

		List<String> queries = new ArrayList<String>();

		// One expiry and one signature, computed for outputstyle, are shared by every query in the
		// batch.
		long expires = RWAPIUtil.getExpires();
		String signature = RWAPIUtil.getSignature("outputstyle", expires);

		for (Long id : outputStyleIds) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", id);
			queries.add(RWAPIUtil.buildQueryString("outputstyle", "get", token, signature, expires, params));
		}
		RWAPI.batchRequest(token, queries, processor);
	}

	public static Map<Long, OutputStyleDTO> getOutputStyleInfoUsingBatch(String token) throws Exception {
	    List<String> queries = new ArrayList<String>();

	    long expires = RWAPIUtil.getExpires();
	    String signature = RWAPIUtil.getSignature("outputstyle", expires);

	    // Output styles for every method
	    for (OutputStyleMethod method : OutputStyleMethod.values()) {
	    	Map<String, Object> params = new HashMap<String, Object>();
	    	params.put("includedates", "true");
	    	queries.add(RWAPIUtil.buildQueryString("outputstyle", method.toString(), token, signature, expires, params));
	    }
	    
	    // Popular Output Styles
	    {
	        Map<String, Object> params = new HashMap<String, Object>();
	        params.put("default", "true");
	        params.put("includedates", "true");
	        queries.add(RWAPIUtil.buildQueryString("outputstyle", OutputStyleMethod.FAVORITES.toString(), token, signature, expires, params));
	    }

	    Element batchResult = RWAPI.batchRequest(token, queries);
	    // A TreeMap keeps the result ordered by ascending id.
	    TreeMap<Long, OutputStyleDTO> outputStyleInfos = new TreeMap<Long, OutputStyleDTO>();

	    List<Element> results = XMLUtil.getElementList(batchResult, "RWResult");
	    for (Element result : results) {
	        Element callInfo = result.getChild("CallInfo");
	        // An unknown method string makes valueOf throw IllegalArgumentException.
	        OutputStyleMethod method = OutputStyleMethod.valueOf(callInfo.getAttributeValue("method").toUpperCase());

	        // Is it the "popular" favorite query?
	        boolean popular = false;

	        if (method == OutputStyleMethod.FAVORITES)
	            popular = callInfo.getChildText("QueryStr").contains("default=true");

	        Element outputStyleResult = result.getChild("OutputStyleResult");
	        List<Element> outputStyles = XMLUtil.getElementList(outputStyleResult, "OutputStyle");
	        for (Element outputStyle : outputStyles) {
	            long id = NumberUtils.toLong(outputStyle.getAttributeValue("id"));
	            OutputStyleDTO outputStyleInfo = outputStyleInfos.get(id);
	            // The first reply listing an id sets its name and modified time; later replies
	            // only add flags. For example, id 7 listed by userspecific and by the popular
	            // query ends with both userspecific and popular set.
	            if (outputStyleInfo == null) {
	                // A missing modified attribute becomes 0.
	                long modified = NumberUtils.toLong(outputStyle.getAttributeValue("modified"));
	               
	                outputStyleInfo = new OutputStyleDTO();
	                outputStyleInfo.setId(id);
	                outputStyleInfo.setName(outputStyle.getText());
	                outputStyleInfo.setModifiedTimestamp(modified);
	                outputStyleInfos.put(id, outputStyleInfo);
	            }

	            switch (method) {
	            case SITESPECIFIC:
	                outputStyleInfo.setSitespecific(true);
	                break;
	            case USERSPECIFIC:
	                outputStyleInfo.setUserspecific(true);
	                break;
	            case FAVORITES:
	                if (popular)
	                    outputStyleInfo.setPopular(true);
	                else
	                    outputStyleInfo.setFavorite(true);
	                break;
	            default:
	                break;
	            }
	        }
	    }
	    
	    return outputStyleInfos;
	}

	public static Element getOutputStyle(String token, String outputStyleId) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", outputStyleId);
		
		String url = RWAPIUtil.buildURL(token, "outputstyle", "get", params);
		Element response = RWAPIUtil.execute(url);
		return response;
	}

	public static Element getPopularOutputStylesInformation(String token) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// Boolean.TRUE.toString() is "true", so this matches the popular query sent in the batch.
		params.put("default", Boolean.TRUE.toString());
		params.put("includedates", Boolean.TRUE.toString());
		String url = RWAPIUtil.buildURL(token, "outputstyle", OutputStyleMethod.FAVORITES.toString(), params);
		Element response = RWAPIUtil.execute(url);
		return response;
	}

	public static List<Long> getPopularOutputStyleIds(String token) throws Exception {
		List<Long> ids = new ArrayList<Long>();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("default", Boolean.TRUE.toString());
		params.put("includedates", Boolean.TRUE.toString());
		String url = RWAPIUtil.buildURL(token, "outputstyle", OutputStyleMethod.FAVORITES.toString(), params);
		Element response = RWAPIUtil.execute(url);

		// As in getOutputStyleIds, missing or non-numeric ids become 0.
		List<Element> outputStyleIds = XMLUtil.getElementList(response.getChild("RWResult").getChild("OutputStyleResult"));
		for (Element e : outputStyleIds)
			ids.add(Long.valueOf(NumberUtils.toLong(e.getAttributeValue("id"))));

		return ids;
	}
}
