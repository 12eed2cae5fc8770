package com.ericsson.ejunit;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Test configuration, typically configured from system 
 * properties.
 */
final class Configuration {
    
    /**
     * The configuration instance, configured lazily by the
     * method  <code>getInstance()</code>. 
     */
    private static Configuration instance;
    
    /**
     * Number of processes to be used. 
     */
    private final int nrofProcesses;
    
    /**
     * Profile result path.
     */
    private final String profileReportPath;
    
    /**
     * Debug mode, executed in single process/thread.
     */
    private final boolean debug;
    
    /**
     * Maximum nbr of entries of profiling data. 
     */
    private final int profileMax;
    
    /**
     * Timeout of a JVM for executing a test class.
     */
    private final int timeoutMs;
    
    /**
     * Pattern for path of produced XML report reports.
     */
    private final String xmlReportPathPattern;
    
    /**
     * Memory usage traces. 
     */    
    private final boolean trace;
    
    /**
     * Run results will be printed to System.out and System.err.
     */
    private final boolean printResults;
    
    /**
     * Optional virtual machine startup arguments. 
     */    
    private final String jvmArgs = System.getProperty("com.ericsson.ejunit.jvmargs");

    /**
     * Whether each test class runs in a forked JVM, or in a pool of JVMs. 
     */
    private final boolean runForkedJvms;
    
    /**
     * Shared pool provider, or <code>null</code> if {@link #runForkedJvms} 
     * is <code>true</code>.
     */
    private final PoolRunnerProvider sharedProvider; 
    

    /**
     * Class runner provider dealing with a single test class. 
     */
    private static final class ForkedRunnerProvider implements ClassRunnerProvider {
        
        /**
         * Holds the one class to hand out; it is set to null after the first next() call.
         */
        private EJUnit4ClassRunner runner;
        
        /**
         * Instantiates a new instance of this class.
         * 
         * @param aRunner Single test class to provide.
         */
        public ForkedRunnerProvider(final EJUnit4ClassRunner aRunner) {
            runner = aRunner;
        }
        
        /** 
         * {@inheritDoc} 
         */
        public EJUnit4ClassRunner next() {
            // Hands out the runner once, so the client gets one class and then asks its server to
            // quit.
            final EJUnit4ClassRunner tmp = runner;
            runner = null;
            return tmp;
        }
    }
    
    /**
     * Class runner provider backed by a queue shared by a pool of JVMs. 
     */
    private static final class PoolRunnerProvider implements ClassRunnerProvider {
        
        /**
         * An unbounded queue, so put() never waits for space and is interrupted only if the thread
         * is already interrupted.
         */
        private final BlockingQueue<EJUnit4ClassRunner> queue = new LinkedBlockingQueue<EJUnit4ClassRunner>();
        
        /**
         * Whether the last test class of the batch has been added.
         */
        private boolean complete;
        
        /**
         * Adds a test class to the pool.
         * <p>
         * Note: accept duplicates.
         * 
         * @param aRunner Test runner/test class wrapper.
         * @param aLast Whether this is the last test class of the batch.
         * @throws RuntimeException If an error occurs while enqueuing the test runner.
         */
        public synchronized void addTestClass(final EJUnit4ClassRunner aRunner, final boolean aLast) {
            try {
                queue.put(aRunner);
            } catch (InterruptedException e) {
                throw new RuntimeException(
                    "Failed to enqueue test runner for " + aRunner.getTestClass().getName(), 
                    e);
            }
            complete = aLast;
            notifyAll();
        }
        
