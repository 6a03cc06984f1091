/*
 * Holds a language code and name and maps them to a two-column SQLite table. Methods that take a
 * SQLiteConnection run on whatever connection the caller already holds. languageExists(String) and
 * getLanguages instead wrap the work in a TransJob on the shared SQLiteAPI queue and return what
 * complete() yields. getLanguagesXML builds on getLanguages to render every stored row as one
 * language child of a languages element.
 */
package com.telrira.bibliotech.local.model;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;
import com.telrira.bibliotech.local.SQLiteAPI;
import com.telrira.bibliotech.local.TransJob;
import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class LanguageDTO {

	private String name;
    private String code;
    
    public LanguageDTO(String code, String name){
        this.code = code;
        this.name = name;
    }
    
    public String  getName()                     { return name;    }
    public void    setName(String name)          { this.name = name;}
    public String  getCode()                     { return code;    }
    public void    setCode(String code)          { this.code = code;}

    @Override
    public String toString()
    {
        return code + ": " + name;
    }
    
	public static void addLanguage(LanguageDTO language, SQLiteConnection db) throws Exception{
		// The insert has no column list, so the code is bound first and the name second to match
		// the column order in createSchema; a code already present breaks the primary key and step
		// throws, while finally still disposes the statement.
		SQLiteStatement insert = db.prepare("INSERT INTO language VALUES (?, ?)");
		insert.bind(1, language.getCode());
		insert.bind(2, language.getName());
		try {
			insert.step();
		} finally {
			insert.dispose();
		}
	}
	
	public static boolean languageExists(final String language) throws Exception{
		return
		SQLiteAPI.getQueue()
		.execute(new TransJob<Boolean>(){
			@Override
			protected Boolean trans(SQLiteConnection db) throws Throwable {
				return languageExists(language, db);
			}
		})
		.complete();
	}

	/**
	 * Gives true as soon as the query yields one row, so the name value is never read; an unknown
	 * code gives false.
	 */
	public static Boolean languageExists(String language, SQLiteConnection db) throws Exception{
		boolean exists = false;
		SQLiteStatement select = db.prepare("SELECT name FROM language WHERE code = ?");
		select.bind(1, language);
		exists = select.step();
		select.dispose();
		return exists;
	}
	

	public static List<LanguageDTO> getLanguages() throws Exception{
		final class LanguagesJob extends TransJob<List<LanguageDTO>>{
			@Override
			protected List<LanguageDTO> trans(SQLiteConnection db) throws Throwable {
				List<LanguageDTO> languages = new ArrayList<LanguageDTO>();
				SQLiteStatement select = db.prepare("SELECT code, name FROM language");
				while(select.step()){
					languages.add(
							new LanguageDTO(
									select.columnString(0), 
									select.columnString(1)));
				}
				select.dispose();
				return languages;
			}
		}
		return SQLiteAPI.getQueue().execute(new LanguagesJob()).complete();
	}

	public static String getLanguagesXML() throws Exception{
		List<LanguageDTO> languages = getLanguages();
		Element root = new Element("languages");
		for(LanguageDTO langDTO : languages){
			Element langXML = new Element("language");
			langXML.setAttribute("code", langDTO.getCode());
			langXML.setAttribute("name", langDTO.getName());
			root.addContent(langXML);
		}
		String xml = XMLUtil.pretty(root);
		return xml;
	}

	public static void createSchema(SQLiteConnection db) throws Exception {
		// The table is created as Language while the queries say language; SQLite table names
		// ignore case, so both reach the same table, keyed by the five-character code.
		db.exec("CREATE TABLE IF NOT EXISTS Language " +
				"(code varchar(5) not null primary key, " +
				"name varchar(255))");
	}
	
	public static void dropSchema(SQLiteConnection db) throws Exception {
		db.exec("drop table if exists Language");
	}
	
}
