package com.ericsson.ejunit;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.runner.Description;
import org.junit.runner.notification.Failure;

/**
 * Protocol reader used to receive the test events that a
 * <code>ProtocolWriter</code> sends from a server process.
 */
final class ProtocolReader {

    /**
     * The object stream that the server's <code>ProtocolWriter</code> writes.
     */
    private final ObjectInputStream in;

    /**
     * Creates a protocol reader connected to an input stream. Blocks until
     * the stream header sent by the writer has arrived.
     * 
     * @param aIn input stream
     * @throws IOException If the stream header cannot be read.
     */
    ProtocolReader(final InputStream aIn) throws IOException {
        in = new ObjectInputStream(aIn);
    }

    /**
     * Reads a message type, or a control marker such as 'P' or 'Q'.
     * 
     * @return The byte read.
     * @throws IOException If an i/o-error occurs.
     */
    public int readByte() throws IOException {
        // The signed byte is widened to int, so values above 127 come back negative. At the end of
        // the stream this throws EOFException.
        return in.readByte();
    }

    /**
     * Reads a test class and a method name, as written by
     * <code>ProtocolWriter</code>. A method name count of -1 marks the
     * description of the class itself.
     * 
     * @return The description of the test, or of the test class.
     * @throws IOException If an i/o-error occurs.
     * @throws ClassNotFoundException If the test class cannot be loaded.
     */
    public Description readDescription() throws IOException, ClassNotFoundException {
        // Fields are read in the order the writer sends them: class object, then length, then name
        // bytes. The class must be loadable in this JVM, or ClassNotFoundException is thrown.
        final Class<?> testClass = (Class<?>) in.readObject();
        final int length = in.readInt();
        // Any negative length, not only -1, yields the description of the class.
        if (length < 0) {
            return Description.createSuiteDescription(testClass);
        }
        final byte[] methodName = new byte[length];
        in.readFully(methodName);
        // The decoding must match the writer's UTF-8 encoding, or a name such as "prüfe" arrives
        // garbled.
        return Description.createTestDescription(testClass, new String(methodName, StandardCharsets.UTF_8));
    }

    /**
     * Reads a failure: its description and the exception thrown.
     * 
     * @return The failure.
     * @throws IOException If an i/o-error occurs.
     * @throws ClassNotFoundException If a class of the failure cannot be loaded.
     */
    public Failure readFailure() throws IOException, ClassNotFoundException {
        final Description description = readDescription();
        // The description comes before the throwable in the stream, and swapping the reads would
        // misparse both.
        return new Failure(description, (Throwable) in.readObject());
    }

    /**
     * Reads the bytes of a '&lt;' message, written to the server's system out.
     * 
     * @return The bytes.
     * @throws IOException If an i/o-error occurs.
     */
    public byte[] readMultiplexedBytes() throws IOException {
        // The int prefix gives the count of bytes that follow. readFully blocks until all of them
        // arrive, or throws EOFException.
        final byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    /**
     * Reads the single byte of a '=' message, written to the server's system out.
     * 
     * @return The byte, as an int.
     * @throws IOException If an i/o-error occurs.
     */
    public int readMultiplexedInt() throws IOException {
        // The single byte travels as a whole int.
        return in.readInt();
    }

    /**
     * Reads the profiling data of one test.
     * 
     * @return The profiling report entry.
     * @throws IOException If an i/o-error occurs.
     * @throws ClassNotFoundException If a class of the entry cannot be loaded.
     */
    public ProfilingReportEntry readProfilingReportEntry() throws IOException, ClassNotFoundException {
        final Description description = readDescription();
        final long executionTimeMs = in.readLong();
        // The pre trace precedes the post trace, and both follow the raw long time.
        final MemoryTrace preTrace = (MemoryTrace) in.readObject();
        final MemoryTrace postTrace = (MemoryTrace) in.readObject();
        // For a class-level entry getMethodName is null, so the entry's method is null.
        return new ProfilingReportEntry(
            description.getTestClass(), description.getMethodName(), executionTimeMs, preTrace, postTrace);
    }

    /**
     * Reads an exception thrown in the server.
     * 
     * @return The exception.
     * @throws IOException If an i/o-error occurs.
     * @throws ClassNotFoundException If the class of the exception cannot be loaded.
     */
    public Exception readException() throws IOException, ClassNotFoundException {
        // A Throwable that is not an Exception, such as an Error, makes this cast throw
        // ClassCastException.
        return (Exception) in.readObject();
    }
}