        /** 
         * {@inheritDoc} 
         */
        public synchronized EJUnit4ClassRunner next() {
            // Waits while the queue is empty and later run() calls may still add classes; it
            // returns null once the last class of the batch has been handed out.
            try {
                while (queue.isEmpty() && !complete) {
                    wait();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("Interrupted while waiting for a test runner", e);
            }
            return queue.poll();
        }
    }
    
    
    /**
     * Instantiates a new instance of this class.
     * 
     * @throws IllegalArgumentException If any of the values specified in
     * system properties are illegal.
     */
    private Configuration() {
       
        // Check if class path contains JaCoCo not managed by the JVM arguments
        final String classPath = System.getProperty("java.class.path");
        // JaCoCo only counts when it is on the class path and not already passed to the forked
        // JVMs through the jvmargs property.
        final boolean jacoco = classPath != null && classPath.contains("jacoco")
            && (jvmArgs == null || !jvmArgs.contains("jacoco"));
        
        // Check for system property
        String property = System.getProperty("com.ericsson.ejunit.debug");
        if (property != null) {
            if (property.equalsIgnoreCase("false")) {
                debug = false;
            } else if (property.equalsIgnoreCase("true")) {
                debug = true;
            } else {
                throw new IllegalArgumentException(
                    "Invalid system property com.ericsson.ejunit.debug=" + property + ", "
                    + "must be a boolean value.");
            }
            
        } else {
            
            // Use debug mode if a debugger agent is attached, or if 
            // JaCoCo is on the class path
            final List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
            // indexOf > 0 rather than >= 0 is enough, because the list's string form always starts
            // with "[".
            debug = jacoco || (arguments.toString().indexOf("-agentlib:jdwp") > 0);
        }

        // Strategy
        property = System.getProperty("com.ericsson.ejunit.strategy", "pool");
        // Pool is the default strategy; only pool mode creates the shared provider, which
        // aquireClassRunnerProvider depends on.
        if (property.equalsIgnoreCase("pool")) {
            runForkedJvms = false;
            sharedProvider = new PoolRunnerProvider();
            
        } else if (property.equalsIgnoreCase("fork")) {
            runForkedJvms = true;
            sharedProvider = null;
            
        } else {
            throw new IllegalArgumentException(
                "Invalid value for redhawk.test.strategy: " + property);
        }

        // Process
        property = System.getProperty("com.ericsson.ejunit.processes");
        if (property != null) {
            
            // Every "n" is replaced by the processor count before evaluation; for example "n/2" on
            // 8 processors becomes "8/2" and gives 4.
            property = property.toLowerCase().replace("n", Integer.toString(Runtime.getRuntime().availableProcessors()));
            ScriptEngineManager mgr = new ScriptEngineManager();
            // This is null when no JavaScript engine is available; the value is then taken as a
            // plain number.
            ScriptEngine engine = mgr.getEngineByName("JavaScript");
            try {
                property = engine == null ? property : engine.eval(property).toString();
                // Fractions round up, so "n/3" on 8 processors gives ceil(2.67) = 3.
                nrofProcesses = (int) Math.ceil(Double.parseDouble(property));
            } catch (ScriptException e) {
                throw new IllegalArgumentException(
                    "Invalid value for  system property \"com.ericsson.ejunit.processes\": " + property + "\n"
                    + "Expression evaluation failed");
            }
            
            // Rejects zero or negative results; this check runs only for an explicitly set value.
            if (nrofProcesses < 1) {
                throw new IllegalArgumentException(
                    "Invalid value for  system property \"com.ericsson.ejunit.processes\": " + property + "\n"
                    + "Must be a positive integer or integer expression with an optional N variable");
            }
            
        } else if (runForkedJvms){
            // Fork mode uses at least two processes even on a single-processor machine.
            nrofProcesses = Math.max(Runtime.getRuntime().availableProcessors(), 2);
            
        } else {
            nrofProcesses = Runtime.getRuntime().availableProcessors();
        }
        
        // Profile
        profileReportPath = System.getProperty("com.ericsson.ejunit.profile");

        // Profile.max=
        property = System.getProperty("com.ericsson.ejunit.profileMax");
        if (property != null) {
            try {
                profileMax = Integer.parseInt(property);
                // This IllegalArgumentException is not a NumberFormatException, so it passes the
                // catch below unchanged.
                if (profileMax < 0) {
                    throw new IllegalArgumentException(
                        "Invalid value for  system property \"com.ericsson.ejunit.profileMax\": " + property + "\n"
                        + "Must be an integer greater or equal to zero");
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                    "Invalid value for  system property \"com.ericsson.ejunit.profileMax\": " + property + "\n"
                    + "Must be an integer greater or equal to zero");
            }
        } else{
            // When unset, the profiling report has no limit on its entry count.
            profileMax = Integer.MAX_VALUE;
        }        
        
        // Timeout
        property = System.getProperty("com.ericsson.ejunit.timeout");
        if (property != null) {
            try {
                timeoutMs = Integer.parseInt(property);
                if (timeoutMs < 0) {
                    throw new IllegalArgumentException(
                        "Invalid value for  system property \"com.ericsson.ejunit.timeout\": " + property + "\n"
                        + "Must be an integer greater or equal to zero");
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                    "Invalid value for  system property \"com.ericsson.ejunit.timeout\": " + property + "\n"
                    + "Must be an integer greater or equal to zero");
            }
        } else{
            // When unset, the timeout is effectively unlimited.
            timeoutMs = Integer.MAX_VALUE;
        }        
        
        // Pattern
        xmlReportPathPattern = System.getProperty("com.ericsson.ejunit.reportpattern");
        
        // Check
        if (xmlReportPathPattern != null) {
            
            // Exactly one asterisk is required. A second one after the first makes indexOf return
            // a positive index and the pattern is rejected.
            final int index = xmlReportPathPattern.indexOf('*');
            if (index < 0 
                    || (index + 1 < xmlReportPathPattern.length()
                        && xmlReportPathPattern.indexOf('*', index + 1) > 0)) {
                
                throw new IllegalArgumentException(
                    "Invalid system property com.ericsson.ejunit.reportpattern=" + xmlReportPathPattern + ", "
                    + "must contain exatly one asterisk (*) that will be "
                    + "replaced by the test suite/class name.");
            }
            
            final int lastPathSeparator = Math.max(
                xmlReportPathPattern.lastIndexOf('\\'),
                xmlReportPathPattern.lastIndexOf('/'));
            
            // The asterisk must come after the last '\\' or '/', so only the file name varies
            // between classes.
            if (lastPathSeparator > index) {
                
                throw new IllegalArgumentException(
                    "Invalid system property redhawk.test.reportpattern=" + xmlReportPathPattern + ", "
                    + "asterisk (*) charachter is only allowed in file name.");
            }
        }
        
        // Check for system property
        property = System.getProperty("com.ericsson.ejunit.trace", "false");
        if (property.equalsIgnoreCase("false")) {
            trace = false;
        } else if (property.equalsIgnoreCase("true")) {
            trace = true;
        } else {
            throw new IllegalArgumentException(
                "Invalid system property com.ericsson.ejunit.trace=" + property + ", "
                + "must be a boolean value.");
        }
        
        // Check for system property
        property = System.getProperty("com.ericsson.ejunit.printresults", "false");
        if (property.equalsIgnoreCase("false")) {
            printResults = false;
        } else if (property.equalsIgnoreCase("true")) {
            printResults = true;
        } else {
            throw new IllegalArgumentException(
                "Invalid system property com.ericsson.ejunit.printresults=" + property + ", "
                + "must be a boolean value.");
        }
        
    }
    
