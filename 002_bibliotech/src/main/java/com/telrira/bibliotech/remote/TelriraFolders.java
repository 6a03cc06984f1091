/*
 * Wraps the remote folders API in static calls. Each call builds a parameter map, turns it into a
 * URL or query string through RWAPIUtil and executes it. Most changes then ask LocalStorageGateway
 * to re-sync folders, references or both. getFolders first fetches the total count with a one-item
 * page, then requests a single page that large. clearAndAddReferencesToFolder sends its requests
 * as one batch and triggers no sync. documentWasRenamed is a pure string check.
 */
package com.telrira.bibliotech.remote;

import com.telrira.bibliotech.LocalStorageGateway;
import com.telrira.bibliotech.logging.LogFactory;
import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jdom2.Element;

public class TelriraFolders {

    /**
     * Group 1 is everything before the last "(digits)" and group 2 is that part; text after it is
     * still allowed. For example "Report (2)" gives "Report " with the space kept. The digits may
     * be empty, so "()" matches too.
     */
    private static Pattern DOC_FOLDER_WITH_NUMBER = Pattern.compile("(.*)(\\([0-9]*\\))");

	private static final Logger logger = LogFactory.getLogger("TelriraFolders");
	
	public static void createFolder(String token, String folderName) throws Exception {
		// Timing spans only the create request; the folder sync below is not included in the
		// logged interval.
		long t1 = System.currentTimeMillis();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("newValue", folderName);
		String url = RWAPIUtil.buildURL(token, "folders", "create", params);
		RWAPIUtil.execute(url);

		long t2 = System.currentTimeMillis();
		logger.log(Level.INFO, "create folder", LogFactory.createSynchronizeParams("folders", t1, t2, null));
		
		LocalStorageGateway.syncFolders(token);
	}

	/**
	 * Checks if a folder with the given name exists.
	 */
	public static boolean folderExists(String token, String folderName) throws Exception {
		// Costs two requests, one for the count and one for the full page. The match is exact and
		// case-sensitive.
		List<String> folderNames = TelriraFolders.getFolderNames(token);
		return folderNames.contains(folderName);
	}

	public static void renameFolder(String token, String oldFolderName, String newFolderName) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("oldValue", oldFolderName);
		params.put("newValue", newFolderName);
		String url = RWAPIUtil.buildURL(token, "folders", "edit", params);
		RWAPIUtil.execute(url);

