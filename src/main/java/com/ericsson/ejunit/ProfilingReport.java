package com.ericsson.ejunit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Collects the profiling data of the tests of a batch, and writes
 * them as an XML report, slowest test first.
 */
final class ProfilingReport {

    /**
     * Entries added by all clients of the batch.
     */
    private final List<ProfilingReportEntry> entries = new ArrayList<ProfilingReportEntry>();

    /**
     * Adds the profiling data of one test. May be called by several
     * clients at once.
     * 
     * @param aEntry The profiling data.
     */
    public synchronized void add(final ProfilingReportEntry aEntry) {
        entries.add(aEntry);
    }

    /**
     * Writes the report, with at most <code>Configuration.getProfilingMax()</code>
     * entries, the slowest tests.
     * 
     * @param aFile The report file.
     * @param aTotalTimeMs Execution time of the whole batch.
     * @throws IOException If the report could not be written.
     */
    public synchronized void write(final File aFile, final long aTotalTimeMs) throws IOException {
        // The arguments are swapped to sort by descending time: 50, 900 and 300 ms become 900,
        // 300, 50. The list is sorted in place, and add cannot run meanwhile because both methods
        // lock the report.
        Collections.sort(entries, new Comparator<ProfilingReportEntry>() {
            public int compare(final ProfilingReportEntry aFirst, final ProfilingReportEntry aSecond) {
                return Long.compare(aSecond.getExecutionTimeMs(), aFirst.getExecutionTimeMs());
            }
        });
        
        // The bytes are UTF-8 to match the XML declaration written next.
        final PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(aFile), "UTF-8"));
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        writer.println("<profile timeMs=\"" + aTotalTimeMs + "\">");
        // min keeps subList within bounds when there are fewer entries than the maximum. A maximum
        // of 0 writes an empty profile element.
        final int max = Math.min(entries.size(), Configuration.getInstance().getProfilingMax());
        for (final ProfilingReportEntry entry : entries.subList(0, max)) {
            writer.println("  <test class=\"" + entry.getTestClass().getName()
                + "\" method=\"" + XmlWriterRunListener.makeXmlCompatible(entry.getMethod())
                + "\" timeMs=\"" + entry.getExecutionTimeMs()
                + "\" before=\"" + entry.getPreTrace()
                + "\" after=\"" + entry.getPostTrace() + "\" />");
        }
        writer.println("</profile>");
        // Closing flushes the buffered writer; without it the file may stay incomplete.
        writer.close();
    }
}
