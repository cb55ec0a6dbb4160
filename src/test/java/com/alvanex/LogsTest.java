/*
 * Exercises alvanex logging through ForwardingLogSink wrappers around a recording LogWriter, using
 * both the static Logs front and fresh LogDispatcher instances. The tests pin down tag handling,
 * format arguments, JSON reprinting, appended throwables and sink filtering, each read back as
 * "priority/tag/message". The priorities seen here follow Android's Log levels: 3 for debug, 4 for
 * info and 6 for error.
 */
package com.alvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LogsTest {

    /** Keeps what a sink received as "priority/tag/message". */
    static class Recorder implements LogWriter {
        /**
         * Lines are kept in the order the sink forwards them.
         */
        final List<String> lines = new ArrayList<>();

        @Override
        public void log(int priority, String tag, String message) {
            lines.add(priority + "/" + tag + "/" + message);
        }
    }

    @Test
    public void oneMessageReachesBothForwardingSinksWithItsTag() {
        Recorder console = new Recorder();
        Recorder file = new Recorder();
        // Logs is used statically, so these sinks join state that this test does not reset; the
        // assertions look only at this test's own recorders.
        Logs.addSink(new ForwardingLogSink(console));
        Logs.addSink(new ForwardingLogSink(file));

        Logs.withTag("Chat").info("sent %d of %s", 2, "files");
        // The expected second line carries the tag "null", so the "Chat" tag applied to the first
        // message only.
        Logs.withTag(null).info("next");

        assertEquals(2, console.lines.size());
        assertEquals("4/Chat/sent 2 of files", console.lines.get(0));
        // the tag held for one message only
        assertEquals("4/null/next", console.lines.get(1));
        // Both sinks received the same lines in the same order.
        assertEquals(console.lines, file.lines);
    }

    @Test
    public void aPendingTagSurvivesANullTag() {
        Recorder r = new Recorder();
        LogDispatcher d = new LogDispatcher();
        d.addSink(new ForwardingLogSink(r));
        // The later null does not replace the pending "A".
        d.withTag("A").withTag(null).info("x");
        assertEquals("4/A/x", r.lines.get(0));
    }

    @Test
    public void withoutArgsAPercentSignIsNotFormatted() {
        Recorder r = new Recorder();
        LogDispatcher d = new LogDispatcher();
        d.addSink(new ForwardingLogSink(r));
        // String.format would read "% d" as a conversion that needs an argument, so with no args
        // the text must pass through untouched.
        d.info("100% done");
        assertEquals("4/null/100% done", r.lines.get(0));
    }

    @Test
    public void jsonIsReprintedIndentedAtDebugAndBadJsonIsAnError() {
        Recorder r = new Recorder();
        LogDispatcher d = new LogDispatcher();
        d.addSink(new ForwardingLogSink(r));
        // Surrounding spaces are trimmed before parsing, and objects and arrays alike are
        // reprinted with a two-space indent at priority 3.
        d.logJson(" {\"a\":1} ");
        d.logJson("[1]");
        d.logJson("{broken");
        // Text that is not an object or an array is reported like malformed JSON, at priority 6.
        d.logJson("plain");
        d.logJson("");
        assertEquals("3/null/{\n  \"a\": 1\n}", r.lines.get(0));
        assertEquals("3/null/[\n  1\n]", r.lines.get(1));
        assertEquals("6/null/Invalid Json", r.lines.get(2));
        assertEquals("6/null/Invalid Json", r.lines.get(3));
        assertEquals("3/null/Empty/Null json content", r.lines.get(4));
    }

    @Test
    public void aThrowableIsAppendedAndAnEmptyMessageIsReplaced() {
        Recorder r = new Recorder();
        LogDispatcher d = new LogDispatcher();
        d.addSink(new ForwardingLogSink(r));
        d.error(new IllegalStateException("boom"), "failed");
        d.error(new RuntimeException(new java.net.UnknownHostException("h")), "offline");
        d.info("");
        // Checked with startsWith because more text follows the exception's toString.
        assertTrue(r.lines.get(0).startsWith("6/null/failed : java.lang.IllegalStateException: boom"));
        // When the cause is an UnknownHostException, nothing is expected after " : ".
        assertEquals("6/null/offline : ", r.lines.get(1));
        assertEquals("4/null/Empty/NULL log message", r.lines.get(2));
    }

    @Test
    public void aSinkThatDeclinesGetsNothing() {
        final List<String> got = new ArrayList<>();
        LogDispatcher d = new LogDispatcher();
        d.addSink(new LogSink() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                // Only priority 6 and above passes, so the info call at 4 is declined before
                // write.
                return priority >= 6;
            }

            @Override
            public void write(int priority, String tag, String message) {
                got.add(message);
            }
        });
        d.info("quiet");
        // log with no level must use priority 6 or higher, since it gets through this filter.
        d.log("loud");
        assertEquals(1, got.size());
        assertEquals("loud", got.get(0));
    }
}
