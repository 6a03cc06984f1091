/*
 * Reads and writes the local folder list and which references belong to each folder in SQLite.
 * Every public method wraps its statement in a TransJob, submits it to the SQLiteAPI queue and
 * blocks on complete(), so each call runs in its own transaction. Folder names live in a
 * single-column Folder table. Membership comes from folder_reference joined to reference, so only
 * links to references that exist are listed or counted. Reference ids can come back unsorted or
 * ordered by a SortOption clause.
 */
package com.telrira.bibliotech.local.model;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;
import com.telrira.bibliotech.local.SQLiteAPI;
import com.telrira.bibliotech.local.SortOption;
import com.telrira.bibliotech.local.TransJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Representation of the folder content within bibliotech database
 */
public class FolderDTO {

    /**
    * get count for Folder in bibliotechDB
    */
   public static int getFolderCount() throws Exception {
      final class FolderCountJob extends TransJob<Integer> {
         @Override
         protected Integer trans(SQLiteConnection db) throws Throwable {
            int count = 0;
            // SQLite table names ignore case, so folder and Folder here and below name the same
            // table.
            SQLiteStatement select = db.prepare("SELECT count(*) FROM folder");
            if (select.step()) {
               count = select.columnInt(0);
            }
            select.dispose();
            return count;
         }
     }
     return SQLiteAPI.getQueue().execute(new FolderCountJob()).complete();
   }    

   /**
   * delete Folders in bibliotechDB
   */
   public static void deleteFolders() throws Exception {
    final class DeleteFoldersJob extends TransJob<Void> {
       @Override
       protected Void trans(SQLiteConnection db) throws Throwable {
          // Only folder names are removed; rows in folder_reference are left as they are.
          SQLiteStatement delete = db.prepare("delete from folder");
          delete.step();
          delete.dispose();
          return null;
       }
   }
   SQLiteAPI.getQueue().execute(new DeleteFoldersJob()).complete();
  }    

  /**
   * Add Folder to BibliotechDB
   */
  public static void addFolder(final String folder) throws Exception {

      SQLiteAPI.getQueue().execute(new TransJob<Void>() {

          @Override
          protected Void trans(SQLiteConnection db) throws Throwable {
               // The value list relies on Folder's single FolderName column. A name already
               // present violates the primary key, so step throws, and the finally still disposes
               // the statement.
               SQLiteStatement insert = db.prepare("INSERT INTO Folder VALUES (?)");
               insert.bind(1, folder);
               try {
                   insert.step();
               } finally {
                   insert.dispose();
               }
            return null;
          }

      }).complete();
  }
  
  /**
   * Get Folder Names
   * @return folderNames
   */
  public static List<String> getFolderNames() throws Exception {
      final class FolderNamesJob extends TransJob<List<String>> {
          @Override
          protected List<String> trans(SQLiteConnection db) throws Throwable {
              List<String> folderNames = new ArrayList<String>();

              SQLiteStatement select = db.prepare("select foldername from folder");
              while (select.step()) {
                  folderNames.add(select.columnString(0));
              }
              select.dispose();

              // Names are sorted in Java after lowercasing with the default locale, so apple,
              // Banana, cherry come out in that order rather than the byte order Banana, apple,
              // cherry.
              Collections.sort(folderNames, new Comparator<String>() {
                  @Override
                  public int compare(String o1, String o2) {
                      return o1.toLowerCase().compareTo(o2.toLowerCase());
                  }
              });

              return folderNames;
          }
      }

      return SQLiteAPI.getQueue().execute(new FolderNamesJob()).complete();
  }
  
  /**
   * Delete the Folder Reference
   */
  public static void deleteReferenceFolders(final long referenceId) throws Exception {
      SQLiteAPI.getQueue().execute(new TransJob<Void>() {
          @Override
          protected Void trans(SQLiteConnection db) throws Throwable {
              // Removes every folder link of the reference, but leaves the folders themselves.
              SQLiteStatement delete = db.prepare("delete from folder_reference where referenceid = ?");
              delete.bind(1, referenceId);
              delete.step();
              delete.dispose();
              return null;
          }
      }).complete();
  }
  
  /*
  * Get Folder Reference Ids
  * @return reference ids
  */
  public static List<String> getFolderReferenceIds(final String folderName) throws Exception {
      // The cast selects the String overload; a bare null would be ambiguous between the String
      // and SortOption versions and would not compile.
      return getFolderReferenceIds(folderName, (String) null);
  }

  /**
   * Returns a list of reference ids in a folder according to SortOption.
   */
  public static List<String> getFolderReferenceIds(final String folderName, final SortOption sortOption) throws Exception {
      // A null option adds no ORDER BY, so rows come back in whatever order SQLite produces.
      return getFolderReferenceIds(folderName, (sortOption == null) ? (String) null : sortOption.toQueryString());
  }

    public static List<String> getFolderReferenceIds(final String folderName, final String orderBy) throws Exception {
        return SQLiteAPI.getQueue().execute(new TransJob<List<String>>() {
            @Override
            protected List<String> trans(SQLiteConnection db) throws Throwable {
                List<String> refIds = new ArrayList<String>();

                String sql = "select referenceid from folder_reference inner join reference on referenceid = id " +
                        "where foldername = ? ";
                // orderBy is appended verbatim after the trailing space of the where clause, so it
                // must be a complete clause of the kind SortOption.toQueryString returns.
                if (StringUtils.isNotEmpty(orderBy)) {
                    sql += orderBy;
                }

                SQLiteStatement select = db.prepare(sql);
                select.bind(1, folderName);
                while (select.step()) {
                    refIds.add(select.columnString(0));
                }
                select.dispose();

                return refIds;
            }

        }).complete();
    }
    
    /**
     * Returns the number of references in the folder.
     */
    public static int getFolderReferenceCount(final String folderName) throws Exception {
        return SQLiteAPI.getQueue().execute(new TransJob<Integer>() {
            @Override
            protected Integer trans(SQLiteConnection db) throws Throwable {
                int count = 0;
                // Uses the same join as getFolderReferenceIds, so the count equals the size of
                // that list for the same folder.
                String sql = "select count(*) from folder_reference inner join reference on referenceid = id " +
                                    "where foldername = ? ";
                SQLiteStatement select = db.prepare(sql);
                select.bind(1, folderName);
                if (select.step()) {
                    count = select.columnInt(0);
                }
                select.dispose();
                return count;
            }

        }).complete();
    }
    
   public static void createSchema(SQLiteConnection db) throws Exception {
       // IF NOT EXISTS makes repeated calls succeed; only folder names are kept here, and
       // membership is held in folder_reference.
       db.exec("CREATE TABLE IF NOT EXISTS Folder (FolderName varchar(255) not null," +
          "primary key (FolderName))");
   }
   
   public static void dropSchema(SQLiteConnection db) throws Exception {
       db.exec("drop table if exists folder");
   }
}
