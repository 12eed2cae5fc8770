package com.ericsson.ejunit;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runner.notification.StoppedByUserException;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.TestClass;

/**
 * JUnit test execution client.
 * <p>
 * A client is responsible for communicating with a server process by 
 * providing test classes to execute, and receiving the resulting data 
 * in response.
 * <p>
 * Deserialized results are in-processed by delegating the result to a
 * <code>RunNotifier</code> instance within the JUnit test execution
 * context. Registered listeners are informed whenever test class results
 * have been obtained.
 */
final class Client {

    /**
     * The platform specific new line character sequence.
     */
    private static final String NEW_LINE = System.getProperty("line.separator"); 
    
    /**
     * Executor for asynchronous stream transfers, see <code>#pipe(InputStream, OutputStream[])</code>.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    
    /**
     * Notified whenever test status has changed.
     */
    private final RunNotifier notifier;

    /**
     * Notified whenever local test status has changed.
     */
    private final RunNotifier localNotifier;

    /**
     * The server process test input output stream. 
     */
    private final PrintStream out;

    /**
     * The server process test output input stream. 
     */
    private final ProtocolReader in;

    /**
     * The server process system error stream. 
     */
    private final InputStream err;
    

    /**
     * Provides JUnit test classes to execute.
     */
    private final ClassRunnerProvider provider;
    
    /**
     * For profiling results.
     */
    private final ProfilingReport profilingReport;
    
    /**
     * Receivers of system out data from the local test server process.
     */
    private final ArrayList<OutputStream> systemOutReceivers;

    /**
     * Receivers of system error data from the local test server process.
     */
    private final ArrayList<OutputStream> systemErrReceivers;
    
    /**
     * Shared trace output builder. 
     */    
    private final StringBuilder traceBuilder;
    
    /**
     * Identifies the test server co-process associated with this client. 
     */    
    private final String serverId;
    
    /**
     * Initializes this communication channel.
     * <p>
     * Input stream of the specified test process is buffered. 
     * Note: this decoration is not done for the system error stream. 
     * 
     * @param aNotifier The notifier of test status.
     * @param aServerProcess The connection to the test server.
     * @param aProvider Provider of test classes.
     * @param aProfilingReport The report, or <code>null</code>.
     * @throws NullPointerException If any of the parameters except 
     * <code>aProfilingReport</code> are <code>null</code>.
     * @throws IOException If any i/o-error occurs while initializing the client
     * communication channel.
     */
    Client(
        final RunNotifier aNotifier, 
        final ServerConnection aServerProcess, 
        final ClassRunnerProvider aProvider,
        final ProfilingReport aProfilingReport) throws IOException {
        
        // The profiling report alone may be null; every other collaborator is dereferenced
        // unconditionally in run().
        if (aNotifier == null || aServerProcess == null || aProvider == null) {
            throw new NullPointerException();
        }
        
        notifier = aNotifier;
        // Second notifier, private to this client, so listeners added through addLocalRunListener
        // see only the tests run by this server process and not those of other clients sharing the
        // outer notifier.
        localNotifier = new RunNotifier();
        in = new ProtocolReader(new BufferedInputStream(aServerProcess.getInputStream()));
        // Auto-flush is on so each println of a class name, filter or "quit" reaches the server
        // immediately; the explicit flush calls below repeat this as a guard.
        out = new PrintStream(aServerProcess.getOutputStream(), true);
        err = aServerProcess.getErrorStream();
        provider = aProvider;
        systemOutReceivers = new ArrayList<OutputStream>();
        systemErrReceivers = new ArrayList<OutputStream>();        
        profilingReport = aProfilingReport;
        serverId = aServerProcess.getServerId();
        
        // The builder exists only while tracing is on. The profiling case checks the configuration
        // again rather than this field, so both must agree for the whole run.
        if (Configuration.getInstance().isTracing()) {
            traceBuilder = new StringBuilder();
        } else {
            traceBuilder = null;
        }
    }

