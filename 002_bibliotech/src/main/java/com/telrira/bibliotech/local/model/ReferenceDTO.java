/*
 * Turns bibliographic reference records between XML, an SQLite store and XML reports. A reference
 * is built from a JDOM element, optionally given locale-specific sort keys for author and title,
 * and then saved to the Reference table, with one Folder_Reference row per folder it belongs to.
 * Every database method wraps its statements in a TransJob, hands it to SQLiteAPI's queue, and
 * returns what complete() yields. Listing methods read the stored reference_xml blob, cut it down
 * to id, author, year and title, and wrap the results in a "references" element. The folder-tree
 * builders rebuild nesting from "///"-separated full folder names.
 */
package com.telrira.bibliotech.local.model;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;
import com.ibm.icu.text.CollationKey;
import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;
import com.telrira.bibliotech.local.SQLiteAPI;
import com.telrira.bibliotech.local.SortOption;
import com.telrira.bibliotech.local.TransJob;
import com.telrira.bibliotech.logging.LogFactory;
import com.evsalia.util.CollationUtils;
import com.evsalia.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;
import org.jdom2.Element;

/**
 * Holds one reference's fields and also provides the static data-access methods for the Reference
 * and Folder_Reference tables.
 */
public class ReferenceDTO implements Loggable {

    /**
     * Largest number of rows returned by getLocalReferenceListAsXML and by the searchReferences
     * and getSortedReferences overloads that take no paging arguments.
     */
    private static final int REFERENCE_LOAD_LIMIT = 2000;

    /**
     * Used by collate to log a warning when a collation key cannot be built.
     */
    private static final Logger logger = LogFactory.getLogger("ReferenceDTO");

    /**
     * Starts with a space so it can be appended directly after a WHERE clause. Orders by
     * collation-key columns rather than raw text, with id as the last key so rows that tie on the
     * other keys still have a fixed order.
     */
    private static final String FOLDER_REF_ORDER_BY = " order by collated_primary_author, pub_year asc, collated_primary_title, id";

    /**
     * Names of the child elements of a reference element, read by init.
     */
    private static final String PUBYEAR = "yr";
    private static final String R_TYPE = "rt";
    private static final String PUBLISHER = "pb";
    private static final String PUB_PLACE = "pp";
    private static final String ISSN_IBSN = "sn";
    private static final String CREATE_DATE = "cd";
    private static final String MOD_DATE = "md";
    private static final String PERIODICAL_FULL = "jf";
    private static final String PERIODICAL_ABBREV = "jo";

    /**
     * Also passed to XMLUtil.subset in loadReferenceSubset, so they choose which fields the
     * listing XML keeps.
     */
    private static final String TITLE_PRIMARY = "t1";
    private static final String AUTHOR_PRIMARY = "a1";

    /**
     * A reference element can have any number of these children, one per folder name.
     */
    private static final String FOLDER = "fl";

    private String id;
    private String primaryTitle;
    private String collatedPrimaryTitle;
    private String primaryAuthor;
    private String collatedPrimaryAuthor;
    private String periodical;
    private String periodicalAbbrev;
    private String referenceType;
    private String publicationYear;
    private String publisher;
    private String placeOfPublication;
    private String bookNumber;//ISSN _ISBN
    /**
     * Text of every child element, each followed by a space, which the LIKE searches match
     * against.
     */
    private String searchableString;
    private long creationDate;
    private long modificationDate;
    /**
     * Epoch milliseconds of the last use, and 0 for never used. Objects built from XML keep 0
     * until updateReferenceLastUsedTimestamp writes a real value in the database.
     */
    private long lastUsed;
    private boolean deleted;

    private List<String> folderNames;
    private String referenceXML;

    /**
     * Elapsed milliseconds measured by init and collate. They are only reported through the
     * getters.
     */
    private long initTime;
    private long collateInitTime;
    private long collateKeyTime;
    /**
     * Leaves every field unset. getLocalReference uses this and then fills the object through the
     * setters.
     */
    public ReferenceDTO() {
    }

    /**
     * collate must run after init because it builds keys from the author and title that init has
     * just set.
     */
    public ReferenceDTO(Element referenceElement, ULocale locale) throws Exception {
        init(referenceElement);
        collate(locale);
    }

    /**
     * Without a locale, the collated author and title stay null, and addReference stores them as
     * null.
     */
    public ReferenceDTO(Element referenceElement) throws Exception {
        init(referenceElement);
    }

    public long getInitTime() {
        return initTime;
    }

    public long getCollateInitTime() {
        return collateInitTime;
    }

    public long getCollateKeyTime() {
        return collateKeyTime;
    }

    /**
     * Any exception from parsing propagates to the constructor, so no partly built object is
     * returned. A missing "deleted" attribute gives null, which Boolean.parseBoolean reads as
     * false.
     */
    private void init(Element referenceElement) throws Exception {
        long start = System.currentTimeMillis();
        setId(referenceElement.getAttributeValue("id"));
        setDeleted(Boolean.parseBoolean(referenceElement.getAttributeValue("deleted")));
        setReferenceType(referenceElement.getChildText(R_TYPE));
        setPublicationYear(referenceElement.getChildText(PUBYEAR));
        setPublisher(referenceElement.getChildText(PUBLISHER));
        setPlaceOfPublication(referenceElement.getChildText(PUB_PLACE));
        setBookNumber(referenceElement.getChildText(ISSN_IBSN));
        setPeriodical(referenceElement.getChildText(PERIODICAL_FULL));
        setPeriodicalAbbrev(referenceElement.getChildText(PERIODICAL_ABBREV));

        setPrimaryTitle(referenceElement.getChildText(TITLE_PRIMARY));
        setPrimaryAuthor(referenceElement.getChildText(AUTHOR_PRIMARY));

        List<String> folderNames = new ArrayList<String>();
        // Collects each "fl" child's text in document order. Duplicate names are kept here, and
        // the Folder_Reference primary key later rejects the second of any pair when addReference
        // runs.
        for (Element folder : XMLUtil.getElementList(referenceElement, FOLDER)) {
            folderNames.add(folder.getText());
        }
        setFolderNames(folderNames);
        // getChildText returns null for an absent child, and Long.parseLong then throws
        // NumberFormatException, so "md" and "cd" are both required.
        modificationDate = Long.parseLong(referenceElement.getChildText(MOD_DATE));
        creationDate = Long.parseLong(referenceElement.getChildText(CREATE_DATE));

        // Keeps the whole element as pretty-printed text. The listing methods later parse this
        // text again instead of using the individual fields.
        referenceXML = XMLUtil.pretty(referenceElement);

        // For children with text "Smith" and "1999", the result is "Smith 1999 ". Every piece,
        // including the last, gets a trailing space.
        StringBuilder buffer = new StringBuilder();
        for (Element child : XMLUtil.getElementList(referenceElement))
            buffer.append(child.getText()+" ");
        setSearchableString(buffer.toString());
         initTime = System.currentTimeMillis() - start;
    }

