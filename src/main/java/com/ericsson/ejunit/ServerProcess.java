/*
 * Starts a test server as a child JVM and exposes its process streams as a ServerConnection. The
 * command line is this JVM's java binary, this JVM's own input arguments, any configured extra
 * arguments, the same class path, and then the server class with "-p" and "-t" options taken from
 * the configuration. Each instance takes the next number from a static counter as its id.
 */
package com.ericsson.ejunit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;

/**
 * Handles the process of a server.
 */
final class ServerProcess implements ServerConnection {	
	private static final String separator = System.getProperty("file.separator");
	private static final String classpath = System.getProperty("java.class.path");
	private static final String path = System.getProperty("java.home")
		+ separator + "bin" + separator + "java";

	/**
	 * Shared by all instances; successive constructions give "server-0", "server-1", and so on.
	 */
	private static int id = 0;
	private final String serverId;
	private final Process process;
	
	ServerProcess(final Class<?> aServerClass) throws IOException {
	    this.serverId = "server-" + Integer.toString(id++);
		final ArrayList<String> command = new ArrayList<String>();
		command.add(path);
		
		// Add jvm parameters of current process to server
		for ( final String jvmArg : ManagementFactory.getRuntimeMXBean().getInputArguments() ) {
		    command.add(jvmArg);
		}
		
		if (Configuration.getInstance().getJvmArguments() != null) {
		    // Each argument separated by white space is added on its own; ${serverid} becomes, for
		    // example, "server-0".
		    for (final String jvmArg : Configuration.getInstance().getJvmArguments().trim().split("\\s+")) {
		        command.add(jvmArg.replace("${serverid}", serverId));
		    }
		}
		
		command.add("-cp");
		command.add(classpath);
		
		command.add(aServerClass.getName());
		// Tracing and profiling both map to the single "-p" option.
		if (Configuration.getInstance().isTracing() || Configuration.getInstance().isProfiling()) {
			command.add("-p");
		}
		final int timeoutMs = Configuration.getInstance().getTimeoutMs();
		// Integer.MAX_VALUE means no timeout, so "-t" is left out, matching the server's default.
		if (timeoutMs != Integer.MAX_VALUE) {
			command.add("-t");
			command.add(Integer.toString(timeoutMs));
		}
		final ProcessBuilder processBuilder = new ProcessBuilder(command);
		process = processBuilder.start();		
	}

	@Override
	public InputStream getInputStream() {
		// This is the child's standard output, while getOutputStream writes to its standard input.
		return process.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() {
		return process.getOutputStream();
	}

	@Override
	public InputStream getErrorStream() {
		return process.getErrorStream();
	}

	@Override
	public String getServerId() {
	    return serverId;
	}
}
