/*
 * Parses server options: "-p" turns on profiling and "-t <ms>" sets a non-negative timeout.
 * Without "-t", Integer.MAX_VALUE stands for no timeout.
 */
package com.ericsson.ejunit;

final class ServerArguments {
	private final boolean profile;
	private final int timeoutMs;

	ServerArguments(final boolean aProfile, final int aTimeoutMs) {
		profile = aProfile;
		timeoutMs = aTimeoutMs;
	}
	
	public boolean isProfiling() {
		return profile;
	}
	
	public int getTimeoutMs() {
		return timeoutMs;
	}
	
	public static ServerArguments parse(final String[] aArgs) {
		boolean profile = false;
		int timeoutMs = Integer.MAX_VALUE;
		// Example argument string " -t 500 -p"
		if (aArgs.length <= 3) {
			for (int i = 0 ; i < aArgs.length ; i++ ) {
				final String arg = aArgs[i].trim();
				if ( arg.equals("-p") ) {
					profile = true;
				} else if ( arg.equals("-t") ) {
					if ( i + 1 >= aArgs.length ) {
						throw new IllegalArgumentException("Missing value for option -t");
					}
					// Reads the value after "-t" and skips it: for {"-t","500","-p"}, "500" is
					// read and the loop resumes at "-p".
					timeoutMs = Integer.parseInt(aArgs[i++ + 1]);
					
					if ( timeoutMs < 0 ) {
						throw new IllegalArgumentException("Invalid timeout: " + timeoutMs);
					}
				} else {
					throw new IllegalArgumentException("Invalid option: " + aArgs[i]);
				}
			}
			return new ServerArguments(profile, timeoutMs);	
		}

		throw new IllegalArgumentException("Invalid number of server arguments: " + aArgs.length);
	}

}
