/*
 * Forwards JUnit test events from a child JVM over a ProtocolWriter as tagged messages: '0'
 * started, '1' finished, '2' failure, '3' assumption failure, '4' ignored. The main loop reads
 * commands from standard input, runs one test class per command with this notifier, and sends 'P'
 * before each read and 'Q' after "quit". Standard output is redirected into the same writer, so
 * printed text and events share one ordered stream. When profiling, each test also gets an 'F'
 * entry with memory snapshots and elapsed time. Write errors go to the exception handler and do
 * not stop the run.
 */
package com.ericsson.ejunit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runner.notification.StoppedByUserException;

/**
 * This class is a test run notifier that notifies another
 * test run notifier via a server channel.
 */
final class Server extends RunNotifier {
	private final ProtocolWriter out;
	private final ExceptionHandler exceptionHandler;
	private final boolean profiling;
	/**
	 * Set when a test starts (or is ignored) with profiling on, and read by
	 * handleTraceAndProfiling when that test ends.
	 */
	private MemoryTrace preTrace;
	private long timestamp;
	
	Server(final ProtocolWriter aOut, final ExceptionHandler aExceptionHandler, final boolean aProfiling) {
		out = aOut;
		exceptionHandler = aExceptionHandler;
		profiling = aProfiling;
	}
	
	/**
	 * Listeners are rejected because events go only to the protocol stream.
	 */
	@Override
	public void addListener(final RunListener aListener) {
		throw new UnsupportedOperationException("Not supported in Server");
	}
	
	@Override
	public void removeListener(final RunListener aListener) {
		throw new UnsupportedOperationException("Not supported in Server");
	}
	
	@Override
	public void addFirstListener(final RunListener aListener) {
		throw new UnsupportedOperationException("Not supported in Server");
	}
	
	@Override
	public void fireTestRunStarted(final Description aDescription) {
		throw new UnsupportedOperationException("Not supported");
	}
	
	@Override
	public void fireTestRunFinished(final Result aResult) {
		throw new UnsupportedOperationException("Not supported");
	}
	
	@Override
	public void fireTestStarted(final Description aDescription) throws StoppedByUserException {
		try {
			// Flushed at once so the client sees the start message before any output the test
			// prints.
			out.writeDescriptionMessage('0', aDescription);
			out.flush();
		} catch (final IOException e) {
			exceptionHandler.handleException(e);
		}		

		// The collection runs before the snapshot and the clock starts, so its time is not counted
		// in the test's elapsed time.
		if ( profiling ) {
		    Runtime.getRuntime().gc();
		    preTrace = new MemoryTrace();
		    timestamp = System.currentTimeMillis();
		}							
	}
	
	@Override
	public void fireTestFinished(final Description aDescription) {
		try {
		    // When profiling, the 'F' entry is sent before the '1' message for the same test.
		    handleTraceAndProfiling(aDescription);

			out.writeDescriptionMessage('1', aDescription);
			out.flush();
		} catch (IOException e) {
			exceptionHandler.handleException(e);
		}
	}
	
	@Override
	public void fireTestFailure(final Failure aFailure) {
		try {
			out.writeFailureMessage('2', aFailure);
			out.flush();
		} catch (IOException e) {
			exceptionHandler.handleException(e);
		}
	}
	
	@Override
	public void fireTestAssumptionFailed(final Failure aFailure) {
		try {
			out.writeFailureMessage('3', aFailure);
			out.flush();
		} catch (IOException e) {
			exceptionHandler.handleException(e);
		}
	}
	
	@Override
	public void fireTestIgnored(final Description aDescription) {
		try {
            // An ignored test never fires a start event, so the snapshot and timestamp are taken
            // here, giving an elapsed time near zero.
            if ( profiling ) {
                Runtime.getRuntime().gc();
                preTrace = new MemoryTrace();
                timestamp = System.currentTimeMillis();
            }

            handleTraceAndProfiling(aDescription);
			
			out.writeDescriptionMessage('4', aDescription);
			out.flush();
		} catch (IOException e) {
			exceptionHandler.handleException(e);
		}

	}
	
	/**
	 * Does nothing unless profiling; otherwise the elapsed time is now minus the start timestamp,
	 * for example 1250 - 1000 = 250 ms.
	 */
	private void handleTraceAndProfiling(final Description aDescription) throws IOException {
	    // Send trace to client
        if ( profiling ) {			    
            Runtime.getRuntime().gc();
                                        
            out.writeProfilingReportEntry(aDescription, preTrace, new MemoryTrace(), System.currentTimeMillis() - timestamp);
            out.flush();
        }	    
	}

	public static void main(final String[] aArgs) {
		ExceptionHandler exceptionHandler = null;
		try {
			final ProtocolWriter out = new ProtocolWriter(System.out);
			exceptionHandler = new ServerExceptionHandler(out);
			
			// Everything written to system out stream
			// will be redirected to client
			System.setOut(new PrintStream(out, true));
			// A bad argument throws here and is reported through the handler, which already
			// exists.
			final ServerArguments args = ServerArguments.parse(aArgs);
		
			final ArrayList<String> filters = new ArrayList<String>();
			final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			while (true) {
				// Each command starts with a fresh prompt and an empty filter list.
				out.writeByte('P');
				out.flush();
				filters.clear();
				String cmd = in.readLine();
				if (cmd.equals("quit")) {
					break;
				}
				
				// Lines starting with "-f" are filters, for example "-fTestFoo" adds "TestFoo";
				// the first other line is the class name.
				while (cmd.startsWith("-f")) {
					filters.add(cmd.substring(2, cmd.length()));
					cmd = in.readLine();
				}

				final Class<?> testClass = Class.forName(cmd);
				// A new notifier per class keeps the profiling state apart between classes.
				final Server server = new Server(out, exceptionHandler, args.isProfiling());
				// Integer.MAX_VALUE is the "no timeout" default, so the runner gets no timeout
				// then.
				final ServerClassRunner runner =
					args.getTimeoutMs() == Integer.MAX_VALUE ?
							new ServerClassRunner(testClass) : new ServerClassRunner(testClass, args.getTimeoutMs());
				runner.includeTests(filters);
				runner.run(server);
			}
			in.close();
			
			out.writeByte('Q');
			out.flush();
			
			out.close();
		} catch (Exception e) {
			// The handler is null only when creating the writer or handler failed, so the trace
			// goes to standard error instead.
			if (exceptionHandler != null) {
				exceptionHandler.handleException(e);
			} else {
				e.printStackTrace();
			}
		}
	}
	
}