    /**
     * Stores each ICU collation key as a hex string. Hex digits in ASCII order compare the same
     * way as the key bytes, so ORDER BY on the stored text follows the collator's order for the
     * locale.
     */
    private void collate(ULocale locale){
        long start = System.currentTimeMillis();
        Collator collator = CollationUtils.collator(locale);
        // Separates the cost of getting the collator from the cost of building the keys.
        collateInitTime = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        try{
            // Author and title are each tried in their own try block, so a failure on one still
            // lets the other key be set. On failure, the collated field keeps its previous value,
            // which is null for a new object.
            CollationKey authorKey = collator.getCollationKey(getPrimaryAuthor());
            if(authorKey!=null){
                // Each key byte becomes two lowercase hex characters, so a 5-byte key becomes a
                // 10-character string.
                setCollatedPrimaryAuthor(new String(Hex.encodeHex(authorKey.toByteArray())));
            }
        } catch (Exception e){
            logger.log(Level.WARNING,"Unable create a collation key for: "+getPrimaryAuthor(),e);
        }
        try{
            CollationKey titleKey = collator.getCollationKey(getPrimaryTitle());
            if(titleKey!=null){
                setCollatedPrimaryTitle(new String(Hex.encodeHex(titleKey.toByteArray()))) ;
            }
        } catch (Exception e){
            logger.log(Level.WARNING,"Unable create a collation key for: "+getPrimaryTitle(),e);
        }
        collateKeyTime = System.currentTimeMillis() - start;
     }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReferenceType() {
        return referenceType;
    }

    public void setReferenceType(String referenceType) {
        this.referenceType = referenceType;
    }

    public String getPublicationYear() {
        return publicationYear;
    }

