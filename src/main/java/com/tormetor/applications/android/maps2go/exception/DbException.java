/*
 * Checked exception type that carries an optional detail message and no other state.
 */
package com.tormetor.applications.android.maps2go.exception;

public class DbException extends Exception {

    public DbException() {
        super();
    }

    public DbException(String message) {
        super(message);
    }

}
