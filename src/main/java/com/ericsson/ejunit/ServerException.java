package com.ericsson.ejunit;

/**
 * An exception that was thrown in a server. 
 */
public class ServerException extends RuntimeException {
    /**
     * Wraps an exception reported by the server process, with a message for context.
     */
    private static final long serialVersionUID = -2069046965555339616L;
    
    ServerException(final String aMessage, final Throwable aCause) {
        super(aMessage, aCause);
    }
}