    /**
     * Asynchronously transfers data from the specified stream to the
     * specified output streams.
     * 
     * @param aSource Input source.
     * @param aDestinations Output destinations
     */    
    public static void pipe(
        final InputStream aSource, 
        final OutputStream[] aDestinations) {
        
        // Runs on a shared cached pool, so each call gets its own thread and the loop may block on
        // read until the source closes without stalling the caller.
        executor.submit(new Runnable() {
            public void run() {
                try {
                    // For example, a 3000 byte burst is forwarded as chunks of 1024, 1024 and 952
                    // bytes, each written to every destination before the next read.
                    byte[] buffer = new byte[1024];
                    
                    // Distribute each chunk of data until the end of the stream
                    for (int n = 0; n != -1; n = aSource.read(buffer)) {
                        for (OutputStream destination : aDestinations) {
                            // Locks each destination so these chunks do not interleave with the
                            // writes the run loop makes to the same stream under the same lock.
                            synchronized (destination) { 
                                destination.write(buffer, 0, n);
                            }
                        }
                    }
                    
                } catch (IOException e) {
                    // A read or write failure ends only this transfer task; the run loop is not
                    // told and carries on.
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Registers the specified recipient as consumer of system out data 
     * received from the test server process.
     * 
     * @param aReceiver The receiving stream.
     * @throws NullPointerException If the parameter <code>aReceiver</code> 
     * is <code>null</code>.
     */
    public void addSystemOutReceiver(OutputStream aReceiver) {
        if (aReceiver == null) {
            throw new NullPointerException();
        }
        
        // Receivers must be added before run(): the error stream array is copied when the pipe
        // starts, and later additions are not seen by it.
        systemOutReceivers.add(aReceiver);
    }

    /**
     * Registers the specified recipient as consumer of system error data 
     * received from the test server process.
     * 
     * @param aReceiver The receiving stream.
     * @throws NullPointerException If the parameter <code>aReceiver</code> is <code>null</code>.
     */
    public void addSystemErrorReceiver(OutputStream aReceiver) {
        if (aReceiver == null) {
            throw new NullPointerException();
        }
        
        systemErrReceivers.add(aReceiver);
    }

    /**
     * Registers the specified listener being notified at
     * RunNotifier.fire* type events relating to test cases executed only
     * through this client, for instance for printing test results from a 
     * single remote JVM while not polluting the local test execution context.
     * 
     * @param aListener The listener of test event notifications.
     * @throws NullPointerException If <code>aListener</code> is <code>null</code>.
     */
    public void addLocalRunListener(final RunListener aListener) {
        if (aListener == null) {
            throw new NullPointerException();
        }
        localNotifier.addListener(aListener);
    }
    
    /**
     * Runs.
     * 
     * @throws ProtocolException If any communication protocol violation is detected.
     * @throws ClientException If the message delegation to the notifier failed.
     * @throws ServerException if an error occurs in the remote server.
     */
    public void run() throws ProtocolException, ClientException, ServerException {

        // If system error receivers have been registered, forward the server's 
        // error stream to them continuously, otherwise leave it unread 
        if (systemErrReceivers.size() > 0) {
            // Started once per run(). Without any receiver the error stream is never drained, so a
            // server writing a lot to it could block on a full pipe.
            pipe(
                err,
                systemErrReceivers.toArray(new OutputStream[systemErrReceivers.size()]));
        }
        
        // Receive updates from the test execution process and delegate
        // the test result information to the notifiers

        EJUnit4ClassRunner runner = null;
        // Every message begins with one type byte, and that byte decides which payload read
        // follows; an unknown byte ends the session with a ProtocolException.
        try {
            
            boolean quit = false;
            while (!quit) {
                
                int type = in.readByte();

                switch (type) {
                    
                // Failure
                case '2':
                    // Both notifiers get the same Failure object, the global one first, so
                    // listeners on the two see identical data.
                    Failure failure = in.readFailure(); 
                    notifier.fireTestFailure(failure);
                    localNotifier.fireTestFailure(failure);
                    break;
                    
                // Assumption failed
                case '3':
                    Failure assumptionFailure = in.readFailure(); 
                    notifier.fireTestAssumptionFailed(assumptionFailure);
                    localNotifier.fireTestAssumptionFailed(assumptionFailure);
                    break;                    
                    
                // Ignored
                case '4':
                    Description ignoredTestDescription = in.readDescription();
                    notifier.fireTestIgnored(ignoredTestDescription);
                    localNotifier.fireTestIgnored(ignoredTestDescription);
                    break;                    
                    
                // Run starting
                case 'P':
                    
                    // A new "run starting" message closes the previous class. Its run is finished,
                    // and its trace lines are printed before the next class begins.
                    if (runner != null) {
                        notifier.fireTestRunFinished(null);
                        localNotifier.fireTestRunFinished(null);
                        
                        if (traceBuilder != null) {
                            // Locks on System.out so one server's trace block is not interleaved
                            // with output from other clients printing to the same stream.
                            synchronized(System.out) {
                                System.out.println(traceBuilder.toString());
                            }
                            // Cleared so each class prints only its own trace lines.
                            traceBuilder.setLength(0);
                        }
                    }
                    
                    // Ask for the test class that should be executed next
                    runner = provider.next();
                    
                    // A null runner means the provider is empty, so the server is told to quit
                    // rather than given a class.
                    if (runner != null) {
                        
                        // A BlockJUnit4ClassRunner's description children match its @Test methods
                        // until a filter removes some, so a smaller child count marks the class as
                        // filtered.
                        TestClass testClass = runner.getTestClass();
                        List<FrameworkMethod> methods = testClass.getAnnotatedMethods(Test.class);
                        
                        Description description = runner.getDescription();
                        List<Description> children = description.getChildren();
                        
                        // If the runner has been filtered, send its remaining 
                        // children as a filter
                        if (methods.size() != children.size()) {
                            for (Description child : children) {
                                // Each filter line carries the "-f" prefix and the child's
                                // description text, and every filter line must reach the server
                                // before the class name it applies to.
                                out.println("-f" + child);
                            }
                        }
                        
                        // Class to execute
                        out.println(testClass.getJavaClass().getName());
                        // The run is announced locally only after the server has been told what to
                        // execute.
                        out.flush();
                        
                        // Run-started is fired per class, with the class description, not once for
                        // the whole batch.
                        notifier.fireTestRunStarted(description);
                        localNotifier.fireTestRunStarted(description);
                        
                    } else {
                        
                        // No more tests are planned for this JVM, request shutdown
                        out.println("quit");
                        out.flush();
                    }
                    
                    break;

                // Test is about to start execution
                case '0':
                    // The description is read before the notifier is called so the stream stays
                    // aligned even when the run is stopped.
                    Description startTestDescription = in.readDescription();
                    
                    try {
                        // A stop requested by the user surfaces here. The server is told to quit,
                        // and the local notifier never sees this test start.
                        notifier.fireTestStarted(startTestDescription);
                    } catch (StoppedByUserException e) {
                        // Request quick shutdown
                        out.println("quit");
                        out.flush();
                        
                        quit = true;
                        // This break only leaves the switch; the loop ends because quit is set.
                        break;
                    }
                    localNotifier.fireTestStarted(startTestDescription);
                    break;
                
                // Test has finished execution
                case '1':
                    // The finished event is fired to both notifiers as well.
                    Description finishedTestDescription = in.readDescription();
                    notifier.fireTestFinished(finishedTestDescription);
                    localNotifier.fireTestFinished(finishedTestDescription);
                    break;

                // System out
                case '<':
                    
                    // Copy the message to all recipients
                    byte[] bytes = in.readMultiplexedBytes();
                    for (OutputStream receiver : systemOutReceivers) {
                        synchronized (receiver) {
                            receiver.write(bytes);
                            receiver.flush();
                        }
                    }
                    break;

                // System out, single byte
                case '=':
                    
                    // Copy the message to all recipients
                    int i = in.readMultiplexedInt();
                    for (OutputStream receiver : systemOutReceivers) {
                        synchronized (receiver) {
                            receiver.write(i);
                            receiver.flush();
                        }
                    }
                    break;
                    
                    
                // Profiling
                case 'F':
                    // The entry is always read, even without a report, to keep the stream aligned
                    // for the next type byte.
                    ProfilingReportEntry entry = in.readProfilingReportEntry();
                    if (profilingReport != null) {
                        profilingReport.add(entry);
                    }
                    
                    // Relies on traceBuilder being non-null whenever tracing is on, which the
                    // constructor guarantees for this configuration instance.
                    if (Configuration.getInstance().isTracing()) {

                        // A separator goes in before every entry except the first of the current
                        // class, so the printed block has no trailing newline.
                        if (traceBuilder.length() != 0) {
                            traceBuilder.append(NEW_LINE);
                        }
                        
                        traceBuilder.append("[");
                        traceBuilder.append(serverId);
                        traceBuilder.append("-trace]: ");
                        
                        traceBuilder.append("class.method=");
                        traceBuilder.append(entry.getTestClass().getName());
                        traceBuilder.append(".");
                        traceBuilder.append(entry.getMethod());
                        traceBuilder.append(", ");
                        
                        traceBuilder.append(entry.getPostTrace().toString());
                        traceBuilder.append(" time=");
                        // Milliseconds become seconds with three decimals; for example 1234 ms is
                        // shown as "1.234 sec".
                        traceBuilder.append(new DecimalFormat("#0.000").format(entry.getExecutionTimeMs() / 1000.0));
                        traceBuilder.append(" sec");
                    }
                    
                    break;

                // System error or exception
                case 'R':
                    // A remote exception is fatal for this client. It is printed to every error
                    // receiver and then thrown, which ends the loop.
                    Throwable throwable = in.readException();

                    // Print it locally as well
                    for (OutputStream receiver : systemErrReceivers) {
                        synchronized (receiver) {           
                            // The PrintStream wrapper is not flushed or closed here, so the output
                            // may stay in its buffer.
                            throwable.printStackTrace(new PrintStream(receiver));
                        }
                    }
                    
                    throw new ServerException(
                        "Remote server exception received from test runner server", throwable);

                // Shutdown
                case 'Q':                   
                    // Normal end of session, sent by the server after it has processed a "quit".
                    quit = true;
                    break;

                default:
                    throw new ProtocolException("Invalid message type received: " + type);
                }
            }

        } catch (ProtocolException e) {
            // Protocol and server exceptions pass through unchanged; any other failure, including
            // listener and i/o errors, is wrapped in a ClientException.
            throw e;
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            throw new ClientException(e);
        }
    }
}