    /**
     * Returns the single instantiated configuration.
     * 
     * @return The current configuration.
     */
    public static Configuration getInstance() {
        // Created lazily without synchronization; the first caller's system properties are fixed
        // until dispose().
        return instance == null ? (instance = new Configuration()) : instance; 
    }
    
    /**
     * Returns whether code is running in debug mode or not.
     * 
     * @return <code>true</code> if the JVM should run in debug 
     * mode, otherwise <code>false</code>.
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Returns the number of processes to use. If the number is specified
     * it is granted, even when larger than the number of available 
     * processors on the system. The default is the number of available 
     * processors on the system, and at least 2 when forking JVMs.
     * 
     * @return The number of processes.
     */
    public int getNrofProcesses() {
        return nrofProcesses;
    }
    
    /**
     * Tells if XML reports should be written to files, or not.
     * 
     * @return <code>true</code> if XML reports should be written,
     * otherwise <code>false</code>.
     */
    public boolean isXmlReporting() {
        return xmlReportPathPattern != null;
    }

    /**
     * Tells if profiling should be done and XML profiling reports written
     * to files, or not.
     * 
     * @return <code>true</code> if profiling XML reports should be written,
     * otherwise <code>false</code>.
     */
    public boolean isProfiling() {
        return profileReportPath != null;
    }
    
