package com.ericsson.ejunit;

import java.io.IOException;

/**
 * Exception handler of a server process, sending each exception to
 * the client, where it is raised as a <code>ServerException</code>.
 */
final class ServerExceptionHandler implements ExceptionHandler {

    /**
     * The protocol stream to the client.
     */
    private final ProtocolWriter out;

    /**
     * Instantiates a new instance of this class.
     * 
     * @param aOut The protocol stream to the client.
     */
    ServerExceptionHandler(final ProtocolWriter aOut) {
        out = aOut;
    }

    /**
     * Sends the exception to the client as an 'R' message. If that
     * fails, the exception is printed to the system error stream.
     * 
     * @param aException The exception.
     */
    public void handleException(final Exception aException) {
        try {
            // Flushing sends the 'R' message at once instead of leaving it until a later write.
            out.writeException(aException);
            out.flush();
        } catch (final IOException e) {
            // The IOException itself is dropped. Only the original exception is printed, so the
            // trace shows what failed in the server, not why sending failed.
            aException.printStackTrace();
        }
    }
}