    public void setPublicationYear(String publicationYear) {
        this.publicationYear = publicationYear;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPlaceOfPublication() {
        return placeOfPublication;
    }

    public void setPlaceOfPublication(String placeOfPublication) {
        this.placeOfPublication = placeOfPublication;
    }

    public String getBookNumber() {
        return bookNumber;
    }

    public void setBookNumber(String bookNumber) {
        this.bookNumber = bookNumber;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(long modificationDate) {
        this.modificationDate = modificationDate;
    }

    public String getReferenceXML() {
        return referenceXML;
    }

    public void setReferenceXML(String referenceXML) {
        this.referenceXML = referenceXML;
    }

    public void setPrimaryTitle(String primaryTitle) {
        StringBuilder sb= new StringBuilder("'");
        sb.append(primaryTitle);
        sb.append("'");
        this.primaryTitle = primaryTitle;
    }

    public String getPrimaryTitle() {
        return primaryTitle;
    }

    public void setPrimaryAuthor(String primaryAuthor) {
        this.primaryAuthor = primaryAuthor;
    }

    public String getPrimaryAuthor() {
        return primaryAuthor;
    }

    public void setPeriodical(String periodical) {
        this.periodical = periodical;
    }

    public String getPeriodical() {
        return periodical;
    }


    public void setPeriodicalAbbrev(String periodicalAbbrev) {
        this.periodicalAbbrev = periodicalAbbrev;
    }

    public String getPeriodicalAbbrev() {
        return periodicalAbbrev;
    }

    public void setSearchableString(String searchableString) {
        this.searchableString = searchableString;
    }

    public String getSearchableString() {
        return searchableString;
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException.
     */
    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setCollatedPrimaryTitle(String collatedPrimaryTitle) {
        this.collatedPrimaryTitle = collatedPrimaryTitle;
    }

    public String getCollatedPrimaryTitle() {
        return collatedPrimaryTitle;
    }

    public void setCollatedPrimaryAuthor(String collatedPrimaryAuthor) {
        this.collatedPrimaryAuthor = collatedPrimaryAuthor;
    }

    public String getCollatedPrimaryAuthor() {
        return collatedPrimaryAuthor;
    }

    /**
     * Used for log output and includes only the id and primary author.
     */
    public String getLogInfo() {
        return "reference id=" + getId() + " author=" + getPrimaryAuthor();
    }

    public List<String> getFolderNames() {
        return folderNames;
    }

    public void setFolderNames(List<String> folderNames) {
        this.folderNames = folderNames;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }


    /**
     * Returns 0 both when the row is missing and when last_used is 0.
     */
    public static long getReferenceLastUsed(final String referenceId) throws Exception{
    	return SQLiteAPI.getQueue().execute(new TransJob<Long>(){
    		@Override
    		protected Long trans(SQLiteConnection db) throws Throwable {
    			long lastUsed = 0;

    	        String sql = "SELECT last_used FROM Reference where id = ?";
    	        com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);
    	        select.bind(1, referenceId);

    	        if (select.step()){
    	        	lastUsed = select.columnLong(0);
    	        }

    	        select.dispose();
    	        return lastUsed;
    		}
    	}).complete();
    }    
    
    /**
     * Writes the reference row first and then one link row per folder, all inside the same queued
     * job. A second insert with an existing id fails on the id primary key, which is why
     * updateReference deletes first.
     */
    public static void addReference(final ReferenceDTO reference) throws Exception{
        SQLiteAPI.getQueue(). execute(new TransJob<Void>() {
            @Override
            protected Void trans(SQLiteConnection db) throws Throwable {
                String sql = "INSERT INTO Reference(" +
                        "id, reference_type, pub_year, publisher, place_of_publication, book_number, " +
                        "primary_author, collated_primary_author,primary_title, collated_primary_title," +
                        "periodical_full, periodical_abbrev,  create_date, modification_date, last_used, searchable_string," +
                        "reference_xml)"+
                        "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                // The seventeen placeholders follow the column list above, and the bind indexes
                // below must stay in that order.
                com.almworks.sqlite4java.SQLiteStatement insertRef = db.prepare(sql);

                insertRef.bind(1, reference.getId());
                insertRef.bind(2, reference.getReferenceType());
                insertRef.bind(3, reference.getPublicationYear());
                insertRef.bind(4, reference.getPublisher());
                insertRef.bind(5, reference.getPlaceOfPublication());
                insertRef.bind(6, reference.getBookNumber());
                insertRef.bind(7, reference.getPrimaryAuthor());
                insertRef.bind(8, reference.getCollatedPrimaryAuthor());
                insertRef.bind(9, reference.getPrimaryTitle());
                insertRef.bind(10, reference.getCollatedPrimaryTitle());
                insertRef.bind(11, reference.getPeriodical());
                insertRef.bind(12, reference.getPeriodicalAbbrev());
                insertRef.bind(13, reference.getCreationDate());
                insertRef.bind(14, reference.getModificationDate());
                insertRef.bind(15, reference.getLastUsed());
                insertRef.bind(16, reference.getSearchableString());
                insertRef.bind(17, reference.getReferenceXML());
                try {
                    insertRef.step();
                } finally {
                    insertRef.dispose();
                }

                // Throws NullPointerException when the folder list is null, which is the case for
                // objects returned by getLocalReference, since it never sets folder names.
                for (String folderName : reference.getFolderNames()){
                    String sqlTags = "INSERT INTO Folder_Reference(foldername, referenceid) values (?, ?)";
                    com.almworks.sqlite4java.SQLiteStatement insert  = db.prepare(sqlTags);
                    insert.bind(1, folderName);
                    insert.bind(2, reference.getId());
                    try {
                        insert.step();
                    } finally {
                        insert.dispose();
                    }
                }

                return null;
            }
        }).complete();
    }

    /**
     * Counts every row, including those whose XML was marked deleted, because init's deleted flag
     * is never stored.
     */
    public static int getReferenceCount() throws Exception{
        return SQLiteAPI.getQueue().execute(new TransJob<Integer>(){
            @Override
            protected Integer trans(SQLiteConnection db) throws Throwable {
               int count = 0;
        
               String sql = "SELECT count(*) FROM reference";
               com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);
        
               if (select.step()) {
                   count = select.columnInt(0);
               }
               select.dispose();
        
               return count;
            }
        }).complete();
    }

    /**
     * Ids are returned in whatever order SQLite produces them, since there is no ORDER BY.
     */
    public static List<String> getReferenceIds() throws Exception{
        return SQLiteAPI.getQueue().execute(new TransJob<List<String>>(){
            @Override
            protected List<String> trans(SQLiteConnection db) throws Throwable {
               List<String> ids = new ArrayList<String>();

               String sql = "SELECT id FROM reference";
               com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);

               while(select.step()) {
            	   ids.add(select.columnString(0));
               }
               select.dispose();

               return ids;
            }
        }).complete();
    }

    /**
     * Runs the connection overload inside its own queued job. Use the overload directly when a
     * connection from a running job is already at hand.
     */
    public static ReferenceDTO getLocalReference(final String referenceId) throws Exception {
        return SQLiteAPI.getQueue().execute(new TransJob<ReferenceDTO>(){
            @Override
            protected ReferenceDTO trans(SQLiteConnection db) throws Throwable {
                return getLocalReference(referenceId, db);
            }
        }).complete();
    }
   /**
    * Returns null when no row has the id. Folder names and the deleted flag are not read, so those
    * fields keep their defaults on the returned object.
    */
   public static ReferenceDTO getLocalReference(final String referenceId, SQLiteConnection db) throws Exception {
       ReferenceDTO r=null;

       // SELECT * is read by position below, so the indexes rely on the column order declared in
       // createReferenceTable.
       String sql = "SELECT * FROM Reference where id = ?";
       com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);
       select.bind(1, referenceId);

       if (select.step()) {
           // Column 0 is id, 7 and 9 are the hex collation keys, and 12 to 14 are the three
           // timestamps.
           String id = select.columnString(0);
           String refType = select.columnString(1);
           String pubYear = select.columnString(2);
           String publisher = select.columnString(3);
           String placeOfPub = select.columnString(4);
           String bookNumber = select.columnString(5);
           String primaryAuthor = select.columnString(6);
           String collatedAuthor = select.columnString(7);
           String primaryTitle = select.columnString(8);

           String collatedTitle = select.columnString(9);
           String periodicalFull = select.columnString(10);
           String periodicalAbbrev = select.columnString(11);
           long createDate = select.columnLong(12);
           long modificationDate = select.columnLong(13);
           long lastUsed = select.columnLong(14);
           // Read as bytes and decoded as UTF-8, so this works whether the value was stored as
           // text or as a blob.
           String searchableString = new String(select.columnBlob(15), "UTF-8");
           String referenceXML = new String(select.columnBlob(16), "UTF-8");

           // The object is created only after every column has been read, so r stays null unless a
           // row was found.
           r = new ReferenceDTO();
           r.setId(id);
           r.setReferenceType(refType);
           r.setPublicationYear(pubYear);
           r.setPublisher(publisher);
           r.setPlaceOfPublication(placeOfPub);
           r.setBookNumber(bookNumber);
           r.setCreationDate(createDate);
           r.setPrimaryAuthor(primaryAuthor);
           r.setCollatedPrimaryAuthor(collatedAuthor);
           r.setPrimaryTitle(primaryTitle);
           r.setCollatedPrimaryTitle(collatedTitle);
           r.setPeriodical(periodicalFull);
           r.setPeriodicalAbbrev(periodicalAbbrev);
           r.setModificationDate(modificationDate);
           r.setLastUsed(lastUsed);
           r.setSearchableString(searchableString);
           r.setReferenceXML(referenceXML);
       }

