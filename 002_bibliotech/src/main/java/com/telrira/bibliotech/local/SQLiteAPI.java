/*
 * Owns the single SQLiteQueue through which the local database is reached, along with the jobs
 * that create, upgrade or drop its tables. The database file comes from an override path if one is
 * set, otherwise from a name chosen by the add-in mode; changing the override restarts the queue
 * on the new file. Each public operation wraps its work in a TransJob, runs it on the current
 * queue and blocks on complete(). updateDBSchema drops the tables affected by each needed change
 * and recreates them all through initLocalStorage(db). It then restores any saved properties and
 * records the build version.
 */
package com.telrira.bibliotech.local;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.telrira.bibliotech.SystemGateway;
import com.telrira.bibliotech.local.model.BibliotechProperties;
import com.telrira.bibliotech.local.model.FolderDTO;
import com.telrira.bibliotech.local.model.LanguageDTO;
import com.telrira.bibliotech.local.model.OutputStyleDTO;
import com.telrira.bibliotech.local.model.ReferenceDTO;
import com.telrira.bibliotech.local.model.ReferenceTypeDTO;
import com.telrira.bibliotech.local.model.ReferenceTypeFieldDTO;
import com.telrira.bibliotech.logging.LogFactory;
import com.telrira.bibliotech.util.BibliotechVersion;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLiteAPI {
	private static final String WNC_DB = "wnc.db";
	private static final String FFW_DB = "ffw.db";
	private static SQLiteQueue queue;
	private static Logger logger = LogFactory.getLogger("SQLiteAPI");

	static {
		Logger.getLogger("com.almworks.sqlite4java").setLevel(Level.OFF);
		logger.log(Level.FINE, "Database file location = " + getAbsoluteDBPath());

		resetQueue();
	}

	private static String dbFileOverride = null;

	public static String getDBLocation() {
		if (dbFileOverride != null) {
			return dbFileOverride;
		}

		String baseDBName = null;
		// Any mode other than "wnc" or "ffw" throws; when this happens during the static block,
		// class initialization fails.
		if (SystemGateway.getAddinMode().equals("wnc")) {
			baseDBName = WNC_DB;
		} else if (SystemGateway.getAddinMode().equals("ffw")) {
			baseDBName = FFW_DB;
		} else {
			throw new RuntimeException("Invalid Addin Mode");
		}

		return SystemGateway.buildDataFilePath(baseDBName);
	}

	public static void dbFileOverrideReset() {
		dbFileOverride = null;
		resetQueue();
	}

	/**
	 * Jobs submitted after this call run against the new file, while pending jobs finish on the
	 * old queue first.
	 */
	public static void dbFileOverride(String dbLocation) {
		dbFileOverride = dbLocation;
		resetQueue();
	}

	public static String getAbsoluteDBPath() {
		String path = new File(getDBLocation()).getAbsolutePath();
		return path;
	}

	/**
	 * Synchronized so that two resets cannot interleave their stop and start.
	 */
	public synchronized static void resetQueue() {
		if (queue != null && !queue.isStopped()) {
			// flush the queue first
			queue.stop(true); // will block until the pending transactions
								// complete
		}

		queue = new SQLiteQueue(new File(getDBLocation())) {
			// Runs for each connection the queue opens: temp tables are kept in memory, there is
			// no waiting for disk syncs, and there is no rollback journal.
			protected void initConnection(SQLiteConnection db) throws SQLiteException {
				try {
					// note: these pragmas are connection specific
					db.exec("PRAGMA TEMP_STORE=2;");
					db.exec("PRAGMA synchronous=OFF;");
					db.exec("PRAGMA journal_mode=OFF;");

				} catch (Exception e) {
					// Failures are ignored
				}
			}
		};
		queue.start();
	}

	/**
	 * Callers fetch the queue on every call, so they always use the one installed by the latest
	 * reset.
	 */
	public static SQLiteQueue getQueue() throws Exception {
		return queue;
	}

	public static String getReferenceTypeFieldLabels(final long referenceTypeId) throws Exception {
		TransJob<String> job = new TransJob<String>() {
			@Override
			protected String trans(SQLiteConnection db) throws Throwable {
				String labelsXML = null;
				// Returns null if no row has this type ordinal; otherwise the blob is decoded as
				// UTF-8.
				String sql = "select field_labels_xml from reference_type where type_ord = ?";
				SQLiteStatement select = db.prepare(sql);
				select.bind(1, referenceTypeId);

				try {
					if (select.step()) {
						labelsXML = new String(select.columnBlob(0), "UTF-8");
					}
				} finally {
					// The statement is released even if reading the blob fails.
					select.dispose();
				}
				return labelsXML;
			}
		};

		return getQueue().execute(job).complete();
	}

	public static void initLocalStorage() throws Exception {
		final class InitLocalStorageJob extends TransJob<Void> {
			@Override
			protected Void trans(SQLiteConnection db) throws Throwable {
				initLocalStorage(db);
				return null;
			}
		}

		getQueue().execute(new InitLocalStorageJob()).complete();
	}

	/**
	 * updateDBSchema calls this directly inside its own job to recreate the tables it dropped.
	 */
	public static void initLocalStorage(SQLiteConnection db) throws Exception {
		ReferenceDTO.createSchema(db);
		FolderDTO.createSchema(db);
		OutputStyleDTO.createSchema(db);
		ReferenceTypeDTO.createSchema(db);
		ReferenceTypeFieldDTO.createSchema(db);
		LanguageDTO.createSchema(db);
		BibliotechProperties.createSchema(db);
		// store the current version

		BibliotechProperties.setPropertyValue("version", BibliotechVersion.getBuildVersion(), db);
		logger.log(Level.FINE, "Created all tables");
	}

	public static void updateDBSchema() throws Exception {
		Set<BibliotechVersion.SchemaChange> neededChanges = BibliotechVersion.neededSchemaChanges();

		updateDBSchema(neededChanges);
	}

	public static void updateDBSchema(final Set<BibliotechVersion.SchemaChange> neededChanges) throws Exception {
		TransJob<Void> purgeDbJob = new TransJob<Void>() {
			@Override
			protected Void trans(SQLiteConnection db) throws Throwable {
				// Set only by the PROPERTIES change; null means there is nothing to restore.
				Map<String, String> currentProperties = null;
				logger.info("Upgrading from " + BibliotechVersion.getLocalVersion(db) + " to " + BibliotechVersion.getBuildVersion() + ", neededChanges = "
						+ neededChanges);
				for (BibliotechVersion.SchemaChange schemaChange : neededChanges) {
					switch (schemaChange) {
					case REFERENCES: {
						ReferenceDTO.dropSchema(db);
						FolderDTO.dropSchema(db);
						logger.log(Level.INFO, "Dropped reference and folder tables due to schema change");
						break;
					}
					case REFERENCE_TYPES: {
						ReferenceTypeDTO.dropSchema(db);
						ReferenceTypeFieldDTO.dropSchema(db);
						logger.log(Level.INFO, "Dropped reference type and field tables due to schema change");
						break;
					}
					case OUTPUTSTYLES: {
						OutputStyleDTO.dropSchema(db);
						logger.log(Level.INFO, "Dropped outputstyle table due to schema change");
						break;
					}
					case PROPERTIES: {
						// Store all the properties to restore them later
						currentProperties = BibliotechProperties.getProperties(db);

						// Drop properties table
						BibliotechProperties.dropSchema(db);
						logger.log(Level.INFO, "Dropped properties table and index due to schema change");
						break;
					}
					case LANGUAGES: {
						LanguageDTO.dropSchema(db);
						logger.log(Level.INFO, "Dropped language table due to schema change");
						break;
					}
					// Unlike the other changes, this one alters a table in place instead of
					// dropping it.
					case REFERENCE_ID_TYPE:
						// Alter the type of the reference id column
						ReferenceDTO.convertToStringIdSchema(db);
						break;
					}
				}

				// Recreate the dropped tables
				initLocalStorage(db);

				// Restore cached properties
				if (currentProperties != null) {
					// Restoring also writes back the old "version" value, which is why the build
					// version is stored again afterwards.
					for (Map.Entry<String, String> entry : currentProperties.entrySet()) {
						String value = entry.getValue();
						// The token was read as stored, encrypted; setPropertyValue would encrypt it again.
						if (BibliotechProperties.TOKEN_PROP.equals(entry.getKey())
								&& Boolean.parseBoolean(currentProperties.get(BibliotechProperties.TOKEN_ENCRYPTED_PROP))) {
							value = BibliotechProperties.decrypt(value);
						}
						BibliotechProperties.setPropertyValue(entry.getKey(), value, db);
					}
				}
				BibliotechProperties.setPropertyValue("version", BibliotechVersion.getBuildVersion(), db);

				return null;
			}
		};
		getQueue().execute(purgeDbJob).complete();
	}

	/**
	 * Drops all seven tables without recreating them, so initLocalStorage has to run before the
	 * tables are used again.
	 */
	public static void purgeLocalStorage() throws Exception {
		final class PurgeLocalStorageJob extends TransJob<Void> {
			// Purge everything
			@Override
			protected Void trans(SQLiteConnection db) throws Throwable {
				ReferenceDTO.dropSchema(db);
				FolderDTO.dropSchema(db);
				ReferenceTypeDTO.dropSchema(db);
				ReferenceTypeFieldDTO.dropSchema(db);
				OutputStyleDTO.dropSchema(db);
				BibliotechProperties.dropSchema(db);
				LanguageDTO.dropSchema(db);
				logger.log(Level.FINE, "Dropped all tables from " + getDBLocation());
				return null;
			}
		}

		getQueue().execute(new PurgeLocalStorageJob()).complete();
	}
}
