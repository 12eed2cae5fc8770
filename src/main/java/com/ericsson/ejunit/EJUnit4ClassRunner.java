package com.ericsson.ejunit;

import java.io.File;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Wrapper class runner for the <code>JUnit</code> test framework.
 * <p>
 * This runner executes specified test classes in sub 
 * processes/ <code>JVM</code> co-processes. 
 * <p>
 * The number of allowed concurrent processes can be configured by 
 * the system property "com.ericsson.ejunit.processes".
 * Created processes receive test class names from this class, 
 * then execute the test class and return test results in a 
 * serialized way.
 * <p>
 * The wrapper supports execution of test batches, however only
 * one batch can be executed concurrently.
 * 
 * @see Server
 */
public final class EJUnit4ClassRunner extends BlockJUnit4ClassRunner {
    
    /**
     * Exception potentially being reported by worker tasks.
     */
    private static volatile RuntimeException reportedException;
    
    /**
     * The executor for current test batch.
     */
    private static volatile ExecutorService executor;
    
    /**
     * Time when run(RunNotifier) started.
     */
    private static long startTimeMs;
    
    /**
     * In forked mode, number of submissions equals nrofInstantiatedRunners.
     * In pool mode, number of submissions equals the number of processes.
     */
    private static int nrofSubmissions;
    
    /**
     * The number of worker tasks still working.
     */
    private static CountDownLatch latch;
    
