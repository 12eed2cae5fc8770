package com.ericsson.ejunit;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.internal.AssumptionViolatedException;
import org.junit.runner.Description;
import org.junit.runner.notification.Failure;

/**
 * Protocol writer used to send test events to client host
 */
class ProtocolWriter extends OutputStream {
    private ObjectOutputStream out;

    /**
     * Creates a buffered protocol writer connected to an output stream
     * 
     * @param aOut output stream
     * @throws IOException
     */
    ProtocolWriter(final OutputStream aOut) throws IOException {
        // The stream header is written by the ObjectOutputStream constructor and sits in the
        // buffer until flushed; the reader on the other side blocks in its own ObjectInputStream
        // constructor until that header arrives.
        out = new ObjectOutputStream(new BufferedOutputStream(aOut));
        out.flush(); // Flush object stream header
    }

    /**
     * Each single byte goes out as a '=' tag followed by a four-byte int, so the reader can tell
     * raw output apart from protocol messages.
     */
    public void write(final int aB) throws IOException {
        synchronized (this) {
            out.writeByte('=');
            out.writeInt(aB);
        }
    }

    public void write(final byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Checks follow the OutputStream contract; the (off + len) < 0 test catches int overflow when
     * off and len are both large.
     */
    public void write(final byte[] b, final int off, final int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 || (off + len) > b.length || (off + len) < 0) {
            throw new IndexOutOfBoundsException();
        }

        // An empty chunk writes nothing, so the reader never sees a '<' frame of length zero.
        if (len == 0) {
            return;
        }

        // The tag, length and payload go under one lock so that another thread cannot write
        // between them and split the frame.
        synchronized (this) {
            out.writeByte('<');
            out.writeInt(len);
            out.write(b, off, len);
        }
    }

    public void flush() throws IOException {
        synchronized (this) {
            out.flush();
        }
    }

    /**
     * Close does not take the lock, so it must not race with a message still being written.
     */
    public void close() throws IOException {
        out.close();
    }

    /**
     * Writes one raw byte with no tag; the callers here use it for single-letter control markers
     * such as 'P' and 'Q'.
     */
    public void writeByte(final int aValue) throws IOException {
        synchronized (this) {
            out.writeByte(aValue);
        }
    }

    public void writeException(final Exception e) throws IOException {
        synchronized (this) {
            out.writeByte('R');
            out.writeObject(e);
        }
    }

    public void writeProfilingReportEntry(final Description aDescription, final MemoryTrace aPreTrace,
            final MemoryTrace aPostTrace, final long aExecutionTime) throws IOException {
        synchronized (this) {
            out.writeByte('F');
            writeDescription(aDescription);
            out.writeLong(aExecutionTime);
            out.writeObject(aPreTrace);
            out.writeObject(aPostTrace);
        }
    }

    public void writeDescriptionMessage(final int aMessageType, final Description aDescription) throws IOException {
        synchronized (this) {
            out.writeByte(aMessageType);
            writeDescription(aDescription);
        }
    }

    /**
     * Writes the test class, then the method name as the count of its UTF-8 bytes followed by
     * those bytes; a description without a method name, such as a class's own, sends the count -1.
     */
    private void writeDescription(final Description aDescription) throws IOException {
        out.writeObject(aDescription.getTestClass());
        if (aDescription.getMethodName() == null) {
            out.writeInt(-1);
        } else {
            final byte[] methodName = aDescription.getMethodName().getBytes(StandardCharsets.UTF_8);
            out.writeInt(methodName.length);
            out.write(methodName);
        }
    }

    public void writeFailureMessage(final int aMessageType, final Failure aFailure) throws IOException {
        synchronized (this) {
            out.writeByte(aMessageType);
            writeDescription(aFailure.getDescription());

            // Message type '3' marks an assumption failure; every other type sends the exception
            // object unchanged.
            final Throwable exception = aFailure.getException();
            
            /**
             * For assumption failures, an AssumptionViolatedException is sent
             * as a plain RuntimeException carrying its message and cause.
             */
            if ( aMessageType == '3' && exception.getClass().equals(AssumptionViolatedException.class) ) {
                // Only the exact class is replaced, not its subclasses; the stack trace of the
                // original is not carried over.
                out.writeObject(new RuntimeException(exception.getMessage(), exception.getCause()));
            } else {
                out.writeObject(exception);
            }
        }

    }

}
