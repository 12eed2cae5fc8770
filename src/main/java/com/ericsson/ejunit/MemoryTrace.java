package com.ericsson.ejunit;

import java.io.Serializable;

/**
 * A snapshot of the memory of a JVM, taken when the trace is created.
 * Sent from server processes to the client.
 */
final class MemoryTrace implements Serializable {

    /**
     * Generated serial version UID. 
     */
    private static final long serialVersionUID = 2652377934771307018L;

    /**
     * Heap in use, in bytes.
     */
    private final long usedBytes;

    /**
     * Heap currently reserved by the JVM, in bytes.
     */
    private final long totalBytes;

    /**
     * Largest heap the JVM may reserve, in bytes.
     */
    private final long maxBytes;

    /**
     * Takes a snapshot of the memory of the current JVM.
     */
    MemoryTrace() {
        final Runtime runtime = Runtime.getRuntime();
        totalBytes = runtime.totalMemory();
        // Used heap is reserved minus free: a total of 8192kB with 7168kB free gives used=1024kB.
        usedBytes = totalBytes - runtime.freeMemory();
        maxBytes = runtime.maxMemory();
    }

    /**
     * Returns the memory figures as key=value pairs, in kilobytes.
     * 
     * @return For example "used=1024kB total=8192kB max=65536kB".
     */
    @Override
    public String toString() {
        // Integer division truncates, so 1536 bytes prints as 1kB and anything under 1024 bytes as
        // 0kB.
        return "used=" + usedBytes / 1024 + "kB total=" + totalBytes / 1024 + "kB max=" + maxBytes / 1024 + "kB";
    }
}
