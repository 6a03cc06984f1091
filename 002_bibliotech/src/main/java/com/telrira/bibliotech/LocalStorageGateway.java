package com.telrira.bibliotech;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;
import com.telrira.bibliotech.local.FullViewGenerator;
import com.telrira.bibliotech.local.SQLiteAPI;
import com.telrira.bibliotech.local.SortOption;
import com.telrira.bibliotech.local.SyncOutputStylesStreamProcessor;
import com.telrira.bibliotech.local.SyncReferencesStreamProcessor;
import com.telrira.bibliotech.local.TransJob;
import com.telrira.bibliotech.local.model.BibliotechProperties;
import com.telrira.bibliotech.local.model.FolderDTO;
import com.telrira.bibliotech.local.model.LanguageDTO;
import com.telrira.bibliotech.local.model.OutputStyleDTO;
import com.telrira.bibliotech.local.model.OutputStyleType;
import com.telrira.bibliotech.local.model.ReferenceDTO;
import com.telrira.bibliotech.local.model.ReferenceTypeDTO;
import com.telrira.bibliotech.local.model.ReferenceTypeFieldDTO;
import com.telrira.bibliotech.logging.LogFactory;
import com.telrira.bibliotech.remote.RWAPI;
import com.telrira.bibliotech.remote.RWAPIUtil;
import com.telrira.bibliotech.remote.RWException;
import com.telrira.bibliotech.remote.TelriraFolders;
import com.telrira.bibliotech.remote.TelriraOutputStyles;
import com.telrira.bibliotech.remote.TelriraReferences;
import com.telrira.bibliotech.util.BibliotechVersion;
import com.telrira.bibliotech.util.ExceptionUtils;
import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class LocalStorageGateway {
	private static final Logger logger = LogFactory
			.getLogger("LocalStorageGateway");
	/**
	 * Shared by every sync task; with ten threads, a sync with many reference pages queues beyond
	 * ten and later pages wait for a free thread.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(10);
	
	/**
	 *
	 * Downloads the user's folders, languages, user settings, locales, ref type and field labels, and references.
	 * Also downloads any output styles from the server that are new or have been modified on the server and removes any from the local db that have been deleted from the server.
	 *
	 * @param token user token to use on API calls
	 * @throws RWException
	 */
	public static void downloadData(String token) throws RWException {
		syncData(token);
	}
	
	public static void syncData(String token) throws RWException {
		long t1 = System.currentTimeMillis();
		logger.log(Level.FINEST, "Synchronizing user's data with server.");
		try {
			// An empty local table marks a first sync; the processor is told so it can treat every
			// downloaded reference as new.
			boolean initialSync = ReferenceDTO.getReferenceCount() == 0;
			// Both reference tasks use this one date, read before any download starts, so batches
			// fetched in parallel all query the same modified-since window and pages do not shift
			// under them.
			long modificationDate = ReferenceDTO.getReferenceMaxModificationDate();
			Future<Map<Long, OutputStyleDTO>> outputStyleInfosFuture = syncOutputStyleInfos(token); // returns the output style infos from the server
			Future<Integer> syncFirstReferencesFuture = startSyncFirstReferences(initialSync, modificationDate, token);
			Future<?> syncFoldersFuture = startSyncFolders(token);
			Future<?> downloadLanguagesUserSettingsAndLocalesFuture = startDownloadLanguagesUserSettingsAndLocales(token);
			Future<?> downloadRefTypeAndFieldLabelsFuture = startDownloadRefTypeAndFieldLabels(token);

			// Blocks until the style infos arrive, because choosing which styles to download needs
			// the server's modified timestamps; the other tasks keep running meanwhile.
			List<Future<List<String>>> outputStylesFutures = startSyncOutputStyles(outputStyleInfosFuture.get(), token);

			// The first batch is fetched alone because its response carries the total hit count,
			// which decides how many further page requests to submit.
			List<Future<?>> referenceFutures = startSyncRemainingReferences(syncFirstReferencesFuture.get(), initialSync, modificationDate, token);
			
			// Every future, the output styles' too, is awaited before the first failure is rethrown,
			// so no task is still writing to the local db when this method returns or reports an error.
			referenceFutures.addAll(Arrays.asList(syncFoldersFuture, downloadLanguagesUserSettingsAndLocalesFuture, downloadRefTypeAndFieldLabelsFuture));
			referenceFutures.addAll(outputStylesFutures);
			waitForFutures(referenceFutures);
			// Reported last because it throws if any style could not be processed; reporting
			// earlier would skip the waits on the other tasks.
			waitForOutputStylesAndReportInvalid(outputStylesFutures);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		} finally {
			long t2 = System.currentTimeMillis();
			logger.log(Level.INFO, "synchronized all data", LogFactory.createSynchronizeParams("alldata", t1, t2, null));
		}
	}

	/**
	 * Downloads reference type and field labels for the current language.
	 * @param token user token to use on API calls
	 * @throws RWException
	 */
	public static void downloadRefTypeAndFieldLabels(final String token) throws RWException {
		try {
			startDownloadRefTypeAndFieldLabels(token).get();
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
	}

	private static Future<?> startDownloadRefTypeAndFieldLabels(final String token) {
		return executor.submit(new Callable<Void>() {
			public Void call() throws Exception {
				long t1 = System.currentTimeMillis();
				try {
					class RefTypeLabelsTransJob extends TransJob<Void> {

						@Override
						protected Void trans(SQLiteConnection db)
								throws Throwable {
							// The language is read inside the transaction, from the same
							// connection the labels are written with.
							String language = BibliotechProperties.getLanguage(db);
							List<String> requests = new ArrayList<String>();
							requests.add(RWAPI.buildRefTypeLabelsRequest(token, language));
							requests.add(RWAPI.buildFieldLabelsRequest(token, language));
							Element batchResult = RWAPI.batchRequest(token, requests);
							processRefTypeLabels(batchResult, db);
							processRefTypeFieldLabels(batchResult, db);
							return null;
						}
					}

					SQLiteAPI.getQueue().execute(new RefTypeLabelsTransJob()).complete();
				} catch (Throwable t) {
					ExceptionUtils.handle(t);
				}
				long t2 = System.currentTimeMillis();
				logger.log(Level.INFO, "downloaded ref type and field labels", LogFactory.createSynchronizeParams("reftypeandfieldlabels", t1, t2, null));
				return null;
			}
		});
	}
	
	/**
	 * Downloads languages.
	 * @param token user token to use on API calls
	 * @throws RWException
	 */
	public static void downloadLanguages(String token) throws RWException {
		long t1 = System.currentTimeMillis();
		try {
			List<String> requests = new ArrayList<String>();
			requests.add(RWAPI.buildLanguagesRequest(token));
			Element batchResult = RWAPI.batchRequest(token, requests);
			processLanguages(batchResult);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		long t2 = System.currentTimeMillis();
		logger.log(Level.INFO, "downloaded languages", LogFactory.createSynchronizeParams("languages", t1, t2, null));
	}

	public static boolean isDBSchemaCurrent() throws RWException {
		boolean isCurrent = false;
		try {
			isCurrent = BibliotechVersion.isCurrent();
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return isCurrent;
	}

	public static void updateDBSchema() throws RWException {
		long t1 = System.currentTimeMillis();
		try {
			Set<BibliotechVersion.SchemaChange> neededChanges = BibliotechVersion.neededSchemaChanges();
			SQLiteAPI.updateDBSchema(neededChanges);
			// Data is re-downloaded after the schema change only when a token is stored; without
			// one only the schema is updated.
			String token = BibliotechProperties.getPropertyValue("token");
			if (StringUtils.isNotEmpty(token)) {
				for (BibliotechVersion.SchemaChange schemaChange : neededChanges) {
					switch (schemaChange) {
						// References are synced before folders for this change.
						case REFERENCES:
							syncReferences(token);
							syncFolders(token);
							break;
						case OUTPUTSTYLES:
							syncOutputStyles(token);
					}
				}
			}
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		long t2 = System.currentTimeMillis();
		logger.log(Level.INFO, "downloaded user's references by id", LogFactory.createDownloadParams("update db schema", t1, t2, null));
	}
	
	/**
	 * Downloads references that have been modified on the server and updates the references in the local db.
	 * @param token user token to use on API calls
	 * @throws RWException
	 */
	public static void downloadAllReferences(String token) throws RWException {
		syncReferences(token);
	}
	
	/**
	 * Downloads user's folders from the server.
	 * @param token user token to use on API calls
	 * @throws RWException
	 */
	public static void syncFolders(String token) throws RWException {
		try {
			startSyncFolders(token).get();
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
	}

	private static Future<?> startSyncFolders(final String token) {
		return executor.submit(new Callable<Void>() {
			public Void call() throws Exception {
				long t1 = System.currentTimeMillis();
				logger.log(Level.FINEST, "Synchronizing user's folders.");
				try {
					// Local folders are deleted before the server request, so if the request or
					// parsing fails the folder table is left empty or partly filled.
					FolderDTO.deleteFolders();
					Element response = TelriraFolders.getFolders(token);
					
					Element rwResult = response.getChild("RWResult");
					Element folders = rwResult.getChild("RWFolders"); 
					// -- <RWFolders>
					//	-- <FolderName>folder 1</FolderName>
					List<Element> folderElements = XMLUtil.getElementList(folders);
					for(Element folder : folderElements) {
						FolderDTO.addFolder(folder.getText());
					}
				} catch (Throwable t) {
					ExceptionUtils.handle(t);
				}
				long t2 = System.currentTimeMillis();
				logger.log(Level.INFO, "synchronized folders", LogFactory.createDownloadParams("folders", t1, t2, null));
				return null;
			}
		});
	}

	/**
	 * Downloads the references modified on the server since the latest local modification date, in batches, and adds them to the local database.
	 * @param token user token to use on API calls
	 * @throws RWException
	 */
	public static void syncReferences(String token) throws RWException {
		try {
			boolean initialSync = ReferenceDTO.getReferenceCount() == 0;
			long modificationDate = ReferenceDTO.getReferenceMaxModificationDate();
			int totalHits = startSyncFirstReferences(initialSync, modificationDate, token).get();
			waitForFutures(startSyncRemainingReferences(totalHits, initialSync, modificationDate, token));
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
	}
	
	private static Future<Integer> startSyncFirstReferences(final boolean initialSync, final long modificationDate, final String token) {
		return executor.submit(new Callable<Integer>() {
			public Integer call() throws Exception {
				long t1 = System.currentTimeMillis();
				logger.log(Level.FINER, "Synchronizing user's references.");
				int totalHits = 0;
				int totalReturned = 0;
				int batchSize = RWAPI.getReferenceBatchSize();
				try {
					SyncReferencesStreamProcessor processor = new SyncReferencesStreamProcessor(initialSync);
					// Pages are numbered from 1 on this call.
					TelriraReferences.getReferencesModifiedSince(token, modificationDate, batchSize, 1, processor);
					totalHits = processor.getTotalHits();
					totalReturned = processor.getTotalReturned();
				} catch (Throwable t) {
					ExceptionUtils.handle(t);
				} finally {
					// Logged in finally so the timing is recorded even when the request fails; on
					// failure the task returns a total of 0 and no further pages are requested.
					logger.log(Level.INFO, "synchronized first " + totalReturned + " references (batch 1)", LogFactory.createSynchronizeParams("references", t1, System.currentTimeMillis(), null));
				}
				return totalHits;
			}
		});
	}
	
	private static List<Future<?>> startSyncRemainingReferences(final int totalHits, final boolean initialSync, final long modificationDate, final String token) {
		List<Future<?>> futures = new ArrayList<Future<?>>();
		final int batchSize = RWAPI.getReferenceBatchSize();
		// Number of pages, rounded up: 250 hits with a batch size of 100 gives 3 requests. Page 1
		// is already done, so the loop starts at 2; with 0 hits or at most one page nothing is
		// submitted.
		final long requestCount = Math.round(Math.ceil((double)totalHits / (double)batchSize));
		for (int request = 2; request <= requestCount; request ++) {
			final int currentRequest = request;
			futures.add(executor.submit(new Callable<Void>() {
				public Void call() throws Exception {
					long t1 = System.currentTimeMillis();
					int totalReturned = 0;
					try {
						SyncReferencesStreamProcessor processor = new SyncReferencesStreamProcessor(initialSync);
						TelriraReferences.getReferencesModifiedSince(token, modificationDate, batchSize, currentRequest, processor);
						totalReturned = processor.getTotalReturned();
					} catch (Throwable t) {
						ExceptionUtils.handle(t);
					} finally {
						logger.log(Level.INFO, "synchronized " + totalReturned + " more of " + totalHits + " references (batch " + currentRequest + " of " + requestCount + ")", LogFactory.createSynchronizeParams("references", t1, System.currentTimeMillis(), null));
					}
					return null;
				}
			}));
		}
		return futures;
	}
	
	
	private static void waitForFutures(List<Future<?>> futures)
			throws Exception {
		// Only the first failure is kept and rethrown, and only after every future has been waited
		// on; later failures are dropped.
		Exception firstException = null;
		for (Future<?> f : futures) {
			try {
				f.get();
			} catch (Exception e) {
				if (firstException == null)
					firstException = e;
			}
		}
		if (firstException != null) {
			throw firstException;
		}
	}
	
	/**
	 * 
	 * Updates local references to acknowledge that they were recently used.
	 * 
	 * @param referenceIds
	 * @throws RWException
	 */
	public static void setReferenceAsRecentlyUsed(Collection<String> referenceIds) throws RWException {
		try {
			for(String id : referenceIds) {
				ReferenceDTO.updateReferenceLastUsedTimestamp(id);
			}
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
	}

	public static void setReferenceAsRecentlyUsed(String[] referenceIds) throws RWException {
		try {
			for (String id : referenceIds) {
				ReferenceDTO.updateReferenceLastUsedTimestamp(id);
			}
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
	}
	


	/**
	 * Gets the 5 most recently used local references.
	 * 
	 * @return xml string containing recent references
	 */
	public static String getRecentlyUsedReferences() throws RWException {
		String xml = null;
		try {
			// Five is the fixed size of the recently used list; getRecentlyUsedOutputStyles uses
			// the same limit.
			xml = ReferenceDTO.getRecentlyUsedReferences(5);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}
	
	/**
	 * Gets local reference count.
	 * 
	 * @return reference count
	 */
	public static int getReferenceCount() throws RWException {
		int count = 0;
		try {
			count = ReferenceDTO.getReferenceCount();
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return count;
	}

	/**
	 * Gets reference count matching search parameters from local db.
	 * 
	 * @return reference count
	 */
	public static int getSearchCount(String searchString) throws RWException {
		int count = 0;
		try {
			count = ReferenceDTO.getSearchCount(searchString);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return count;
	}
	
	/**
	 * Gets all local references from the local db as xml. NOTE: This should be used for testing only due to speed restrictions.
	 * 
	 * @return xml string containing references
	 */
	public static String getLocalReferenceListAsXML() throws RWException {
		String xml = null;
		try {
			xml = ReferenceDTO.getLocalReferenceListAsXML();
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}
	
	/**
	 * Gets single local reference as xml string.
	 * 
	 * @param referenceId reference id
	 * @return xml string containing reference
	 */
	public static String getLocalReferenceAsXML(String referenceId) throws RWException {
		String xml = null;
		try {
			xml = ReferenceDTO.getSubsetReferenceAsXMLString(referenceId);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}
	
	/**
	 * Gets single local reference's full view html.
	 * 
	 * @param referenceId reference id
	 * @return string containing html
	 */
	public static String getFullViewHTML(String referenceId) throws RWException {
		String html = null;
		try {
			html = FullViewGenerator.generate(referenceId);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return html;
	}

	/**
	 * Gets a page of the references that are not in a folder as xml string.
	 */
	
	public static String getTopLevelReferences(int start, int pageSize) throws RWException {
		String xml = null;
		try {
			xml = ReferenceDTO.getTopLevelReferences(start, pageSize);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}
	
	
	/**
	 * Gets a page of references from local db in specified folder as xml string.
	 * 
	 * @param fullFolderName reference's full folder name including hierarchy
	 * @param start first result to return
	 * @param pageSize number of results to return
	 * @return xml string containing references
	 */
	public static String getFolderReferences(String fullFolderName, int start, int pageSize) throws RWException {
		String xml = null;
		try {
			xml = ReferenceDTO.getFolderReferences(fullFolderName, start, pageSize);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}

	/**
	 * Gets references from local db, optionally after applying a search, sorted by the named sort option.
	 *
	 * @param option name of the sort option
	 * @param ascending whether the results should be sorted ascending (true) or descending (false)
	 * @param searchString null or a search string
	 * @return xml string containing references
	 */
	public static String getReferences(String option, boolean ascending, String searchString, int start, int pageSize) throws RWException {
		// valueOf throws IllegalArgumentException for an unknown name; this happens outside the
		// try, so it is not passed through ExceptionUtils.handle.
		return getReferences(SortOption.valueOf(option), ascending, searchString, start, pageSize);
	}

	/**
	 * Gets all references from local db, optionally after applying a search.
	 *
	 * @param option option to sort by
	 * @param ascending whether the results should be sorted ascending (true) or descending (false)
	 * @param searchString null or a search string. if specified, results from the search will be returned ordered by the Sort Option.
	 * @return xml string containing references
	 */
	public static String getReferences(SortOption option, boolean ascending, String searchString, int start, int pageSize) throws RWException {
		String xml = null;
		try {
			// Only null skips the search; an empty string still goes through searchReferences.
			if(searchString == null) {
				xml = ReferenceDTO.getSortedReferences(option, ascending, start, pageSize);
			} else {
				xml = ReferenceDTO.searchReferences(option, searchString, ascending, start, pageSize);
			}
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}

	/**
	 * Gets all references from local db, optionally after applying a search.
	 * 
	 * @param option option to sort by
	 * @param ascending whether the results should be sorted ascending (true) or descending (false)
	 * @param searchString null or a search string. if specified, results from the search will be returned ordered by the Sort Option.
	 * @return xml string containing references
	 */
	public static String getLocalReferences(SortOption option, boolean ascending, String searchString) throws RWException {
		String xml = null;
		try {
			if(searchString == null) {
				xml = ReferenceDTO.getSortedReferences(option, ascending);
			} else {
				xml = ReferenceDTO.searchReferences(option, searchString, ascending);
			}
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}
	
	public static String getFoldersAsXML() throws RWException {
		String xml = null;
		try {
			xml = ReferenceDTO.getFoldersAsXML(false);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}
	public static String getFoldersWithCountsAsXML() throws RWException {
		String xml = null;
		try {
			xml = ReferenceDTO.getFoldersAsXML(true);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}
	
	/**
	 * Gets list of local folders in local db as xml string.
	 * 
	 * @return xml string containing folders
	 */
	public static String getLocalFolderListAsXML() throws RWException {
		String xml = null;
		try {
			xml = ReferenceDTO.getLocalFolderListAsXML();
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}
	
	/**
	 * Gets single local output style as xml string.
	 * 
	 * @param outputStyleId output style id
	 * @return xml string containing output style
	 */
	public static String getLocalOutputStyleAsXML(long outputStyleId) throws RWException {
		String xml = null;
		try {
			xml = OutputStyleDTO.getLocalOutputStyleXML(outputStyleId);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}

	public static void setOutputStyleAsRecentlyUsed(long outputStyleId) throws RWException{
		try {
			OutputStyleDTO.updateOutputStyleLastUsedTimestamp(outputStyleId);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
	}

	/**
	 * Returns a list of all output styles. 
	 * 
	 * @return xml string containing a list of outputstyles
	 */
	public static String getLocalOutputStyleListAsXML() throws RWException {
		String xml = null;
		try {
			xml = OutputStyleDTO.getOutputStyles();
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}

	/**
	 * Returns a list of recently used output styles. 
	 * 
	 * @return xml string containing a list of outputstyles
	 */
	public static String getRecentlyUsedOutputStyles() throws RWException {
		String xml = null;
		try {
			xml = OutputStyleDTO.getRecentlyUsedOutputStyles(5);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}

	/**
	 * Returns a list of popular output styles. 
	 * 
	 * @return xml string containing a list of outputstyles
	 */
	public static String getPopularOutputStyles() throws RWException {
		String xml = null;
		try {
			xml = OutputStyleDTO.getOutputStyles(OutputStyleType.POPULAR);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}

	/**
	 * Returns a list of user specific output styles. 
	 * 
	 * @return xml string containing a list of outputstyles
	 */
	public static String getUserSpecificOutputStyles() throws RWException {
		String xml = null;
		try {
			xml = OutputStyleDTO.getOutputStyles(OutputStyleType.USERSPECIFIC);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}

	/**
	 * Returns a list of site specific output styles. 
	 * 
	 * @return xml string containing a list of outputstyles
	 */
	public static String getSiteSpecificOutputStyles() throws RWException {
		String xml = null;
		try {
			xml = OutputStyleDTO.getOutputStyles(OutputStyleType.SITESPECIFIC);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}

	/**
	 * Returns a list of favorite output styles. 
	 * 
	 * @return xml string containing a list of outputstyles
	 */
	public static String getFavoriteOutputStyles() throws RWException {
		String xml = null;
		try {
			xml = OutputStyleDTO.getOutputStyles(OutputStyleType.FAVORITE);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}
	
	/**
	 * Adds or updates output styles in the local db.
	 */
	public static synchronized void syncOutputStyles(String token) throws RWException {
		long t1 = System.currentTimeMillis();
		try {
			Map<Long, OutputStyleDTO> outputStyleInfos = syncOutputStyleInfos(token).get();
			waitForOutputStylesAndReportInvalid(startSyncOutputStyles(outputStyleInfos, token));
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		logger.log(Level.INFO, "finished synchronizing all outputstyles", LogFactory.createSynchronizeParams("outputstyles", t1, System.currentTimeMillis(), null));
	}

	private static Future<Map<Long, OutputStyleDTO>> syncOutputStyleInfos(final String token) {
		return executor.submit(new Callable<Map<Long, OutputStyleDTO>>() {
			public Map<Long, OutputStyleDTO> call() throws Exception {
				long t1 = System.currentTimeMillis();
				logger.log(Level.FINER, "Synchronizing user's OutputStyle Infos");
				List<Long> allIds = new LinkedList<Long>();
				Map<Long, OutputStyleDTO> outputStyleInfos = TelriraOutputStyles.getOutputStyleInfoUsingBatch(token);
				for (OutputStyleDTO outputStyleInfo:outputStyleInfos.values()) {
					allIds.add(outputStyleInfo.getId());
				}
				// Delete any output styles from the local db that no longer exist on the server.
				for(int id : OutputStyleDTO.getOutputStyleIds()){
					// The local ids are ints and the server ids are Longs; boxing to Long is
					// needed, because an Integer never equals a Long in contains().
					if(!allIds.contains(new Long(id))){
						logger.log(Level.INFO, "Output Style #"+id+" was not found on the server, deleting from local db");
						OutputStyleDTO.deleteOutputStyle(id);
					}
				}
				logger.log(Level.INFO, "synchronized outputstyle infos", LogFactory.createSynchronizeParams("outputstyles", t1, System.currentTimeMillis(), null));
				return outputStyleInfos;
			}
		});
	}
	
	private static List<Future<List<String>>> startSyncOutputStyles(final Map<Long, OutputStyleDTO> outputStyleInfos, final String token) {
		List<Future<List<String>>> futures = new ArrayList<Future<List<String>>>();
		
		try {
			LinkedList<Long> allDownloadIds = new LinkedList<Long>();
			for (OutputStyleDTO outputStyleInfo:outputStyleInfos.values()) {
				// A style is downloaded only when the local modified date is older than the
				// server's, so unchanged styles are skipped. This assumes a style absent locally
				// reports a date lower than any server timestamp.
				long modified = OutputStyleDTO.getLocalOutputStyleModifiedDate(outputStyleInfo.getId());
				if (modified < outputStyleInfo.getModifiedTimestamp()) {
					allDownloadIds.add(outputStyleInfo.getId());
				}
			}
			int request = 0;
			final int allCount = allDownloadIds.size();
			final int batchSize = RWAPI.getOutputstyleBatchSize();
			// Computed before the polling loop drains the list; for example 23 styles with a batch
			// size of 10 give 3 requests of 10, 10 and 3.
			final long requestCount = Math.round(Math.ceil((double) allDownloadIds.size() / (double) batchSize));
			while (!allDownloadIds.isEmpty()) {
				// A fresh list for each batch, because the submitted task reads it later from
				// another thread.
				final List<Long> currentDownloadIds = new ArrayList<Long>();
				for (int i = 0; !allDownloadIds.isEmpty() && i < batchSize; i++) {
					// poll removes ids from the head, so each id falls into exactly one batch and
					// the while loop ends once the list is empty.
					currentDownloadIds.add(allDownloadIds.poll());
				}
				request++;
				final int currentRequest = request;
				futures.add(executor.submit(new Callable<List<String>>() {
					public List<String> call() throws Exception {
						long t1 = System.currentTimeMillis();
						SyncOutputStylesStreamProcessor processor = new SyncOutputStylesStreamProcessor(outputStyleInfos);
						try {
							TelriraOutputStyles.getOutputStylesUsingBatch(token, currentDownloadIds, processor);
						} catch (Throwable t) {
							ExceptionUtils.handle(t);
						}
						logger.log(Level.INFO, "synchronized " + currentDownloadIds.size() + " of " + allCount + " outputstyles ["+StringUtils.join(currentDownloadIds, ", ")+"] (batch " + currentRequest + " of " + requestCount + ")", LogFactory.createSynchronizeParams("outputstyles", t1, System.currentTimeMillis(), null));
						// Returned even when the request failed, since the handler above catches
						// the error; the ids the processor could not handle are returned for the
						// combined report.
						return processor.getInvalidOutputStyles();
					}
				}));
			}
		} catch (Throwable t) {
			// Failures while planning batches are logged, not rethrown; the futures submitted so
			// far are still returned and awaited.
			ExceptionUtils.log(t);
		}
		return futures;
	}

	private static void waitForOutputStylesAndReportInvalid(List<Future<List<String>>> futures) throws Exception {
		Exception firstException = null;
		List<String> combined = new ArrayList<String>();
		for (Future<List<String>> f : futures) {
			try {
				combined.addAll(f.get());
			} catch (Exception e) {
				if (firstException == null)
					firstException = e;
			}
		}
		if (firstException != null) {
			throw firstException;
		}
		// Runs only when every future succeeded. Invalid styles from all batches go into one
		// RWException, code INVALID_OUTPUT_STYLE, e.g. "Unable to process 2 output styles: a, b".
		if (combined.size() > 0) {
			StringBuilder message = new StringBuilder().append("Unable to process ").append(combined.size()).append(" output style");
			if (combined.size() > 1) {
				message.append('s');
			}
			message
				.append(": ")
				.append(StringUtils.join(combined, ", "));
			throw new RWException(message.toString(), ExceptionUtils.INVALID_OUTPUT_STYLE);
		}
	}

	/**
	 * Gets list of languages in xml format.
	 * 
	 * @return xml language list
	 */
	public static String getLanguagesXML() throws RWException {
		String xml = null;
		try {
			xml = LanguageDTO.getLanguagesXML();
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return xml;
	}
	
	/**
	 * Gets current language that the UI should operate in.
	 * 
	 * @return language
	 */
	public static String getLanguage() throws RWException {
		String language = null;
		try {
			language = BibliotechProperties.getLanguage();
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return language;
	}

	/**
	 * Sets the language for the user and downloads the reference and field type labels if the user's token is available.
	 * @param language ISO-639-1 two-character locale
	 */
	public static void setLanguage(String language) throws RWException {
		setLanguage(language, true);
	}

	/**
	 * Sets the language for the user.
	 * @param language ISO-639-1 two-character locale
	 * @param autoDownload if true, we will attempt to download the new reference and field type labels for this locale, if the user's token is available.
	 */
	public static void setLanguage(String language, boolean autoDownload) throws RWException {
		try {
			BibliotechProperties.setPropertyValue("language", language);
			if(autoDownload) {
				String token = BibliotechProperties.getPropertyValue("token");
				// Labels are fetched only when a token is stored; otherwise only the language
				// property changes.
				if (StringUtils.isNotEmpty(token)) {
					downloadRefTypeAndFieldLabels(token);
				}
			}
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
	}
	/**
	 * Sets user folder syncing preference.
	 * 	 
	 * @param autosync whether folders should be synced automatically
	 */
	public static void setAutoSyncFoldersPreference(boolean autosync) throws RWException  {
		try {
			BibliotechProperties.setPropertyValue("auto_sync_folders", autosync);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
	}
	
	/**
	 * Gets user folder syncing preference.
	 * 
	 * @return true if folders should be synced automatically, false otherwise
	 */
	public static boolean getAutoSyncFoldersPreference() throws RWException  {
		boolean autoSyncFolders = false;
		try {
			// Defaults to true when the preference has never been stored.
			autoSyncFolders = BibliotechProperties.getPropertyValueBoolean("auto_sync_folders", true);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return autoSyncFolders;
	}
	
	public static String getUsername() throws RWException {
		String username = null;
		try {
			username = BibliotechProperties.getPropertyValue("username");
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return username;
	}
	
	/**
	 * Checks db for the status of whether Instant Formatting is enabled or disabled.
	 *	 
	 * @return true if Instant Formatting is enabled or false if it is not
	 */
	public static boolean getInstantFormatPreference() throws RWException {
		boolean instantFormat = false;
		try {
			instantFormat = BibliotechProperties.getPropertyValueBoolean("instantformatting");
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return instantFormat;
	}
	
	/**
	 * Sets the Instant Formatting preference.
	 *
	 * @param instantFormat preference to store in database
	 */
	public static void setInstantFormatPreference(boolean instantFormat) throws RWException {
		try {
			BibliotechProperties.setPropertyValue("instantformatting", instantFormat);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
	}
	
	public static List<Long> getReferenceTypeIds() throws RWException {
		List<Long> referenceTypeIds = null;
		try {
			referenceTypeIds = ReferenceTypeDTO.getReferenceTypeIds();
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return referenceTypeIds;
	}

	public static String getReferenceTypeFieldLabels(int referenceTypeId) throws RWException {
		String s = null;
		try {
			s = SQLiteAPI.getReferenceTypeFieldLabels(referenceTypeId);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return s;
	}

	public static String getReferenceTypeLabel(int referenceTypeId) throws RWException {
		String s = null;
		try {
			s = ReferenceTypeDTO.getReferenceTypeLabel(referenceTypeId);
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}
		return s;
	}
	
	private static void processRefTypeLabels(Element batchResult, SQLiteConnection db) throws Exception {
		// replace the reference_type table contents with the downloaded type labels.
		db.exec("delete from reference_type");
		Element result = RWAPIUtil.findBatchedResult("properties", "typelabels", batchResult);
		
		List<Element> referenceElements = XMLUtil.getElementList(result.getChild("PropertiesResult"));
		for(Element re : referenceElements){
			Element rt = re.getChild("rt");
			ReferenceTypeDTO referenceType = new ReferenceTypeDTO();
			referenceType.xmlInit(rt);
			ReferenceTypeDTO.addReferenceType(referenceType, db);
		}
	}
	
	private static void processRefTypeFieldLabels(Element batchResult, SQLiteConnection db) throws Exception {
		Element fieldLabelsResult = RWAPIUtil.findBatchedResult("outputstyle", "fieldlabels", batchResult);
		List<Element> referenceElements = XMLUtil.getElementList(fieldLabelsResult.getChild("PropertiesResult"));
		// The field labels are read from the batch before the table is cleared, so a parse failure
		// on the result does not reach the delete.
		db.exec("delete from reference_type_field");
		for(Element re : referenceElements) {
			ReferenceTypeFieldDTO.addFields(re, db);
			// The type's labels element is kept whole for getReferenceTypeFieldLabels.
			SQLiteStatement update = db.prepare("update reference_type set field_labels_xml = ? where type_ord = ?");
			update.bind(1, XMLUtil.pretty(re));
			update.bind(2, NumberUtils.toInt(re.getChild("rt").getAttributeValue("typeOrd")));
			update.step();
			update.dispose();
		}
	}
	
	private static Future<?> startDownloadLanguagesUserSettingsAndLocales(final String token) {
		return executor.submit(new Callable<Void>() {
			public Void call() throws Exception {
				long t1 = System.currentTimeMillis();
				try {
					List<String> requests = new ArrayList<String>();
					requests.add(RWAPI.buildLanguagesRequest(token));
					requests.add(RWAPI.buildUserSettingsRequest(token));
					requests.add(RWAPI.buildSortLocalesRequest(token));
					Element batchResult = RWAPI.batchRequest(token, requests);
					processLanguages(batchResult);
					processUserSettingsAndLocales(batchResult);
				} catch (Throwable t) {
					ExceptionUtils.handle(t);
				}
				logger.log(Level.INFO, "downloaed languages, user settings, and locales", LogFactory.createSynchronizeParams("languages_usersettings_locales", t1, System.currentTimeMillis(), null));
				return null;
			}
		});
	}
	
	private static void processLanguages(final Element batchResult) throws Exception {
		SQLiteAPI.getQueue().execute(new TransJob<Void>() {
			@Override
			protected Void trans(SQLiteConnection db)
					throws Throwable {
				Element result = RWAPIUtil.findBatchedResult("properties", "languages", batchResult);
				Element properties = result.getChild("PropertiesResult");
				
				// Replaces all languages inside one queued job; complete() below blocks until it
				// has run.
				db.exec("delete from language");
				for(Element le : XMLUtil.getElementList(properties)) {
					LanguageDTO language = new LanguageDTO(le.getAttributeValue("code"), le.getAttributeValue("name"));
					LanguageDTO.addLanguage(language, db);
				}
				return null;
			}
		}).complete();
	}
	
	private static void processUserSettingsAndLocales(final Element batchResult) throws Exception {
		Element userResult = RWAPIUtil.findBatchedResult("user", "getsettings", batchResult);
		Element settings = userResult.getChild("RWSettings");
		// A missing or non-numeric sortCollationID becomes 0 through NumberUtils.toInt.
		final int sortCollationID = NumberUtils.toInt(settings.getChildText("sortCollationID"));
		
		Element sortLocalesResult = RWAPIUtil.findBatchedResult("properties", "sortlocales", batchResult);;
		Element locales = sortLocalesResult.getChild("PropertiesResult");
		
		String locale = null;
		for(Element le : XMLUtil.getElementList(locales)) {
			int localeId = NumberUtils.toInt(le.getAttributeValue("id"));
			// The first locale whose id matches wins; a locale with a missing id also parses to 0
			// and matches a collation id of 0.
			if(sortCollationID == localeId) {
				locale = le.getAttributeValue("iso639-1");
				break;
			}
		}
		// Stays null when no sort locale id matches the user's collation id, and null is then
		// stored as the locale.
		BibliotechProperties.setPropertyValue("locale", locale);
	}
}
