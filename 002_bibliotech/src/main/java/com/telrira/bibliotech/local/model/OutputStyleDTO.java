/*
 * Holds one output style both as pretty-printed XML and as a parsed OutputStyle, along with local
 * flags and timestamps, and stores it in an SQLite outputstyle table. Each static data method
 * wraps its SQL in a TransJob, submits it to the SQLiteAPI queue and returns what complete()
 * yields. Flags are written as the text 'true' or 'false', so the filters in getOutputStyleIds and
 * getOutputStyles compare against 'true' and isOutputStyleFavorite parses the text back.
 * OutputStyleType names in lower case double as flag column names, while findTop ranks styles
 * already in memory without touching the database.
 */
package com.telrira.bibliotech.local.model;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;
import com.telrira.bibliotech.local.SQLiteAPI;
import com.telrira.bibliotech.local.TransJob;
import com.telrira.formatter.Numbering;
import com.telrira.formatter.outputstyle.OutputStyle;
import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class OutputStyleDTO implements Loggable{

	private long id;
	private String name;
	private long modifiedTimestamp;
	private long lastUsed;
	private boolean favorite;
	private boolean sitespecific;
	private boolean userspecific;
	private boolean popular;
	private OutputStyleType type;
	private String outputStyleXML;
	/**
	 * Parsed form of outputStyleXML; getReferenceListNumbering and addOutputStyle both read
	 * through it, so it must be set before they run.
	 */
	private OutputStyle outputStyle;

	public OutputStyleDTO() {
	}

	/**
	 * Serializes the element to XML before parsing it into an OutputStyle. The element must have a
	 * Name child or the name lookup throws, while a missing or non-numeric Modified child gives a
	 * timestamp of 0 through NumberUtils.toLong.
	 */
	public OutputStyleDTO(Element outputStyle, long id) throws Exception {
		setOutputStyleXML(getXMLFromOutputStyleElement(outputStyle));
		setModifiedTimestamp(NumberUtils.toLong(outputStyle.getChildText("Modified")));

		initOutputStyle(outputStyle);

		this.name = outputStyle.getChild("Name").getValue();
		this.id = id;
	}

	private void initOutputStyle(Element outputStyle) throws Exception{
		com.telrira.formatter.outputstyle.OutputStyle os = new OutputStyle();
		os.xmlInit(outputStyle);
		setOutputStyle(os);
	}

	private static String getXMLFromOutputStyleElement(Element outputStyleElement) throws Exception{
		String xml = XMLUtil.pretty(outputStyleElement);
		return xml;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOutputStyleXML() {
		return outputStyleXML;
	}

	/**
	 * Replaces only the stored XML text; the parsed outputStyle object is left as it was, so the
	 * two can differ until setOutputStyle is called as well.
	 */
	public void setOuptutStyle(String ouptutStyle) {
		this.outputStyleXML = ouptutStyle;
	}
	
	private void setOutputStyleXML(String outputStyleXML){
		this.outputStyleXML = outputStyleXML;
	}

	public void setType(OutputStyleType type) {
		this.type = type;
	}

	public OutputStyleType getType() {
		return type;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setModifiedTimestamp(long timestamp) {
		this.modifiedTimestamp = timestamp;
	}

	public Long getModifiedTimestamp() {
		return modifiedTimestamp;
	}

	public long getLastUsed() {
		return lastUsed;
	}

	public void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}

	public void setSitespecific(boolean sitespecific) {
		this.sitespecific = sitespecific;
	}

	public boolean isSitespecific() {
		return sitespecific;
	}

	public void setUserspecific(boolean userspecific) {
		this.userspecific = userspecific;
	}

	public boolean isUserspecific() {
		return userspecific;
	}

	public void setPopular(boolean popular) {
		this.popular = popular;
	}

	public boolean isPopular() {
		return popular;
	}

	public void setOutputStyle(OutputStyle outputStyle) {
		this.outputStyle = outputStyle;
	}

	public OutputStyle getOutputStyle() {
		return outputStyle;
	}
	
	/**
	 * Needs a non-null outputStyle; the reference list's numbered flag picks between the INTEGER
	 * and NONE names of Numbering, and addOutputStyle stores that name in reflist_numbering.
	 */
	public String getReferenceListNumbering(){
		if(outputStyle.getRefList().isNumbered()){
			return Numbering.INTEGER.toString();
		}
		return Numbering.NONE.toString();
	}

	@Override
	public String getLogInfo(){
		return "outputstyle id=" + getId() + " name=" + getName();
		
	}
	
	/**
	 * modifiedTimestamp is shown through Date, so it is read as milliseconds since the epoch; the
	 * XML and the parsed style are left out.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder()
		.append('{')
		.append("id=")
		.append(id)
		.append("\n\tname=")
		.append(name)
		.append("\n\tmodified=")
		.append(new Date(modifiedTimestamp).toString())
		.append("\n\tfavorite=")
		.append(favorite)
		.append("\n\tuserspecific=")
		.append(userspecific)
		.append("\n\tsitespecific=")
		.append(sitespecific)
		.append("\n\tpopular=")
		.append(popular)
		.append('}')
		.append('\n');
		return sb.toString();
	}

	public static void addOutputStyle(final OutputStyleDTO outputStyle) throws Exception{
		SQLiteAPI.getQueue().execute(new TransJob<Void>(){
			@Override
			protected Void trans(SQLiteConnection db) throws Throwable {
				// With no column list, the twenty bind calls below must follow the column order of
				// createSchema exactly; i is pre-incremented so the first parameter index is 1, as
				// SQLite expects.
				SQLiteStatement insert = db.prepare("INSERT INTO outputstyle VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				int i = 0;
				insert.bind(++i, outputStyle.getId());
				insert.bind(++i, outputStyle.getName());
				// Booleans become the text 'true' or 'false', which is what the where clauses
				// elsewhere match against.
				insert.bind(++i, String.valueOf(outputStyle.isFavorite()));
				insert.bind(++i, String.valueOf(outputStyle.isSitespecific()));
				insert.bind(++i, String.valueOf(outputStyle.isUserspecific()));
				insert.bind(++i, String.valueOf(outputStyle.isPopular()));
				// From here through the citation flags every value is read from the parsed
				// outputStyle, so it must be set.
				insert.bind(++i, Boolean.toString(outputStyle.getOutputStyle().getRefList().isNumbered()));
				insert.bind(++i, outputStyle.getReferenceListNumbering());
				insert.bind(++i, outputStyle.getOutputStyle().getRefList().getLineSpace());
				insert.bind(++i, outputStyle.getOutputStyle().getRefList().getListSort().getCategory().toString());
				insert.bind(++i, outputStyle.getOutputStyle().getRefList().getIndent().toString());
				insert.bind(++i, outputStyle.getOutputStyle().getCiteStyle().toString());
				insert.bind(++i, Boolean.toString(outputStyle.getOutputStyle().getCitationFormat().isSorted()));
				insert.bind(++i, Boolean.toString(outputStyle.getOutputStyle().getCitationFormat().getUsesNumbers()));
				insert.bind(++i, Boolean.toString(outputStyle.getOutputStyle().getCitationFormat().getIncludesAuthor()));
				insert.bind(++i, Boolean.toString(outputStyle.getOutputStyle().getCitationFormat().getIncludesYear()));
				insert.bind(++i, Boolean.toString(outputStyle.getOutputStyle().getCitationFormat().getIncludesPagination()));
				insert.bind(++i, outputStyle.getModifiedTimestamp());
				insert.bind(++i, outputStyle.getLastUsed());
				insert.bind(++i, outputStyle.getOutputStyleXML());
				// An id that already exists breaks the primary key and step throws, which is why
				// updateOutputStyle deletes the row first.
				insert.step();
				insert.dispose();
				return null;
			}
		})
		.complete();
	}
	
	public static void updateOutputStyleType(final Long outputStyleId, final OutputStyleType type) throws Exception{
		SQLiteAPI.getQueue().execute(new TransJob<Void>(){
			@Override
			protected Void trans(SQLiteConnection db) throws Throwable {
				String sql = null;
				// Each case only sets its own flag to 'true'; no path here clears a flag back to
				// false.
				switch (type){
				case FAVORITE:
					sql = "update outputstyle set favorite = 'true' where id = ?";
					break;
				case SITESPECIFIC:
					sql = "update outputstyle set sitespecific = 'true' where id = ?";
					break;
				case USERSPECIFIC:
					sql = "update outputstyle set userspecific = 'true' where id = ?";
					break;
				case POPULAR:
					sql = "update outputstyle set popular = 'true' where id = ?";
					break;
				}
				
				SQLiteStatement delete = db.prepare(sql);
				delete.bind(1, outputStyleId);
				delete.step();
				delete.dispose();
				return null;
			}
		})
		.complete();
	}
	
	/**
	 * Runs as two separate queue jobs, delete then insert; if the insert throws, the old row is
	 * already gone.
	 */
	public static void updateOutputStyle(OutputStyleDTO outputStyle) throws Exception{
		deleteOutputStyle(outputStyle.getId());
		addOutputStyle(outputStyle);
	}
	
	public static void deleteOutputStyle(final long outputStyleId) throws Exception{
		SQLiteAPI.getQueue().execute(new TransJob<Void>(){
			@Override
			protected Void trans(SQLiteConnection db) throws Throwable {
				SQLiteStatement delete = db.prepare("delete from outputstyle where id = ?");
				delete.bind(1, outputStyleId);
				delete.step();
				delete.dispose();
				return null;
			}
		})
		.complete();
	}
	
	public static void deleteOutputStyles() throws Exception{
		final class DeleteAllJob extends TransJob<Void>{
			@Override
			protected Void trans(SQLiteConnection db) throws Throwable {
				SQLiteStatement delete = db.prepare("delete from outputstyle");
				delete.step();
				delete.dispose();
				return null;
			}
		}
		SQLiteAPI.getQueue().execute(new DeleteAllJob()).complete();
	}
	
	public static boolean outputStyleExists(final Long outputStyleId) throws Exception{
		return SQLiteAPI.getQueue().execute(new TransJob<Boolean>(){
			@Override
			protected Boolean trans(SQLiteConnection db) throws Throwable {
				boolean rVal = false;
				// count always yields one row, so step is true even for an unknown id and the
				// count alone decides the result.
				SQLiteStatement select = db.prepare("select count(id) from outputstyle where id = ?");
				select.bind(1, outputStyleId);
				if(select.step()){
					rVal = select.columnInt(0) > 0;
				}
				select.dispose();
				return rVal;
			}
		}).complete();
	}
	
	public static void setOutputStyleTimestamp(final Long outputStyleId, final Long timestamp) throws Exception{
		SQLiteAPI.getQueue().execute(new TransJob<Void>(){
			@Override
			protected Void trans(SQLiteConnection db) throws Throwable {
				SQLiteStatement update = db.prepare("update outputstyle set modified = ? where id = ?");
				update.bind(1, timestamp);
				update.bind(2, outputStyleId);
				update.step();
				update.dispose();
				return null;
			}
		}).complete();
	}

	public static boolean isOutputStyleFavorite(final Long outputStyleId) throws Exception{
		return SQLiteAPI.getQueue().execute(new TransJob<Boolean>(){
			@Override
			protected Boolean trans(SQLiteConnection db) throws Throwable {
				boolean rVal = false;
				SQLiteStatement select = db.prepare("select favorite from outputstyle where id = ?");
				select.bind(1, outputStyleId);
				if(select.step()){
					// parseBoolean gives true only for the text 'true', ignoring case; a missing
					// row also gives false.
					rVal = Boolean.parseBoolean(select.columnString(0));
				}
				select.dispose();
				return rVal;
			}
		}).complete();
	}


	/**
	 * Passing null skips the where clause, so every id in the table is returned.
	 */
	public static List<Integer> getOutputStyleIds() throws Exception{
		return getOutputStyleIds(null);
	}
	
	public static List<Integer> getOutputStyleIds(final OutputStyleType type) throws Exception{
		return
		SQLiteAPI
		.getQueue()
		.execute(
				new TransJob<List<Integer>>(){
					protected java.util.List<Integer> trans(SQLiteConnection db) throws Throwable {
						List<Integer> ids = new ArrayList<Integer>();
						StringBuilder sql = new StringBuilder().append("select id from outputstyle");
						// type.toString() is the lower-case constant name, which is also the flag
						// column name: FAVORITE gives select id from outputstyle where favorite =
						// 'true'.
						if(type != null){
							sql.append(" where ").append(type).append(" = 'true'");
						}
						SQLiteStatement select = db.prepare(sql.toString());
						while(select.step()){
							ids.add(select.columnInt(0));
						}
						select.dispose();
						return ids;
					}
				}).complete();
	}
	
	public static String getOutputStyles() throws Exception{
		return getOutputStyles(null);
	}

	public static String getOutputStyles(OutputStyleType type) throws Exception{
		return getOutputStyles(type, false, 0);
	}

	public static String getRecentlyUsedOutputStyles(int limit) throws Exception{
		return getOutputStyles(null, true, limit);
	}

	/**
	 * Builds the query in up to three steps and turns each row into an outputstyle element. For
	 * example, type POPULAR, recentlyUsedOnly true and limit 5 give ... from outputstyle where
	 * popular = 'true' and (last_used condition) order by last_used desc limit 5. With a null
	 * type, false and 0, as getOutputStyles() passes, every row comes back in table order.
	 */
	public static String getOutputStyles(final OutputStyleType type, final boolean recentlyUsedOnly, final int limit) throws Exception{
		return SQLiteAPI.getQueue().execute(new TransJob<String>(){
			@Override
			protected String trans(SQLiteConnection db) throws Throwable {
				String rVal = null;
				Element outputstyles = new Element("outputstyles");
				StringBuilder sql = new StringBuilder()
				.append("select id, name, ")
				.append("reflist_numbered, reflist_numbering, reflist_line_spacing, reflist_sortby, reflist_indent, ")
				.append("citation_style, citation_sorted, citation_uses_numbers, citation_includes_author, ")
				.append("citation_includes_year, citation_includes_pagination, last_used ")
				.append("from outputstyle");
				if(type != null){
					sql.append(" where ").append(type).append(" = 'true'");
				}
				if(recentlyUsedOnly){
					// Checks whether the type filter already added a where clause, so the
					// recent-use condition is joined with and rather than starting a second where.
					if(sql.indexOf(" where ") < 0){
						sql.append(" where ");
					}
					else{
						sql.append(" and ");
					}
					sql.append(" (last_used != 0 or last_used != null) order by last_used desc");
				}
				// A limit of 0 or less adds no limit clause, which is how getOutputStyles(type)
				// returns all matching rows.
				if(limit > 0){
					sql.append(" limit ").append(limit);
				}
				SQLiteStatement select = db.prepare(sql.toString());
				while(select.step()){
					Element outputstyle = new Element("outputstyle");
					// Attribute order must stay in step with the fourteen columns of the select
					// list; every value, numbers included, is read as a string.
					int i = 0;
					outputstyle.setAttribute("id", select.columnString(i++));
					outputstyle.setAttribute("name", select.columnString(i++));
					outputstyle.setAttribute("reflistNumbered", select.columnString(i++));
					outputstyle.setAttribute("reflistNumbering", select.columnString(i++));
					outputstyle.setAttribute("reflistLineSpacing", select.columnString(i++));
					outputstyle.setAttribute("reflistSortby", select.columnString(i++));
					outputstyle.setAttribute("reflistIndent", select.columnString(i++));
					outputstyle.setAttribute("citationStyle", select.columnString(i++));
					outputstyle.setAttribute("citationSorted", select.columnString(i++));
					outputstyle.setAttribute("citationUsesNumbers", select.columnString(i++));
					outputstyle.setAttribute("citationIncludesAuthor", select.columnString(i++));
					outputstyle.setAttribute("citationIncludesYear", select.columnString(i++));
					outputstyle.setAttribute("citationIncludesPagination", select.columnString(i++));
					outputstyle.setAttribute("lastUsed", select.columnString(i++));
					outputstyles.addContent(outputstyle);
				}
				select.dispose();
				rVal = XMLUtil.pretty(outputstyles);
				return rVal;
			}
		})
		.complete();
	}
	
	public static long getLocalOutputStyleModifiedDate(final Long outputStyleId) throws Exception{
		return SQLiteAPI.getQueue().execute(new TransJob<Long>(){
			@Override
			protected Long trans(SQLiteConnection db) throws Throwable {
				// Stays 0 when no row has this id, so 0 covers both a missing style and a stored
				// 0.
				long rVal = 0L;
				SQLiteStatement select = db.prepare("select modified from outputstyle where id = ?");
				select.bind(1, outputStyleId);
				if(select.step()){
					rVal = select.columnLong(0);
				}
				select.dispose();
				return rVal;
			}
		}).complete();
	}
	
	public static long getLocalOutputStyleLastUsedTimestamp(final Long outputStyleId) throws Exception{
		return SQLiteAPI.getQueue().execute(new TransJob<Long>(){
			@Override
			protected Long trans(SQLiteConnection db) throws Throwable {
				long rVal = 0L;
				SQLiteStatement select = db.prepare("select last_used from outputstyle where id = ?");
				select.bind(1, outputStyleId);
				if(select.step()){
					rVal = select.columnLong(0);
				}
				select.dispose();
				return rVal;
			}
		}).complete();
	}
	
	public static String getLocalOutputStyleXML(final long outputStyleId) throws Exception{
		
		return SQLiteAPI.getQueue().execute(new TransJob<String>(){
			@Override
			protected String trans(SQLiteConnection db) throws Throwable {
				String rVal = null;
				SQLiteStatement select = db.prepare("select outputstylexml from outputstyle where id = ?");
				select.bind(1, outputStyleId);
				if(select.step()){
					// The text stored by addOutputStyle is read back as raw bytes and decoded as
					// UTF-8; a missing row or a null value gives null.
					byte[] blob = select.columnBlob(0);
					if(blob != null){
						rVal = new String(blob, "UTF-8");
					}
				}
				select.dispose();
				return rVal;
			}
		}).complete();
	}

	/**
	 * Sorts a copy so the input collection keeps its order: popular styles first, with o2 and o1
	 * swapped to put true before false, then by name ascending, so names must be non-null. count
	 * must not exceed the collection size, or subList throws. The result is a HashMap keyed by id,
	 * so the ranking order is not kept. Example: B popular, A and C not, count 2, gives B and A.
	 */
	public static Map<Long, OutputStyleDTO> findTop(int count, Collection<OutputStyleDTO> outputStyleInfos) {
		List<OutputStyleDTO> sorted=new ArrayList<OutputStyleDTO>(outputStyleInfos);
		Collections.sort(sorted, new Comparator<OutputStyleDTO> () {
			public int compare(OutputStyleDTO o1, OutputStyleDTO o2) {
				int compare = new Boolean(o2.popular).compareTo(o1.popular);
				if(compare==0) {
					compare = o1.name.compareTo(o2.name);
				}
				return compare;
			}
		});
		Map<Long, OutputStyleDTO> result = new HashMap<Long, OutputStyleDTO>();
		for(OutputStyleDTO os:sorted.subList(0, count)) {
			result.put(os.id, os);
		}
		return result;
	}
	
	public static void updateOutputStyleLastUsedTimestamp(final long outputStyleId) throws Exception{
		SQLiteAPI.getQueue().execute(new TransJob<Void>(){
			@Override
			protected Void trans(SQLiteConnection db) throws Throwable {
				SQLiteStatement update = db.prepare("update outputstyle set last_used= ? where id = ?");
				// Stamps the current time in milliseconds since the epoch;
				// getRecentlyUsedOutputStyles orders by this value, newest first.
				update.bind(1, System.currentTimeMillis());
				update.bind(2, outputStyleId);
				update.step();
				update.dispose();
				return null;
			}
		}).complete();
	}
	
	public static void createSchema(SQLiteConnection db) throws Exception {
		// Column order here fixes the bind order in addOutputStyle; the boolean columns hold the
		// text written there, since SQLite does not enforce declared types.
		db.exec("CREATE TABLE IF NOT EXISTS OutputStyle " +
				"(id long not null primary key, " +
				"name varchar(255), " +
				"favorite boolean not null, " +
				"sitespecific boolean not null, " +
				" userspecific boolean not null," +
				"popular boolean not null," +
				"reflist_numbered boolean not null," +
				"reflist_numbering varchar(255) not null," +
				"reflist_line_spacing int not null, " +
				"reflist_sortby varchar(255) not null," +
				"reflist_indent varchar(255) not null," +
				"citation_style varchar(255) not null," +
				"citation_sorted boolean not null," +
				"citation_uses_numbers boolean not null," +
				"citation_includes_author boolean not null," +
				"citation_includes_year boolean not null," +
				"citation_includes_pagination," +
				"modified timestamp," +
				"last_used timestamp," +
				"outputstyleXml blob)");
	}

	public static void dropSchema(SQLiteConnection db) throws Exception {
		db.exec("drop table if exists outputstyle");
	}
}
