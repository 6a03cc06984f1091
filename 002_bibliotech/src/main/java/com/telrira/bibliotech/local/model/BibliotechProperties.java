/*
 * Stores application settings as string key-value rows in a Properties table and reads them back
 * as strings, booleans, integers, a locale or a language. Each accessor has two forms: one submits
 * a TransJob to the SQLiteAPI queue and blocks on complete(), and the other works on a connection
 * the caller already holds inside its own job. Reads on a missing table return null or an empty
 * map. The token is encrypted on write and decrypted on read while the token_encrypted flag is
 * true, with the database's absolute path as the key.
 */
package com.telrira.bibliotech.local.model;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;
import com.ibm.icu.util.ULocale;
import com.telrira.bibliotech.local.SQLiteAPI;
import com.telrira.bibliotech.local.TransJob;
import com.telrira.bibliotech.util.AuthTokenUtil;
import com.evsalia.util.CollationUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class BibliotechProperties {

    public static final String VERSION_PROP = "version";
    public static final String USERID_PROP = "userid";
    public static final String USERNAME_PROP = "username";
    public static final String TOKEN_PROP = "token";
    public static final String TOKEN_ENCRYPTED_PROP = "token_encrypted";
    public static final String SUBSCRIBER_ID_PROP = "subscriber_id";
    public static final String AUTO_SYNC_FOLDERS_PROP = "auto_sync_folders";
    public static final String LOCALE_PROP = "locale";
    public static final String LANGUAGE_PROP = "language";
    public static final String INSTANT_FORMATTING_PROP = "instantformatting";
    public static final String SUPPRESS_UPDATE_VERSION_PROP = "suppress_update_version";

   /**
    * With no language stored, it falls back to the locale's language, but only if LanguageDTO
    * knows it, and otherwise to "en"; for example, an unknown locale language gives "en". Each
    * lookup here is a separate queue job.
    */
   public static String getLanguage() throws Exception {
      String value = getPropertyValue(LANGUAGE_PROP);
      if (StringUtils.isEmpty(value)) {
         String language = getLocale().getLanguage();
         if (LanguageDTO.languageExists(language)) {
            value = language;
         } else {
            value = "en";
         }
      }
      return value;
      
   }
   
   /**
    * Same fallback as getLanguage(), but every lookup uses the given connection, so it can run
    * inside an existing job.
    */
   public static String getLanguage(SQLiteConnection db) throws Exception {
       String value = getPropertyValue(LANGUAGE_PROP, db);
       if (StringUtils.isEmpty(value)) {
          String language = getLocale(db).getLanguage();
          if (LanguageDTO.languageExists(language, db)) {
             value = language;
          } else {
             value = "en";
          }
       }
       return value;
       
    }

    public static ULocale getLocale() throws Exception {
       String value = getPropertyValue(LOCALE_PROP);
       // The stored string, which may be null, is passed to CollationUtils.locale unchanged.
       ULocale locale = CollationUtils.locale(value);
       return locale;
    }

    public static ULocale getLocale(SQLiteConnection db) throws Exception {
        String value = getPropertyValue(LOCALE_PROP, db);
        ULocale locale = CollationUtils.locale(value);
        return locale;
     }
    
    public static boolean getPropertyValueBoolean(final String property) throws Exception {
        return getPropertyValueBoolean(property, false);
    }
    
    /**
     * An empty or missing value gives defaultValue. Otherwise BooleanUtils.toBoolean accepts true,
     * yes or on in any case, so "1" reads as false.
     */
    public static boolean getPropertyValueBoolean(final String property, boolean defaultValue) throws Exception {
        String value = getPropertyValue(property);
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        return BooleanUtils.toBoolean(value);
    }

    public static int getPropertyValueInt(final String property) throws Exception {
        // NumberUtils.toInt maps missing and non-numeric values to 0, so a stored 0 cannot be told
        // apart from an unset property.
        String value = getPropertyValue(property);
        return NumberUtils.toInt(value);
    }

    public static String getPropertyValue(final String property) throws Exception {
        // Blocks the calling thread until the queued job has run, then returns the job's result.
        return SQLiteAPI.getQueue().execute(new TransJob<String>() {
            @Override
            protected String trans(SQLiteConnection db) throws Throwable {
               return getPropertyValue(property, db);
            }
        }).complete();
    }
    
    public static boolean getPropertyValueBoolean(final String property, SQLiteConnection db) throws Exception {
        return getPropertyValueBoolean(property, false, db);
    }
    
    public static boolean getPropertyValueBoolean(final String property, boolean defaultValue, SQLiteConnection db) throws Exception {
        String value = getPropertyValue(property, db);
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        return BooleanUtils.toBoolean(value);
    }

    public static int getPropertyValueInt(final String property, SQLiteConnection db) throws Exception {
        String value = getPropertyValue(property, db);
        return NumberUtils.toInt(value);
    }

    public static String getPropertyValue(final String property, SQLiteConnection db) throws Exception {
       String value = null;
       // Without the table the value stays null, and the flag read below is then false, so no
       // decryption happens.
       if (tableExists(db)) {
           SQLiteStatement select = db.prepare("select value from Properties where property = ?");
           select.bind(1, property);
           if (select.step()) {
              value = select.columnString(0);
           }
           select.dispose();
       }
       // The flag is read through this same method; that inner call stops there because its key is
       // not the token key.
       if (TOKEN_PROP.equals(property) && getPropertyValueBoolean(TOKEN_ENCRYPTED_PROP, db)) {
          value = decrypt(value);
       }
       
       return value;
    }

    public static void setPropertyValue(final String property, final int value) throws Exception {
       setPropertyValue(property, String.valueOf(value));
    }

    public static void setPropertyValue(final String property, final boolean value) throws Exception {
        setPropertyValue(property, String.valueOf(value));
    }

    public static void setPropertyValue(final String property, final String value) throws Exception {
       SQLiteAPI.getQueue().execute(new TransJob<Void>() {
           @Override
           protected Void trans(SQLiteConnection db) throws Throwable {
              setPropertyValue(property, value, db);
              return null;
           }
       }).complete();
    }

    public static void setPropertyValue(final String property, final int value, SQLiteConnection db) throws Exception {
        setPropertyValue(property, String.valueOf(value), db);
    }

    public static void setPropertyValue(final String property, final boolean value, SQLiteConnection db) throws Exception {
        setPropertyValue(property, String.valueOf(value), db);
    }
    
    public static void setPropertyValue(final String property, final String value, SQLiteConnection db) throws Exception {
       boolean inserted = false;
       // Deleting first keeps one row per property under the primary key, and an empty or null
       // value simply removes the property.
       deleteProperty(property, db);
       if (StringUtils.isNotEmpty(value)) {
          SQLiteStatement insert = db.prepare("insert into Properties (property, value) values (?, ?)");
          insert.bind(1, property);
          // Only the token is encrypted; every other property is stored as given.
          if (TOKEN_PROP.equals(property)) {
              insert.bind(2, encrypt(value));
          } else {
             insert.bind(2, value);
          }
          insert.step();
          insert.dispose();
          inserted = true;
       }
       // The flag is set only after a real insert, so writing an empty token deletes the token row
       // but leaves the flag as it was.
       if (inserted) {
          if (TOKEN_PROP.equals(property)) {
             setPropertyValue(TOKEN_ENCRYPTED_PROP, true, db);
          }
       }
    }

    public static void deleteProperty(final String property) throws Exception {
        SQLiteAPI.getQueue().execute(new TransJob<Void>() {
            @Override
            protected Void trans(SQLiteConnection db) throws Throwable {
               // This check lets callers delete before the schema exists; the connection form
               // below does not check for the table.
               if (tableExists(db)) {
                   deleteProperty(property, db);
               }
               return null;
            }
        }).complete();
    }

    protected static void deleteProperty(final String property, SQLiteConnection db) throws Exception {
       SQLiteStatement delete = db.prepare("delete from Properties where property = ?");
       delete.bind(1, property);
       delete.step();
       delete.dispose();
    }

    public static Map<String, String> getProperties() throws Exception {
        final class GetPropertiesJob extends TransJob<Map<String, String>> {
            @Override
            protected Map<String, String> trans(SQLiteConnection db) throws Throwable {
               return getProperties(db);
           }
        };
        return SQLiteAPI.getQueue().execute(new GetPropertiesJob()).complete();
    }

   /**
    * Values are the raw column text and are not decrypted, so the token appears as stored.
    */
   public static Map<String, String> getProperties(SQLiteConnection db) throws Exception {
      Map<String, String> properties = new HashMap<String, String>();
      if (tableExists(db)) {
         SQLiteStatement select = db.prepare("select property, value from Properties");
         while (select.step()) {
            properties.put(select.columnString(0), select.columnString(1));
         }  
         select.dispose();
      }
      return properties;
   }
   
   public static String encrypt(String value) throws Exception {
      // The database's absolute path string is the key passed to AuthTokenUtil; decrypt uses the
      // same key.
      String key = SQLiteAPI.getAbsoluteDBPath();
      String encrypted = AuthTokenUtil.encrypt(value, key);
      return encrypted;
   }
   
   public static String decrypt(String value) throws Exception {
      String key = SQLiteAPI.getAbsoluteDBPath();
      String decrypted = AuthTokenUtil.decrypt(value, key);
      return decrypted;
   }

   private static boolean tableExists(SQLiteConnection db) throws Exception {
       boolean tableExists = false;
       // The name match is exact and matches the table name that createSchema creates.
       SQLiteStatement select = db.prepare("select name from sqlite_master where name='Properties'");
       if (select.step()) {
           tableExists = true;
       }
       select.dispose();
       return tableExists;
   }

   public static void createSchema(SQLiteConnection db) throws Exception {
      // IF NOT EXISTS lets repeated calls succeed without error.
      db.exec("CREATE TABLE IF NOT EXISTS Properties (property varchar(255) not null primary key," +
       "value varchar(255))");
      db.exec("CREATE INDEX IF NOT EXISTS properties_index ON Properties(property);");

   }
   
   public static void dropSchema(SQLiteConnection db) throws Exception {
      db.exec("drop table if exists Properties");
      db.exec("drop index if exists properties_index");
   }
}