    /**
     * Instantiates a new instance of this class.
     * 
     * @param aClass The test class to wrap.
     * @throws InitializationError If the test class is not valid.
     */
    public EJUnit4ClassRunner(final Class<?> aClass) throws InitializationError {
        // The super constructor validates the class first, so a class that fails validation is
        // never counted.
        super(aClass);
        
        // An executor exists only between the first run() of a batch and dispose(), so building
        // runners during that window means a second batch has started.
        if (executor != null) {
            
            // Concurrent batches are not supported by this wrapper
            throw new ConcurrentModificationException(
                "EJUnit4ClassRunner do not support concurrent batches");
        }

        // Count the runners of the current batch
        ++nrofInstantiatedRunners;
    }
    
    
    /**
     * Destroy static state and global configuration.
     */    
    public static void dispose() {
        Configuration.dispose();
        
        if (executor != null) {
            executor.shutdown();
        }
        
        profilingReport = null;
        reportedException = null;
        executor = null;
        latch = null;
        nrofInstantiatedRunners = 0;
        submittedRunners = 0;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void run(RunNotifier aNotifier) {
        
        // Debug mode, run in this process
        if (Configuration.getInstance().isDebug()) {
            // Runs in this JVM and skips all batch bookkeeping.
            super.run(aNotifier);
            return;
        }
        
        // The first run() of a batch sets up all shared state. This relies on every runner being
        // built before any run() call, because counts are fixed from nrofInstantiatedRunners here.
        if (executor == null) {
            
            // Start the clock
            startTimeMs = System.currentTimeMillis();
            
            // First invocation of the current test batch
            executor = Executors.newFixedThreadPool(Configuration.getInstance().getNrofProcesses());

            // In pool mode the latch counts only the workers actually submitted; for example 8
            // processes and 3 classes give a latch of 3, which matches the first 3 run() calls
            // each submitting a worker.
            if (Configuration.getInstance().getRunForkedJvms()) {
                
                // Worker per test class runner
                latch = new CountDownLatch(nrofInstantiatedRunners);
                nrofSubmissions = nrofInstantiatedRunners;
                
            } else {
                
                // Worker per process (recycle process)
                latch = new CountDownLatch(Math.min(
                    Configuration.getInstance().getNrofProcesses(), nrofInstantiatedRunners));

                // We start one worker per allowed process (pool)
                nrofSubmissions = Configuration.getInstance().getNrofProcesses();
            }
            
            // Collect profiling data
            if (Configuration.getInstance().isProfiling()) {
                // Created before any task starts, because each Client receives this report when it
                // is built.
                profilingReport = new ProfilingReport();
            }
        }
        
        // Resolve provider, shared pool or forked representation as
        // indicated by the configuration
        final ClassRunnerProvider provider = Configuration.getInstance().aquireClassRunnerProvider(
            this, submittedRunners + 1 == nrofInstantiatedRunners);
        
        // Submit at most nrofSubmissions workers
        if (submittedRunners < nrofSubmissions) {
            // In pool mode later classes are only queued, and the workers already running pick
            // them up. A worker that finds the queue empty waits until the last class is queued.
            executor.submit(new TestTask(aNotifier, provider));
        }

        // All test classes of the current batch have been handed over
        if (++submittedRunners == nrofInstantiatedRunners) {

            // Only the run() call that hands over the last class blocks; the earlier calls return
            // at once.
            try {
                // Wait for all workers to finish
                latch.await();
                
                // Report a worker's failure as the failure of this batch
                if (reportedException != null) {
                    throw reportedException;
                }
                
                if (Configuration.getInstance().isTracing()) {
                    System.out.println("[client-trace]: " + new MemoryTrace().toString());
                }
                
                // Write profiling data
                if (Configuration.getInstance().isProfiling()) {
                    File file = new File(Configuration.getInstance().getProfilingReportPath());
                    profilingReport.write(file, System.currentTimeMillis() - startTimeMs);

                    System.out.println("Wrote test report to: " + file.getAbsolutePath());
                }

            } catch (InterruptedException e) {
                throw new RuntimeException(
                    this.getClass().getName() + " main thread " 
                    + "unexpectedly interrupted.", e);
            } catch (IOException e) {
                throw new RuntimeException(
                    "Failed to write profiling report", e);
            } finally {
                // Always resets the static state and configuration so a new batch can build
                // runners, even after a failure.
                dispose();
            }
        }
    }
    
    
    /**
     * Task creating a client for a server process and running the test 
     * classes of its provider.
     */
    private final class TestTask implements Runnable {
     
        /**
         * Notified whenever test status has changed.
         */
        private final RunNotifier notifier;

        /**
         * Provides JUnit test classes to execute.
         */
        private final ClassRunnerProvider provider;
        

        /**
         * Instantiates a new instance of this class.
         * 
         * @param aNotifier The notifier to notify about test results.
         * @param aProvider Provider of test class runners.
         */
        TestTask(final RunNotifier aNotifier, final ClassRunnerProvider aProvider) {
            notifier = aNotifier;
            provider = aProvider;
        }
        
        
        /**
         * Executes the test task.
         */
        public void run() {
            try {
                
                // After any worker fails, later tasks skip their work but still count down the
                // latch so the batch can finish.
                if (reportedException == null) {
                    
                    // Each task starts its own server process and runs every class its provider
                    // hands out.
                    final Client client = new Client(
                        notifier, 
                        new ServerProcess(Configuration.getInstance().getServerClass()),
                        provider, 
                        profilingReport);
                    
                    if (Configuration.getInstance().isXmlReporting()) {
                        
                        // Add local XML writer
                        final XmlWriterRunListener xmlWriter 
                            = new XmlWriterRunListener(Configuration.getInstance().getXmlReportPathPattern());
    
                        client.addSystemOutReceiver(xmlWriter.getOutputStream());
                        client.addSystemErrorReceiver(xmlWriter.getErrorStream());
                        client.addLocalRunListener(xmlWriter);
                    }
                    
                    // If the result printing option is enabled add a print result listener, if not add
                    // System.out and System.err as receivers
                    if (Configuration.getInstance().getPrintResults()) {
                        
                        // Add print writer run listener that prints the results of the test run in the 
                        // System.out and System.err
                        client.addLocalRunListener(new PrintWriterRunListener(System.out, System.err));
                    
                    } else {
                        // Ensure system out and error are received
                        client.addSystemOutReceiver(System.out);
                        client.addSystemErrorReceiver(System.err);
                    }
                    
                    // Blocks until the server shuts down or the session fails.
                    client.run();
                }
                
            } catch (RuntimeException e) {
                // Provide information about unexpected runtime exception
                reportedException = e;
                
            } catch (Exception e) {
                // Provide information about unexpected exception
                reportedException = new RuntimeException(e); 
            }
            
            // Proceed
            latch.countDown();
        }
    }

    
    
    /**
     * Number of instantiated test class runners in the current test batch, 
     * which is also the number of test classes included in the batch.
     */
    private static int nrofInstantiatedRunners = 0;

    /**
     * Static number submitted test runners in current batch.
     */
    private static int submittedRunners = 0;

    /**
     * For profiling results.
     */
    private static ProfilingReport profilingReport;
}