    /**
     * Returns the nbr of entries the profiling report should contain.
     * <code>Integer.MAX_VALUE</code> is returned as default.
     * 
     * @return Max nbr of entries in the profiling report.
     */
    public int getProfilingMax() {
        return profileMax;
    }

    /**
     * Returns the timeout of the JVM.
     * <code>Integer.MAX_VALUE</code> is returned as default.
     * 
     * @return timeout of the JVM.
     */
    public int getTimeoutMs() {
        return timeoutMs;
    }    
    
    /**
     * Returns the tracing state. Default is <code>false</code>.
     * 
     * @return <code>true</code> if tracing is on, otherwise <code>false</code>.
     */
    public boolean isTracing() {
        return trace;
    }
    
    /**
     * Tells if printing results is enabled as specified in the
     * system property "com.ericsson.ejunit.printresults".
     * Default is <code>false</code>.
     * 
     * @return <code>true</code> if result printing is enabled, otherwise <code>false</code>.
     */
    public boolean getPrintResults() {
        return printResults;
    }
    
    /**
     * Returns a pattern for where XML test reports should be stored.
     * If not configured by the system property 
     * "com.ericsson.ejunit.reportpattern" 
     * <code>null</code> is returned.
     * 
     * @return The XML report path pattern, or <code>null</code>.
     */
    public String getXmlReportPathPattern() {
        return xmlReportPathPattern;
    }
    
    /**
     * Returns the path of where to write the XML profiling report.
     * <code>null</code> indicates that profiling should not be done,
     * or that XML profiling reports does not need to be written.
     * 
     * @return The profiling XML report path, or <code>null</code>.
     */
    public String getProfilingReportPath() {
        return profileReportPath;
    }
    
    /**
     * If configured, return optional arguments passed to
     * the virtual machine startup.
     * 
     * @return JVM arguments. 
     */
    public String getJvmArguments() {
        return jvmArgs;
    }

    /**
     * Returns whether to run in forked jvms, or using a common pool of jvms.
     * 
     * @return <code>true</code> when forking jvms, otherwise <code>false</code>.
     */
    public boolean getRunForkedJvms() {
        return runForkedJvms;
    }
    
    /**
     * Returns server class associated with this configuration.
     * 
     * @return The server class.
     */
    public Class<?> getServerClass() {
        return Server.class; 
    }
    
    /**
     * Destroys the current instance.
     */
    public static void dispose() {
        // The next getInstance() reads the system properties again and creates a new shared pool
        // provider.
        instance = null;
    }

    /**
     * Returns a class runner provider object associated with this 
     * configuration and class runner.
     * 
     * @param aRunner The test class runner.
     * @param aLast Whether this is the last test class runner of the batch.
     * @return The class runner provider.
     */    
    public ClassRunnerProvider aquireClassRunnerProvider(EJUnit4ClassRunner aRunner, final boolean aLast) {
        // Fork mode gives every class its own provider. Pool mode queues each class into the
        // single shared provider and returns that same provider to all callers.
        if (runForkedJvms) {
            return new ForkedRunnerProvider(aRunner);
            
        } else {
            sharedProvider.addTestClass(aRunner, aLast);
            return sharedProvider;
        }
    }
}