       select.dispose();
       return r;
   }

   /**
    * Returns 0 when the id is absent.
    */
   public static long getLocalReferenceModifiedDate(final String referenceId) throws Exception{
       return SQLiteAPI.getQueue().execute(new TransJob<Long>(){
           @Override
           protected Long trans(SQLiteConnection db) throws Throwable {
               long modDate = 0;

               com.almworks.sqlite4java.SQLiteStatement select;
               String sql = "SELECT modification_date FROM Reference where id = ?";
               select = db.prepare(sql);
               select.bind(1, referenceId);

               if (select.step()) {
                   modDate = select.columnLong(0);
               }

               select.dispose();
               return modDate;
           }
       }).complete();
   }

   /**
    * Runs as two separate queue jobs: delete, then insert. The delete clears both the row and its
    * folder links, so the insert does not collide on the id key, and the new folder list replaces
    * the old one.
    */
   public static void updateReference(ReferenceDTO reference) throws Exception{
       deleteReference(reference.getId());
       addReference(reference);
   }

   /**
    * Does nothing if no row has the id, because the UPDATE then matches zero rows.
    */
   public static void updateReferenceLastUsedTimestamp(final String referenceId) throws Exception{
       SQLiteAPI.getQueue(). execute(new TransJob<Void>() {
           @Override
           protected Void trans(SQLiteConnection db) throws Throwable {
               com.almworks.sqlite4java.SQLiteStatement update;
               // Current wall-clock time in epoch milliseconds. getRecentlyUsedReferences sorts on
               // this value.
               long time = Calendar.getInstance().getTime().getTime();
               String sql = "update reference set last_used= ? where id = ?";
               update = db.prepare(sql);
               update.bind(1, time);
               update.bind(2, referenceId);
               update.step();
               update.dispose();
               return null;
           }
       }).complete();
   }

    /**
     * Deleting an id that does not exist removes nothing and raises no error.
     */
    public static void deleteReference(final String referenceId) throws Exception{
        SQLiteAPI.getQueue(). execute(new TransJob<Void>() {
            @Override
            protected Void trans(SQLiteConnection db) throws Throwable {
                com.almworks.sqlite4java.SQLiteStatement delete;

                // Link rows are removed before the reference row, so no Folder_Reference row is
                // left pointing at a deleted reference, even for a moment.
                String deleteSQLRel = "delete from Folder_Reference where referenceid = ?";
                delete = db.prepare(deleteSQLRel);
                delete.bind(1, referenceId);
                delete.step();
                delete.dispose();

                String deleteSQLRef = "delete from Reference WHERE id = ?";
                delete = db.prepare(deleteSQLRef);
                delete.bind(1, referenceId);
                delete.step();

                delete.dispose();

                return null;
            }
        }).complete();
    }


    /**
     * Empties both tables but keeps their schema and the folder-name index.
     */
    public static void deleteReferences() throws Exception {
        SQLiteAPI.getQueue(). execute(new TransJob<Void>(){
            @Override
            protected Void trans(SQLiteConnection db) throws Throwable {
               com.almworks.sqlite4java.SQLiteStatement delete;

               String deleteSQLRel = "delete from Folder_Reference";
               delete = db.prepare(deleteSQLRel);
               delete.step();
               delete.dispose();

               String deleteSQLRef = "delete from Reference";
               delete = db.prepare(deleteSQLRef);
               delete.step();

               delete.dispose();
               return null;
              }
        }).complete();

    }

    /**
     * Skips every reference whose id is already stored, so existing rows are never overwritten.
     * Each lookup and each insert is a separate queued job.
     */
    public static void addReferences(List<ReferenceDTO> references) throws Exception{
        for (ReferenceDTO r : references){
            if (getLocalReference(r.getId()) == null){
                addReference(r);
            }
        }
    }

    /**
     * Returns the full stored XML text, or null when there is no such row.
     */
    public static String getFullReferenceAsXML(final String referenceId) throws Exception {
        return SQLiteAPI.getQueue().execute(new TransJob<String>(){
            @Override
            protected String trans(SQLiteConnection db) throws Throwable {
               String xml = null;

               String sql = "SELECT reference_xml FROM Reference where id = ?";
               com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);
               select.bind(1, referenceId);

               if (select.step()) {
                   xml = new String(select.columnBlob(0), "UTF-8");
               }
               select.dispose();

               return xml;
            }
        }).complete();
    }

    /**
     * Returns null when the id is unknown. Otherwise returns the pretty-printed subset with id,
     * author, year and title.
     */
    public static String getSubsetReferenceAsXMLString(String referenceId) throws Exception{
        Element reference = getSubsetReferenceAsXML(referenceId);
        if(reference==null)return null;
        return XMLUtil.pretty(reference);
    }

    /**
     * Gives the trimmed element from loadReferenceSubset, or null when no row matches.
     */
    public static Element getSubsetReferenceAsXML(final String referenceId) throws Exception {
        return SQLiteAPI.getQueue().execute(new TransJob<Element>(){
            @Override
            protected Element trans(SQLiteConnection db) throws Throwable {
               Element subset = null;

               String sql = "SELECT reference_xml FROM Reference where id = ?";
               com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);
               select.bind(1, referenceId);

               if (select.step()) {
                   subset = ReferenceDTO.loadReferenceSubset(select);
               }
               select.dispose();

               return subset;
            }
        }).complete();
    }

   /**
    * Includes at most REFERENCE_LOAD_LIMIT references in no set order. The root is "references"
    * even when the table is empty.
    */
   public static String getLocalReferenceListAsXML() throws Exception {
        return SQLiteAPI.getQueue().execute(new TransJob<String>() {
            @Override
            protected String trans(SQLiteConnection db) throws Throwable {
               String rVal = null;

               Element references = new Element("references");

               // The constant is an int, so it is concatenated into the SQL instead of being
               // bound.
               String sql = "SELECT reference_xml FROM Reference limit "+REFERENCE_LOAD_LIMIT;
               com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);

               while (select.step()) {
                   Element reference = ReferenceDTO.loadReferenceSubset(select);
                   references.addContent(reference);
               }
               select.dispose();

               rVal = XMLUtil.pretty(references);
               return rVal;
            }
        }).complete();
   }

    /**
     * LIMIT is applied before rows with last_used 0 are skipped. With limit 10 and only 3
     * references ever used, the result holds 3 entries.
     */
    public static String getRecentlyUsedReferences(final int limit) throws Exception {
       return SQLiteAPI.getQueue().execute(new TransJob<String>(){
           @Override
           protected String trans(SQLiteConnection db) throws Throwable {
               String rVal = null;

               Element references = new Element("references");

               // last_used is the second column, so reference_xml stays at index 0 as
               // loadReferenceSubset requires.
               String sql = "select reference_xml, last_used from reference order by last_used desc limit ?";
               com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);
               select.bind(1, limit);

               while (select.step()) {
            	   long lastUsed = select.columnLong(1);
            	   if (lastUsed ==0)continue;
                   Element reference = ReferenceDTO.loadReferenceSubset(select);
                   references.addContent(reference);
               }
               select.dispose();

               rVal = XMLUtil.pretty(references);
               return rVal;
           }
       }).complete();
   }

   /**
    * Runs the same query as getReferenceLastUsed and also returns 0 for a missing row.
    */
   public static long getReferenceLastUsedDate(final String referenceId) throws Exception{
       return SQLiteAPI.getQueue().execute(new TransJob<Long>(){
           @Override
           protected Long trans(SQLiteConnection db) throws Throwable {
               long lastUsed = 0l;

               String sql = "select last_used from reference where id = ?";
               com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);

               select.bind(1, referenceId);
               if (select.step()) {
                   lastUsed = select.columnLong(0);
               }

               select.dispose();

               return lastUsed;
            }
        }).complete();
   }
   /**
    * Builds a folder tree without reference entries. When includeCounts is true, each folder gets
    * a ref-count of its links and the root gets the number of references that are in no folder.
    * Prints stage timings to standard output.
    */
   public static String getFoldersAsXML(boolean includeCounts) throws Exception{
       long overallStart = System.currentTimeMillis();
       Element root = new Element("root");
       long start = System.currentTimeMillis();
       List<Element> parents = new LinkedList<Element>();
       // The order of this list matters: addFindAndPush nests a folder only under a parent that
       // appeared earlier in it.
       List<String> foldernames = FolderDTO.getFolderNames();
       for(String folderName: foldernames){
           Element folder = new Element("folder");
           String trimmedName = null;
           // nested folder names are joined with "///"
           int lastSep = folderName.lastIndexOf("///");
           if(lastSep<0){
               trimmedName = folderName;
           } else {
               trimmedName = folderName.substring(lastSep + 3);
           }
           folder.setAttribute("name", trimmedName);
           folder.setAttribute("full-name", folderName);
           addFindAndPush(folder, folderName, trimmedName, parents, root);
       }
       long withoutCountsTime = System.currentTimeMillis() - start;
       start = System.currentTimeMillis();
       // Counting walks the tree recursively, so it has to wait until every folder is in place.
       if(includeCounts){
           addRefCountToFolder(root);
       }
       long childCountsTime = System.currentTimeMillis() - start;
       start = System.currentTimeMillis();
       // The root count comes from getRootLevelReferences, which loads every unfoldered id only to
       // take the list's size.
       if(includeCounts){
           List<String> refs = getRootLevelReferences();
           root.setAttribute("ref-count",String.valueOf(refs.size()));
       }
       long rootCountsTime = System.currentTimeMillis() - start;
       String xml = XMLUtil.pretty(root);
       String perfTimes = "FoldersAsXML perf times - withoutCountsTime: "+withoutCountsTime+", childCountsTime: "+childCountsTime+", rootCountsTime: "+rootCountsTime+", overallTime: "+(System.currentTimeMillis()-overallStart);
       System.out.println(perfTimes);
       return xml;
   }

    /**
     * Returns one page of the references that belong to no folder, plus a "count" attribute
     * holding the total for the whole set. With start=40 and pageSize=20, SQLite's "LIMIT offset,
     * count" returns rows 41 to 60 in FOLDER_REF_ORDER_BY order.
     */
    public static String getTopLevelReferences(final int start, final int pageSize) throws Exception{
        return SQLiteAPI.getQueue().execute(new TransJob<String>(){
            @Override
            protected String trans(SQLiteConnection db) throws Throwable {
                String xml = null;
                // The count and the page query run in the same job, so both use the same state of
                // the tables.
                String sql = "select count(*) from reference where id not in (select referenceid from folder_reference)";
                com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);
                int count = 0;
                if (select.step()) {
                    count = select.columnInt(0);
                }
                select.dispose();
                sql = "select reference_xml from reference where id not in (select referenceid from folder_reference) " +
                        "order by collated_primary_author, pub_year asc, collated_primary_title, id limit "+start+", "+pageSize;
                select = db.prepare(sql);
                Element references = new Element("references");
                while (select.step()) {
                    Element reference = ReferenceDTO.loadReferenceSubset(select);
                    references.addContent(reference);
                }
                select.dispose();
                references.setAttribute("count",String.valueOf(count));
                xml = XMLUtil.pretty(references);
                return xml;
            }
        }).complete();
   }

    /**
     * Pages through one folder's references, matching the exact full name with separators such as
     * "A///B". Child folders' references are not included.
     */
    public static String getFolderReferences(final String fullFolderName, final int start, final int pageSize) throws Exception{
        return SQLiteAPI.getQueue().execute(new TransJob<String>(){
            @Override
            protected String trans(SQLiteConnection db) throws Throwable {
                String xml = null;
                // Because of the inner join, link rows whose reference row is missing are left out
                // of both the count and the page.
                String sql = "select count(*) from folder_reference inner join reference on referenceid = id where foldername = ?";
                com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);
                select.bind(1, fullFolderName);
                int count = 0;
                if (select.step()) {
                    count = select.columnInt(0);
                }
                select.dispose();
                // Uses the same sort as FOLDER_REF_ORDER_BY, written out inline, and the same
                // offset-then-count LIMIT form.
                sql = "select reference_xml from folder_reference inner join reference on referenceid = id " +
                        "where foldername = ?  order by collated_primary_author, pub_year asc, collated_primary_title, id limit "+start+", "+pageSize;
                select = db.prepare(sql);
                select.bind(1, fullFolderName);
                Element references = new Element("references");
                while (select.step()) {
                    Element reference = ReferenceDTO.loadReferenceSubset(select);
                    references.addContent(reference);
                }
                select.dispose();
                references.setAttribute("count",String.valueOf(count));
                xml = XMLUtil.pretty(references);
                return xml;
            }
        }).complete();
   }


   /**
    * Builds the same folder tree as getFoldersAsXML, with counts always on, and also puts the
    * subset XML of every reference inside each folder and inside the root. Each reference costs
    * its own queued job.
    */
   public static String getLocalFolderListAsXML() throws Exception{
       Element root = new Element("root");

       List<Element> parents = new LinkedList<Element>();

       List<String> foldernames = FolderDTO.getFolderNames();

       for (String folderName: foldernames){
           Element folder = new Element("folder");
           String trimmedName = null;
           int lastSep = folderName.lastIndexOf("///");
           if (lastSep < 0){
               trimmedName = folderName;
           } else {
               trimmedName = folderName.substring(lastSep + 3);
           }
           folder.setAttribute("name", trimmedName);
           folder.setAttribute("full-name", folderName);

           addFindAndPush(folder, folderName, trimmedName, parents, root);
       }

       // Fills the folders before the root so that the root's own references are appended after
       // all top-level folder elements.
       addRefsToFolder(root);

       // These are references in no folder. They are added directly under the root, in
       // FOLDER_REF_ORDER_BY order.
       List<String> refs = getRootLevelReferences();
       root.setAttribute("ref-count",String.valueOf(refs.size()));
       for (String refId : refs){
           addRefToFolder(refId, root);
       }

       String xml = XMLUtil.pretty(root);
       return xml;
   }

   /**
    * Runs depth first. A folder's references are appended before its child folders are visited,
    * and the recursive call looks only at "folder" children.
    */
   private static void addRefsToFolder(Element parent) throws Exception{
       for (Element folder : XMLUtil.getElementList(parent,"folder")){
           String folderName = folder.getAttributeValue("full-name");
           List<String> refs = FolderDTO.getFolderReferenceIds(folderName,FOLDER_REF_ORDER_BY);
           folder.setAttribute("ref-count",String.valueOf(refs.size()));
           for (String refId : refs){
               addRefToFolder(refId, folder);
           }
           // Recursion ends at folders that have no "folder" child elements.
           addRefsToFolder(folder);
       }
   }
   /**
    * Works like addRefsToFolder but only sets ref-count, leaving out the reference elements
    * themselves.
    */
   private static void addRefCountToFolder(Element parent) throws Exception{
       for (Element folder : XMLUtil.getElementList(parent,"folder")){
           String folderName = folder.getAttributeValue("full-name");
           int refs = FolderDTO.getFolderReferenceCount(folderName);
           folder.setAttribute("ref-count",String.valueOf(refs));
           addRefCountToFolder(folder);
       }
   }

   /**
    * Runs one queued job per reference. The subset element is appended as the folder's last child.
    */
   private static void addRefToFolder(final String refId, final Element folder) throws Exception{
       Element subset = getSubsetReferenceAsXML(refId);
       folder.addContent(subset);
   }

   /**
    * Attaches a folder under the first earlier folder whose full name plus "///" plus this
    * folder's trimmed name equals its own full name, or under the root if there is none. With the
    * order "A", "A///B", B goes under A. With "A///B" first, both end up at the root.
    */
   private static void addFindAndPush(final Element folder, final String folderName, final String trimmedName, List<Element> parents, Element root){
       Element matchingParent = null;
       for (Element parent: parents){
           String parentFolderName = parent.getAttributeValue("full-name");
           // Compares full names instead of splitting strings, so a folder whose name has no
           // separator never matches a parent.
           if (folderName.equals(parentFolderName+ "///"+ trimmedName)){
               matchingParent = parent;
               break;
           }
       }
       // Every folder is added to the candidate list, including root-level ones, so any of them
       // can become a parent for folders later in the list.
       parents.add(folder);
       if (matchingParent == null){
           root.addContent(folder);
       } else {
           matchingParent.addContent(folder);
       }
   }


   /**
    * Returns ids of references that have no Folder_Reference row, in FOLDER_REF_ORDER_BY order.
    */
   public static List<String> getRootLevelReferences() throws Exception{
       return SQLiteAPI.getQueue().execute(new TransJob<List<String>>(){
           @Override
           protected List<String> trans(SQLiteConnection db) throws Throwable {
               List<String> refIds = new ArrayList<String>();

               String sql = "select id from reference where id not in (select referenceid from folder_reference)"+
                       FOLDER_REF_ORDER_BY;
               com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);

               while (select.step()) {
                   refIds.add(select.columnString(0));
               }
               select.dispose();

               return refIds;
            }
        }).complete();
   }

    /**
     * Counts rows whose searchable_string contains the given text, with SQLite LIKE rules. ASCII
     * letters match regardless of case, "%" and "_" in the input act as wildcards, and an empty
     * string matches every non-null value.
     */
    public static int getSearchCount(final String searchString) throws Exception{
        return SQLiteAPI.getQueue().execute(new TransJob<Integer>(){
            @Override
            protected Integer trans(SQLiteConnection db) throws Throwable {
                int count = 0;

                // The search text is bound as a parameter and surrounded by "%" through SQL
                // concatenation, so it is never placed into the SQL string itself.
                String sql = "SELECT count(*) FROM Reference where searchable_string like '%' " +
                        "|| ? || '%' " ;
                com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);
                select.bind(1, searchString);

                if (select.step()) {
                    count = select.columnInt(0);
                }
                select.dispose();

                return count;
            }
        }).complete();
    }

    /**
     * Returns the first REFERENCE_LOAD_LIMIT matches, starting at offset 0.
     */
    public static String searchReferences(SortOption sortOption, String searchString, boolean ascending) throws Exception{
    	return searchReferences(sortOption, searchString, ascending, 0, REFERENCE_LOAD_LIMIT);
    }

    /**
     * Uses the same filter as getSearchCount, so that count describes the full set being paged
     * through here.
     */
    public static String searchReferences(final SortOption sortOption, final String searchString, final boolean ascending, final int start, final int pageSize) throws Exception{
        return SQLiteAPI.getQueue().execute(new TransJob<String>(){
            protected String trans(SQLiteConnection db) throws Throwable {
               String rVal = null;

               Element references = new Element("references");

               String order = ascending ? " asc" : " desc";
               // The text from sortOption.toQueryString() is placed right after the filter and
               // followed directly by " asc" or " desc", so it has to read as a valid continuation
               // at that point.
               String sql = "SELECT reference_xml FROM Reference where searchable_string like '%' " +
                       "|| ? || '%' "+sortOption.toQueryString()+order+" limit "+ start+", "+pageSize;
               com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);
               select.bind(1, searchString);

               while (select.step()) {
                   Element reference = ReferenceDTO.loadReferenceSubset(select);
                   references.addContent(reference);
               }
               select.dispose();

               rVal = XMLUtil.pretty(references);
               return rVal;
            }
        }).complete();
    }

    /**
     * Returns 0 for an empty table. max() then yields NULL, and reading a NULL as a long gives 0.
     */
    public static long getReferenceMaxModificationDate() throws Exception{

        return SQLiteAPI.getQueue().execute(new TransJob<Long>(){
            @Override
            protected Long trans(SQLiteConnection db) throws Throwable {
               long maxModDate = 0;
               String sql = "SELECT max(modification_date) from reference";
               com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);

               // An aggregate with no GROUP BY always produces exactly one row, so the result of
               // step() is not checked.
               select.step();
               maxModDate = select.columnLong(0);

               select.dispose();

               return maxModDate;
            }
        }).complete();
    }

    /**
     * Returns full objects, not XML, in the order given by sortOption.toTestQueryString(). There
     * is no LIMIT, so every row is loaded.
     */
    public static List<ReferenceDTO> getSortedReferencesTest(final SortOption sortOption, final boolean ascending) throws Exception {
        return SQLiteAPI.getQueue().execute(new TransJob<List<ReferenceDTO>>(){
            @Override
            protected List<ReferenceDTO> trans(SQLiteConnection db) throws Throwable {
               List<ReferenceDTO> searchResult = new ArrayList<ReferenceDTO>();

               String sql = sortOption.toTestQueryString();
               String order = ascending ? " asc" : " desc";
               com.almworks.sqlite4java.SQLiteStatement select = db.prepare("select id from reference "+sql + order);

               while (select.step()) {
                  // Passes this job's connection, so each row is read inside the same job instead
                  // of queuing another one.
                  searchResult.add(ReferenceDTO.getLocalReference(select.columnString(0),db));
               }
               select.dispose();

               return searchResult;
            }
        }).complete();
    }

   /**
    * Returns the first REFERENCE_LOAD_LIMIT rows in the chosen order.
    */
   public static String getSortedReferences(SortOption sortOption, boolean ascending) throws Exception {
	   return getSortedReferences(sortOption, ascending, 0, REFERENCE_LOAD_LIMIT);
   }

   /**
    * Works like searchReferences with no filter, so the sort text follows the table name directly.
    */
   public static String getSortedReferences(final SortOption sortOption, final boolean ascending, final int start, final int pageSize) throws Exception {
        return SQLiteAPI.getQueue().execute(new TransJob<String>(){
            @Override
            protected String trans(SQLiteConnection db) throws Throwable {
               String rVal = null;

               Element references = new Element("references");

               String sql = sortOption.toQueryString();
               String order = ascending ? " asc" : " desc";
               // start and pageSize are ints and go into "LIMIT offset, count". For example, 0 and
               // 2000 return the first 2000 rows.
               com.almworks.sqlite4java.SQLiteStatement select = db.prepare("select reference_xml from reference "+sql+order+" limit "+start+", "+pageSize);

               while (select.step()) {
                   Element reference = ReferenceDTO.loadReferenceSubset(select);
                   references.addContent(reference);
               }
               select.dispose();

               rVal = XMLUtil.pretty(references);
               return rVal;
            }
        }).complete();
   }

    /**
     * Returns one entry per reference, duplicates included. Null periodical values are kept and
     * come first, because SQLite sorts NULL before text in ascending order.
     */
    public static List<String> getSortedReferencesByPeriodicalAsc() throws Exception{
       return SQLiteAPI.getQueue().execute(new TransJob<List<String>>(){
           @Override
           protected List<String> trans(SQLiteConnection db) throws Throwable {
                List<String> sortResult = new ArrayList<String>();

                String sql = "SELECT periodical_full FROM Reference order by periodical_full asc";
                com.almworks.sqlite4java.SQLiteStatement select = db.prepare(sql);

                while (select.step()) {
                    sortResult.add(select.columnString(0));
                }
                select.dispose();

                return sortResult;
          }
       }).complete();
    }

    /**
     * Expects RWResult and then RetrieveResult as nested children. If either is missing, getChild
     * returns null and the chained call throws NullPointerException.
     */
    public static List<Element> parseReferencesFromXML(Element xml) throws Exception{
        return XMLUtil.getElementList(xml.getChild("RWResult").getChild("RetrieveResult"));
    }

    /**
     * Builds objects without a locale, so their collated author and title are null until they are
     * set some other way.
     */
    public static List<ReferenceDTO> createReferencesFromXML(Element xml) throws Exception{
        List<Element> refElements = parseReferencesFromXML(xml);
        List<ReferenceDTO> refs = new ArrayList<ReferenceDTO>();
        for (Element e : refElements){
            ReferenceDTO r = new ReferenceDTO(e);
            refs.add(r);
        }
        return refs;
    }
    
    /**
     * The reference table is created first so the link table's foreign key names a table that
     * already exists. Each statement uses IF NOT EXISTS, so running this again leaves existing
     * data alone.
     */
    public static void createSchema(SQLiteConnection db) throws Exception{
        createReferenceTable(db);

        // create relationship table
        String sqlRef = "CREATE TABLE IF NOT EXISTS Folder_Reference (" +
                    "FolderName varchar(255) not null, " +
                    "ReferenceID long not null, " +
                    "primary key (FolderName, ReferenceID),"+
                    "foreign key (ReferenceID) references Reference(id))";
        // The composite primary key allows each folder and reference pair only once, so a
        // duplicate link insert fails.
        db.exec(sqlRef);

        // The index speeds up the lookups by folder name that the folder listing and count queries
        // use.
        String sqlRefIndex = "CREATE INDEX IF NOT EXISTS folder_name_index ON Folder_Reference(FolderName);";
        db.exec(sqlRefIndex);
    }

    /**
     * getLocalReference reads this table by column position, and convertToStringIdSchema copies
     * rows by position, so both depend on the order of the columns declared here.
     */
    public static void createReferenceTable(SQLiteConnection db) throws Exception{
    	// create reference item table
    	String sqlFolder = "CREATE TABLE IF NOT EXISTS Reference (" +		
    				"id varchar(255) not null primary key, " +
    				"reference_type varchar(255), " +
    				"pub_year varchar(255), " +
    				"publisher varchar(255), " +
    				"place_of_publication varchar(255), " +
    				"book_number varchar(255), " +
    				"primary_author varchar(255)," +
    				"collated_primary_author varchar(255)," +
    				"primary_title varchar(255)," +
    				"collated_primary_title varchar(255)," +
    				"periodical_full varchar(255), " +
    				"periodical_abbrev varchar(255), " +
    				"create_date timestamp, " +
    				"modification_date timestamp," +
    				"last_used timestamp, " +
    				"searchable_string blob," +
    				"reference_xml blob)";
    	db.exec(sqlFolder);
    }

    /**
     * The link table is dropped before the reference table it points to.
     */
    public static void dropSchema(SQLiteConnection db) throws Exception{
        db.exec("drop table if exists folder_reference");
        db.exec("drop index if exists folder_name_index");
        db.exec("drop table if exists reference");
    }

    /**
     * Does nothing when no Reference table exists yet. The rows are copied by position, so the old
     * and new tables must have the same number of columns in the same order.
     */
    public static void convertToStringIdSchema(SQLiteConnection db)throws Exception{
        // rebuild an existing reference table with the current schema, keeping its rows
        SQLiteStatement exists = db.prepare("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='Reference';");
        exists.step();
        int count = exists.columnInt(0);
        // Disposed before the drop below, which fails with "table is locked" while it is open.
        exists.dispose();
        if(count>0){
            // Clears a leftover table from an earlier run that did not finish, because the rename
            // below fails if its target name already exists.
            db.exec("DROP TABLE IF EXISTS reference_id_convert");
            db.exec("ALTER TABLE reference RENAME TO reference_id_convert");
            createReferenceTable(db);
            // Copies every row into the freshly created table, which has id as a varchar primary
            // key. A row that breaks that key makes the copy fail before the old table is dropped.
            db.exec("INSERT INTO reference SELECT * FROM reference_id_convert");
            db.exec("DROP TABLE reference_id_convert");
        }
    }

    /**
     * Reads column 0 of the current row, so callers must have had step() return true and must
     * select reference_xml first.
     */
    private static Element loadReferenceSubset(com.almworks.sqlite4java.SQLiteStatement select) throws Exception{
        InputStream is = new ByteArrayInputStream(select.columnBlob(0));
        Element reference = XMLUtil.getXMLRoot(is);
        // Keeps only the id, a1, yr and t1 parts of the element. These are what every listing
        // method returns for each reference.
        Element subset = XMLUtil.subset(reference, new String[] {"id", AUTHOR_PRIMARY, PUBYEAR, TITLE_PRIMARY});
        return subset;
    }
}
