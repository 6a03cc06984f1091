/*
 * Runs a subclass's trans work on an SQLite connection between BEGIN TRANSACTION and COMMIT, and
 * returns its result.
 */
package com.telrira.bibliotech.local;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteJob;

public abstract class TransJob<T> extends SQLiteJob<T> {

  @Override
  protected T job(SQLiteConnection connection) throws Throwable {
    connection.exec("BEGIN TRANSACTION");
    T t = trans(connection);
    connection.exec("COMMIT");
    return t;
  }

  protected abstract T trans(SQLiteConnection connection) throws Throwable;
}
