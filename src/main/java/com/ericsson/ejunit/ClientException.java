package com.ericsson.ejunit;

/**
 * Thrown by <code>Client</code> whenever an error occurs while
 * executing <code>Client.run()</code>.
 */
public class ClientException extends RuntimeException {

    /**
     * Generated serial version UID. 
     */
    private static final long serialVersionUID = -5438611825919593045L;

    
    /**
     * Instantiates a new instance of this class.
     * 
     * @param aCause The cause.
     */
    ClientException(final Throwable aCause) {
        // Only a cause is kept, so the message comes from the wrapped exception.
        super(aCause);
    }
}
