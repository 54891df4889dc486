/*
 * Checked exception with an optional message; it is a separate type from java.io.IOException
 * despite the same simple name.
 */
package com.tormetor.applications.android.maps2go.exception;

public class IOException extends Exception {

    private static final long serialVersionUID = -3636302028995033104L;

    public IOException() {
    }

    public IOException(String message) {
        super(message);
    }

}
