/*
 * Describes one field of a reference type (label, code, number, type, display position and an
 * include flag) and stores it as a row of the reference_type_field SQLite table, tied to its type
 * by ordinal. addFields builds rows from an XML description, and addField writes one row either on
 * a caller's connection or as a job on SQLiteAPI's queue. The lookup methods rebuild objects from
 * rows through dbInit. The include flag is stored as the text "true" or "false", and
 * getFieldsInDisplayOrder filters on that text.
 */
package com.telrira.bibliotech.local.model;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;
import com.telrira.bibliotech.local.SQLiteAPI;
import com.telrira.bibliotech.local.TransJob;
import com.evsalia.util.XMLUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class ReferenceTypeFieldDTO implements Loggable  {
	
	private int typeOrd;
	private String fieldLabel;
	private int fieldNum;
	private String fieldCode;
	private int fieldType;
	private int displayOrder;
	private boolean include;
	
	
	public int getTypeOrd() {
		return typeOrd;
	}
	public void setTypeOrd(int typeOrd) {
		this.typeOrd = typeOrd;
	}
	public String getFieldLabel() {
		return fieldLabel;
	}
	public void setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
	}
	public int getFieldNum() {
		return fieldNum;
	}
	public void setFieldNum(int fieldId) {
		this.fieldNum = fieldId;
	}
	public String getFieldCode() {
		return fieldCode;
	}
	public void setFieldCode(String fieldCode) {
		this.fieldCode = fieldCode;
	}
	public int getFieldType() {
		return fieldType;
	}
	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}
	public int getDisplayOrder() {
		return displayOrder;
	}
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	
	public boolean isInclude() {
		return include;
	}
	public void setInclude(boolean include) {
		this.include = include;
	}
	
	public String toString() {
		return fieldCode + ":" + fieldLabel;
	}
	
	public String getLogInfo() {
		return toString();
	}
	
	/**
	 * Reads by position in the table's declared column order, in which field_code comes before
	 * field_num, unlike the field order above. include comes back as text, and
	 * BooleanUtils.toBoolean maps "true" to true and null to false.
	 */
	private void dbInit(SQLiteStatement select) throws Exception {
		int i = 0;
		typeOrd = select.columnInt(i++);
		fieldLabel = select.columnString(i++);
		fieldCode = select.columnString(i++);
		fieldNum = select.columnInt(i++);
		fieldType = select.columnInt(i++);
		displayOrder = select.columnInt(i++);
		include = BooleanUtils.toBoolean(select.columnString(i++));
	}
	
	
	/**
	 * getChild returns null when there is no rt child, so the rt element is required. Its typeOrd
	 * is shared by every field built in the loop. Each element from XMLUtil.getElementList becomes
	 * one row. For example, <title fieldNum="2" displayOrder="1">Title</title> gives code "TITLE",
	 * label "Title", number 2 and display order 1. Missing numeric attributes become 0, and a
	 * missing includefld becomes false.
	 */
	public static void addFields(Element referenceXML, SQLiteConnection db) throws Exception {
		Element rt = referenceXML.getChild("rt");
		int typeOrd = NumberUtils.toInt(rt.getAttributeValue("typeOrd"));
		for (Element f : XMLUtil.getElementList(referenceXML)) {
			ReferenceTypeFieldDTO dto = new ReferenceTypeFieldDTO();
			dto.typeOrd = typeOrd;
			dto.fieldLabel = f.getText();
			dto.fieldCode = f.getName().toUpperCase();
			dto.fieldNum = NumberUtils.toInt(f.getAttributeValue("fieldNum"));
			dto.fieldType = NumberUtils.toInt(f.getAttributeValue("type"));
			dto.displayOrder = NumberUtils.toInt(f.getAttributeValue("displayOrder"));
			dto.include = BooleanUtils.toBoolean(f.getAttributeValue("includefld"));
			addField(dto, db);
		}
	}
	
	/**
	 * Wraps the connection overload in a TransJob on SQLiteAPI's queue, for callers that have no
	 * connection of their own.
	 */
	public static void addField(final ReferenceTypeFieldDTO dto) throws Exception {
		SQLiteAPI.getQueue().execute(new TransJob<Void>() {
			@Override
			protected Void trans(SQLiteConnection db) throws Throwable {
				ReferenceTypeFieldDTO.addField(dto, db);
				return null;
			}
		}).complete();
	}
	
	public static void addField(final ReferenceTypeFieldDTO field, SQLiteConnection db) throws Exception {
		int i = 0;
		// The INSERT names no columns, so the bind order must follow the table's declared order
		// exactly. Moving fieldCode and fieldNum would store each value in the other's column. The
		// pre-increment starts binding at index 1, because SQLite parameter indexes are 1-based.
		SQLiteStatement insert = db.prepare("INSERT INTO reference_type_field VALUES (?,?,?,?,?,?,?)");
		insert.bind(++i, field.getTypeOrd());
		insert.bind(++i, field.getFieldLabel());
		insert.bind(++i, field.getFieldCode());
		insert.bind(++i, field.getFieldNum());
		insert.bind(++i, field.getFieldType());
		insert.bind(++i, field.getDisplayOrder());
		// Stored as the text "true" or "false", which matches the include = 'true' filter and the
		// string read in dbInit.
		insert.bind(++i, Boolean.toString(field.isInclude()));
		try {
			insert.step();
		} finally {
			insert.dispose();
		}
	}
	
	public static ReferenceTypeFieldDTO getField(final int typeOrd, final String code) throws Exception {
		return SQLiteAPI.getQueue().execute(new TransJob<ReferenceTypeFieldDTO>() {
			@Override
			protected ReferenceTypeFieldDTO trans(SQLiteConnection db) throws Throwable {
				ReferenceTypeFieldDTO dto = null;
				// The schema has no key on type_ord and field_code, so duplicates can exist, and
				// only the first returned row is used. The result is null when nothing matches.
				SQLiteStatement select = db.prepare("select * from reference_type_field where type_ord = ? and field_code = ?");
				select.bind(1, typeOrd);
				select.bind(2, code);
				if (select.step()) {
					dto = new ReferenceTypeFieldDTO();
					dto.dbInit(select);
				}
				select.dispose();
				return dto;
			}
		}).complete();
	}
	
	public static Map<String, ReferenceTypeFieldDTO> getFieldsInDisplayOrder(final int typeOrd) throws Exception {
		return SQLiteAPI.getQueue().execute(new TransJob<Map<String, ReferenceTypeFieldDTO>>() {
			@Override
			protected Map<String, ReferenceTypeFieldDTO> trans(SQLiteConnection db) throws Throwable {
				// LinkedHashMap keeps the display_order sorting from the query. If a code repeats,
				// the later row replaces the value but keeps the first row's position.
				Map<String, ReferenceTypeFieldDTO> fields = new LinkedHashMap<String, ReferenceTypeFieldDTO>();
				// Only rows whose include text is exactly 'true' are returned.
				SQLiteStatement select = db.prepare("select * from reference_type_field where type_ord = ? and include = 'true' order by display_order");
				select.bind(1, typeOrd);
				while (select.step()) {
					ReferenceTypeFieldDTO dto = new ReferenceTypeFieldDTO();
					dto.dbInit(select);
					fields.put(dto.getFieldCode(), dto);
				}
				select.dispose();
				return fields;
			}
		}).complete();
	}

	public static void createSchema(SQLiteConnection db) throws Exception {
		// The declared column order is what the positional INSERT and dbInit depend on. There is
		// no primary key, so nothing stops duplicate rows.
		db.exec("CREATE TABLE IF NOT EXISTS Reference_Type_Field (type_ord int not null,"
				+ "field_label varchar(255) not null,"
				+ "field_code varchar(10) not null,"
				+ "field_num int not null,"
				+ "field_type int not null,"
				+ "display_order int not null,"
				+ "include boolean not null)");
	}

	public static void dropSchema(SQLiteConnection db) throws Exception {
		db.exec("drop table if exists reference_type_field");
	}


}
