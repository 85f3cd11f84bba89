/*
 * Checked exception carrying an SDK error code. Its message comes from SaltoErrorMessages, while
 * getErrorCode returns the original, unmapped code.
 */
package com.oblevex.justinkey.sdk.exceptions;

public class SaltoException extends Exception {

    protected int errorCode;

    public SaltoException(int errorCode) {
        //Get the error message in plain English.
        super(SaltoErrorMessages.MapSaltoException(errorCode));

        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
