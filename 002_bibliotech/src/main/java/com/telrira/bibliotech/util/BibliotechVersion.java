/*
 * Reports the build version packaged with the program and the version recorded in the local
 * properties store, and compares dotted version strings part by part as numbers. That comparison
 * also drives neededSchemaChanges. It unions the schema areas of every registered version newer
 * than the stored one, so a caller migrates only the areas that changed.
 */
package com.telrira.bibliotech.util;

import com.almworks.sqlite4java.SQLiteConnection;
import com.telrira.bibliotech.local.model.BibliotechProperties;

import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class BibliotechVersion {

	private static Properties buildProperties;
	
	/**
	 * Loads build.properties from the system class loader on the first call and caches it; later
	 * calls reuse the same Properties.
	 */
	public static String getBuildVersion() throws Exception {
		if(buildProperties == null) {
			try (InputStream stream = ClassLoader.getSystemResourceAsStream("build.properties")) {
				buildProperties = new Properties();
				buildProperties.load(stream);
			}
		}
		
		return buildProperties.getProperty("version");
	}
	
	/**
	 * Uses plain string equality, so "4.2" and "4.2.0" count as different here even though
	 * lessThan treats them as equal.
	 */
	public static boolean isCurrent() throws Exception {
		return getBuildVersion().equals(getLocalVersion());
	}
	
	public static String getLocalVersion() {
		String localVersion = null;
		try {
			localVersion = BibliotechProperties.getPropertyValue("version");
		} catch(Exception e) {
		}
		
		if(StringUtils.isEmpty(localVersion)) localVersion = "0.0.0.0";
		
		return localVersion;
	}
	
	public static String getLocalVersion(SQLiteConnection db) {
		String localVersion = null;
		try {
			localVersion = BibliotechProperties.getPropertyValue("version", db);
		} catch(Exception e) {
		}
		
		if(StringUtils.isEmpty(localVersion)) localVersion = "0.0.0.0";
		
		return localVersion;
	}
	
	public static enum SchemaChange {
		REFERENCES, REFERENCE_TYPES, OUTPUTSTYLES, PROPERTIES, LANGUAGES, REFERENCE_ID_TYPE;
	}
	
	private static final Map<String,List<SchemaChange>> SCHEMA_CHANGES = new LinkedHashMap<String,List<SchemaChange>>();
	
	static {
		addSchemaChange("4.0.0.0", SchemaChange.values());
		addSchemaChange("4.0.0.1", SchemaChange.PROPERTIES);
		addSchemaChange("4.0.0.2", SchemaChange.OUTPUTSTYLES);
		addSchemaChange("4.0.0.3", SchemaChange.REFERENCE_TYPES);
		addSchemaChange("4.0.0.4", SchemaChange.LANGUAGES);
		addSchemaChange("4.0.0.6", SchemaChange.PROPERTIES);
		addSchemaChange("4.2", SchemaChange.REFERENCE_ID_TYPE, SchemaChange.REFERENCE_TYPES);
	}
	
	private static void addSchemaChange(String version, SchemaChange...changes) {
		SCHEMA_CHANGES.put(version, Arrays.asList(changes));
	}
	
	public static Set<SchemaChange> neededSchemaChanges() {
		EnumSet<SchemaChange> neededChanges = EnumSet.noneOf(SchemaChange.class);
		int[] localParts = localVersionParts();
		for(Map.Entry<String,List<SchemaChange>> entry : SCHEMA_CHANGES.entrySet()) {
			int[] changeParts = versionParts(entry.getKey());
			if(lessThan(localParts, changeParts)) {
				neededChanges.addAll(entry.getValue());
			}
		}
		return neededChanges;
	}
	
	static int[] versionParts(String version) {
		String[] strings = version.split("\\.");
		int[] ints = new int[strings.length];
		for(int i = 0; i < strings.length; i++) {
			// Non-numeric parts become 0 through NumberUtils.toInt, so "4.x" reads as [4, 0].
			ints[i] = NumberUtils.toInt(strings[i].trim());
		}
		return ints;
	}
	
	public static boolean lessThan(String localParts, String changeParts) {
		return lessThan(versionParts(localParts), versionParts(changeParts));
	}
	
	static boolean lessThan(int[] localParts, int[] changeParts) {
		int length = Math.max(localParts.length, changeParts.length);
		for(int i = 0; i < length; i++) {
			int localPart = 0;
			if(i < localParts.length) {
				localPart = localParts[i];				
			}
			int changePart = 0;
			if(i < changeParts.length) {
				changePart = changeParts[i];
			}
			if(localPart < changePart) return true;
			if(localPart > changePart) return false;
		}
		return false;
	}
	
	private static int[] localVersionParts() {
		return versionParts(getLocalVersion());
	}
}
