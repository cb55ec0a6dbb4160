/*
 * Routes the shared Logs front to two ForwardingLogSink writers, one printing to standard output
 * and one appending to a file. It then logs a formatted line, a JSON line and an untagged line
 * through both.
 */
package com.alvanex.example;

import com.alvanex.ForwardingLogSink;
import com.alvanex.LogWriter;
import com.alvanex.Logs;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Logs through com.alvanex to two sinks: the console and a file (first argument, default
 * alvanex-example.log).
 */
public class LogExample {

    public static void main(String[] args) throws IOException {
        String path = args.length > 0 ? args[0] : "alvanex-example.log";
        // Append mode keeps earlier runs. Autoflush makes each println reach the file without
        // waiting for close.
        final PrintWriter file = new PrintWriter(new FileWriter(path, true), true);

        Logs.addSink(new ForwardingLogSink(new LogWriter() {
            @Override
            public void log(int priority, String tag, String message) {
                System.out.println(priority + "/" + tag + ": " + message);
            }
        }));
        Logs.addSink(new ForwardingLogSink(new LogWriter() {
            @Override
            public void log(int priority, String tag, String message) {
                file.println(priority + "/" + tag + ": " + message);
            }
        }));

        Logs.withTag("Example").info("hello %s, %d sinks", "world", 2);
        Logs.withTag("Example").logJson("{\"sinks\":[\"console\",\"file\"]}");
        // There are no format args here, so the percent sign is printed as written.
        Logs.withTag(null).info("untagged, 100% literal");
        file.close();
        System.out.println("also written to " + path);
    }
}
