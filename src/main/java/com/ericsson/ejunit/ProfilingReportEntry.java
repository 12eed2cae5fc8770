package com.ericsson.ejunit;

/**
 * Profiling data of one executed test.
 */
final class ProfilingReportEntry {

    /**
     * The test class.
     */
    private final Class<?> testClass;

    /**
     * The test method name, or <code>null</code> for the test class itself.
     */
    private final String method;

    /**
     * Execution time of the test.
     */
    private final long executionTimeMs;

    /**
     * Memory before the test.
     */
    private final MemoryTrace preTrace;

    /**
     * Memory after the test.
     */
    private final MemoryTrace postTrace;

    /**
     * Instantiates a new instance of this class.
     * 
     * @param aTestClass The test class.
     * @param aMethod The test method name.
     * @param aExecutionTimeMs Execution time of the test in milliseconds.
     * @param aPreTrace Memory before the test.
     * @param aPostTrace Memory after the test.
     */
    ProfilingReportEntry(
        final Class<?> aTestClass,
        final String aMethod,
        final long aExecutionTimeMs,
        final MemoryTrace aPreTrace,
        final MemoryTrace aPostTrace) {
        
        // All fields are final, and MemoryTrace has only final fields, so an entry never changes
        // once built and can be shared by the clients adding to a report.
        testClass = aTestClass;
        // Null marks the class itself. ProtocolReader passes the method name of a suite
        // description, which JUnit gives as null.
        method = aMethod;
        executionTimeMs = aExecutionTimeMs;
        preTrace = aPreTrace;
        postTrace = aPostTrace;
    }

    /**
     * @return The test class.
     */
    public Class<?> getTestClass() {
        return testClass;
    }

    /**
     * @return The test method name, or <code>null</code> for the test class itself.
     */
    public String getMethod() {
        return method;
    }

    /**
     * @return Execution time of the test in milliseconds.
     */
    public long getExecutionTimeMs() {
        return executionTimeMs;
    }

    /**
     * @return Memory before the test.
     */
    public MemoryTrace getPreTrace() {
        return preTrace;
    }

    /**
     * @return Memory after the test.
     */
    public MemoryTrace getPostTrace() {
        return postTrace;
    }
}
