/*
 * Holds one reference type, a numeric ordinal paired with a label, and reads and writes it in the
 * reference_type SQLite table. The read methods run as TransJob work on SQLiteAPI's queue and
 * return the job's result from complete(). addReferenceType, createSchema and dropSchema instead
 * run on a connection that the caller supplies.
 */
package com.telrira.bibliotech.local.model;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;
import com.telrira.bibliotech.local.SQLiteAPI;
import com.telrira.bibliotech.local.TransJob;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class ReferenceTypeDTO implements Loggable {
	
	private int typeOrd;
	private String typeLabel;
	
	public ReferenceTypeDTO() {
	}
	
	public ReferenceTypeDTO(int typeOrd, String typeLabel) {
		this.typeOrd = typeOrd;
		this.typeLabel = typeLabel;
	}

	public int getTypeOrd() {
		return typeOrd;
	}

	public void setTypeOrd(int typeOrd) {
		this.typeOrd = typeOrd;
	}

	public void setTypeLabel(String typeLabel) {
		this.typeLabel = typeLabel;
	}

	public String getTypeLabel() {
		return typeLabel;
	}
	
	public String toString() {
		return typeOrd + ":" + typeLabel;
	}
	
	public String getLogInfo() {
		return toString();
	}

	public void xmlInit(Element xml) {
		// NumberUtils.toInt gives 0 when the attribute is missing or not numeric, so <x
		// typeOrd="3">Book</x> yields ordinal 3 and label "Book", but a bad ordinal silently
		// becomes 0.
		typeOrd = NumberUtils.toInt(xml.getAttributeValue("typeOrd"));
		typeLabel = xml.getText();
	}

	public static ReferenceTypeDTO getReferenceType(final int typeOrd) throws Exception {
		return SQLiteAPI.getQueue().execute(new TransJob<ReferenceTypeDTO>() {
			@Override
			protected ReferenceTypeDTO trans(SQLiteConnection db) throws Throwable {
				ReferenceTypeDTO rt = null;
				// select * is read by position: type_ord is column 0 and type_label is column 1,
				// and the third column, field_labels_xml, is ignored. With no matching row the
				// result stays null.
				SQLiteStatement select = db.prepare("select * from reference_type where type_ord = ?");
				select.bind(1, typeOrd);
				if (select.step())
					rt = new ReferenceTypeDTO(select.columnInt(0), select.columnString(1));
				select.dispose();
				return rt;
			}
		}).complete();
	}
	
	/**
	 * Only two columns are written, so field_labels_xml stays null. type_ord is the primary key,
	 * so inserting an existing ordinal makes step() throw, and the finally block still disposes
	 * the statement.
	 */
	public static void addReferenceType(final ReferenceTypeDTO referenceType, SQLiteConnection db) throws Exception {
		SQLiteStatement insert = db.prepare("INSERT INTO reference_type (type_ord, type_label) VALUES (?,?)");
		insert.bind(1, referenceType.getTypeOrd());
		insert.bind(2, referenceType.getTypeLabel());
		try {
			insert.step();
		} finally {
			insert.dispose();
		}
	}
	
	public static List<Long> getReferenceTypeIds() throws Exception {
		final class ReferenceTypeIdsJob extends TransJob<List<Long>> {
			@Override
			protected List<Long> trans(SQLiteConnection db) throws Throwable {
				List<Long> referenceTypeIds = new ArrayList<Long>();
				// Ordinals are stored as int but returned as Long values. An empty table gives an
				// empty list.
				SQLiteStatement select = db.prepare("select type_ord from reference_type");
				while (select.step())
					referenceTypeIds.add(select.columnLong(0));
				select.dispose();
				return referenceTypeIds;
			}
		}
		return SQLiteAPI.getQueue().execute(new ReferenceTypeIdsJob()).complete();
	}
	
	public static String getReferenceTypeLabel(final int typeOrd) throws Exception {
		return SQLiteAPI.getQueue().execute(new TransJob<String>() {
			@Override
			protected String trans(SQLiteConnection db) throws Throwable {
				String label = null;
				// Returns null when no row has this ordinal.
				SQLiteStatement select = db.prepare("select type_label from reference_type where type_ord = ?");
				select.bind(1, typeOrd);
				if (select.step())
					label = select.columnString(0);
				select.dispose();
				return label;
			}
		}).complete();
	}

	public static void createSchema(SQLiteConnection db) throws Exception {
		// SQLite table names ignore case, so Reference_Type here is the same table the queries
		// call reference_type. IF NOT EXISTS makes repeated calls harmless.
		db.exec("CREATE TABLE IF NOT EXISTS Reference_Type (type_ord int not null primary key,"
				+ "type_label varchar(255), field_labels_xml text)");
	}

	public static void dropSchema(SQLiteConnection db) throws Exception {
		db.exec("drop table if exists reference_type");
	}

}