		LocalStorageGateway.syncFolders(token);
		LocalStorageGateway.syncReferences(token);
	}

	public static void createFolderWithReferences(String token, String folderName, String[] referenceIds) throws Exception {
		// toList keeps null as null, and the list overload skips addref for null or empty ids.
		createFolderWithReferences(token, folderName, toList(referenceIds));
	}

	public static void createFolderWithReferences(String token, String folderName, List<String> referenceIds) throws Exception {
		TelriraFolders.createFolder(token, folderName);

		// The folder is created even with no ids, and references are re-synced regardless, on top
		// of the sync addReferencesToFolder already does.
		if (referenceIds != null && !referenceIds.isEmpty())
		    TelriraFolders.addReferencesToFolder(token, folderName, referenceIds);

		LocalStorageGateway.syncReferences(token);
	}

	public static void deleteFolder(String token, String folderName) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("oldValue", folderName);
		String url = RWAPIUtil.buildURL(token, "folders", "delete", params);
		RWAPIUtil.execute(url);

		LocalStorageGateway.syncFolders(token);
		LocalStorageGateway.syncReferences(token);
	}

	public static void clearFolder(String token, String folderName) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("folder", folderName);
		String url = RWAPIUtil.buildURL(token, "folders", "clear", params);
		RWAPIUtil.execute(url);

		LocalStorageGateway.syncReferences(token);
	}

	public static void addReferencesToFolder(String token, String folderName, String[] referenceIds) throws Exception {
		addReferencesToFolder(token, folderName, toList(referenceIds));
	}

	public static void addReferencesToFolder(String token, String folderName, List<String> referenceIds) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// The whole list is stored under one key; its encoding into the URL is left to
		// RWAPIUtil.buildURL.
		params.put("id", referenceIds);
		params.put("folder", folderName);
		String url = RWAPIUtil.buildURL(token, "folders", "addref", params);
		RWAPIUtil.execute(url);
		
		LocalStorageGateway.syncReferences(token);
	}

	public static void clearAndAddReferencesToFolder(String token, String folderName, String[] referenceIds) throws Exception {
		clearAndAddReferencesToFolder(token, folderName, toList(referenceIds));
	}

	public static void clearAndAddReferencesToFolder(String token, String folderName, List<String> referenceIds) throws Exception {
		long t1 = System.currentTimeMillis();

		// One params map serves both queries. The clear query is built before "id" is added, so it
		// carries only folder, while addref gets folder and id. Moving the put of "id" earlier
		// would change the clear request.
		List<String> requests = new ArrayList<String>();
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("folder", folderName);
		requests.add(RWAPIUtil.buildQueryString("folders", "clear", token, params));

		if (referenceIds != null && referenceIds.size() > 0) {
			params.put("id", referenceIds);
			requests.add(RWAPIUtil.buildQueryString("folders", "addref", token, params));
		}

		// Both queries go out in one batch call, and unlike the other mutators no local sync
		// follows.
		RWAPI.batchRequest(token, requests);

		long t2 = System.currentTimeMillis();
		logger.log(Level.INFO, "clear and add references to folder", LogFactory.createSynchronizeParams("folders/references", t1, t2, null));
	}

	public static void removeReferencesFromFolder(String token, String folderName, String[] referenceIds) throws Exception {
		removeReferencesFromFolder(token, folderName, toList(referenceIds));
	}

	public static void removeReferencesFromFolder(String token, String folderName, List<String> referenceIds) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", referenceIds);
		params.put("folder", folderName);
		String url = RWAPIUtil.buildURL(token, "folders", "removeref", params);
		RWAPIUtil.execute(url);

		LocalStorageGateway.syncReferences(token);
	}

	public static Element getFolders(String token) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// A page size equal to the total puts every folder on page 1. The count costs an extra
		// request.
		params.put("pgsize", getFolderCount(token));
		params.put("pgnum", Integer.toString(1));
		String url = RWAPIUtil.buildURL(token, "folders", "all", params);
		Element response = RWAPIUtil.execute(url);
		return response;
	}
	
	public static List<String> getFolderNames(String token) throws Exception {
		Element response = TelriraFolders.getFolders(token);
		List<String> folderNames = new ArrayList<String>();
		// Each child of RWFolders is read as one folder, with its text as the name.
		List<Element> folders = XMLUtil.getElementList(response.getChild("RWResult").getChild("RWFolders"));
		for (Element folder : folders)
			folderNames.add(folder.getText());
		return folderNames;
	}
	
	public static Element searchFolders(String token, String folderName) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("search", folderName);
		// Asks for at most two matches on the first page.
		params.put("pgsize", "2");
		params.put("pgnum", "1");
		String url = RWAPIUtil.buildURL(token, "folders", "search", params);
		Element response = RWAPIUtil.execute(url);
		return response;
	}

	public static int getFolderCount(String token) throws Exception {
		int folderCount = 0;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pgsize", "1");
		params.put("pgnum", Integer.toString(1));
		String url = RWAPIUtil.buildURL(token, "folders", "all", params);
		Element response = RWAPIUtil.execute(url);
		// get the size of <RWFolders>
	    folderCount = Integer.parseInt(response.getChild("RWResult").getChild("RWFolders").getAttributeValue("total"));
		return folderCount;
	}
	
	public static Element getFolderReferences(String token, String folder) throws Exception {
		// need to check if one of the default folders
		String method = "folder";
		// "Last Imported" and "My List" compare ignoring case but "deleted" must match exactly.
		// These three go to specialfolder instead of folder.
		if (folder.equalsIgnoreCase("Last Imported") || folder.equalsIgnoreCase("My List") || folder.equals("deleted")) {
			method = "specialfolder";
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		// Only the first 100 references of the folder are requested.
		params.put("pgsize", 100);
		params.put("pgnum", "1");
		// search uses '+' instead of ' ', as the encoding of the values gives
		params.put("search", folder);
		params.put("format", "text");
		String url = RWAPIUtil.buildURL(token, "retrieve", method, params);
		// Any space left in the built URL string is sent as %20.
		url = url.replace(" ", "%20");
		Element response = RWAPIUtil.execute(url);
		return response;
	}

    public static boolean documentWasRenamed(String documentName, String generatedFolderName) {
        boolean renamed = false;

        // Gives false for a null or empty name, and when nothing follows "///".
        if (StringUtils.isNotEmpty(generatedFolderName)) {
            // With no "///", the whole name is treated as the document part.
            int pos = generatedFolderName.indexOf("///");
            int start = pos < 0 ? 0 : pos + 3;
            if (generatedFolderName.length() > start) {
                // The text after the first "///", or the whole name, loses a trailing number
                // before an exact comparison. For example "Proj///Thesis(2)" against "Thesis"
                // gives false, and against "Notes" gives true.
                String docFolderPart = generatedFolderName.substring(start);
                Matcher matcher = DOC_FOLDER_WITH_NUMBER.matcher(docFolderPart);

                if (matcher.find()) {
                    String docFolderPartWithoutNumber = matcher.group(1);
                    renamed = !docFolderPartWithoutNumber.equals(documentName);
                } else {
                    renamed = !docFolderPart.equals(documentName);
                }
            }
        }

        return renamed;
    }

    private static List<String> toList(String[] ids) {
        if (ids == null)
            return null;

        // Returns a fixed-size view backed by the array, so add or remove on it throws.
        List<String> list = Arrays.asList(ids);
        return list;
    }
}
