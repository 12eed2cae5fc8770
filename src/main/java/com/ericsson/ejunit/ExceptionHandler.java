package com.ericsson.ejunit;

/**
 * Handles exceptions that occur in a server process.
 */
interface ExceptionHandler {

    /**
     * Handles the specified exception.
     * 
     * @param aException The exception.
     */
    public abstract void handleException(Exception aException);

}
