package com.ericsson.ejunit;

/**
 * Thrown by <code>Client</code> when the server process sends data
 * that does not follow the communication protocol.
 */
public class ProtocolException extends RuntimeException {

    /**
     * Generated serial version UID. 
     */
    private static final long serialVersionUID = 4180323582946614977L;

    /**
     * Instantiates a new instance of this class.
     * 
     * @param aMessage Describes the protocol violation.
     */
    ProtocolException(final String aMessage) {
        // Unchecked, so the read methods need not declare it.
        super(aMessage);
    }
}
