/*
 * Holds a bounded queue of error results and reports them to the server one at a time.
 * addErrorStat appends at the tail; reportOne takes the head, prefixes its remark with timing,
 * device and network details, and sends it. The instance methods all synchronize on the single
 * shared instance.
 */
package unnamed;

import com.sellaren.ulocksdk.util.TimeFormatter;

import java.util.LinkedList;

public class ErrorStatReporter {
    private static final String TAG;
    private static ErrorStatReporter instance;

    static {
        TAG = "bw";
        instance = new ErrorStatReporter();
    }

    private LinkedList<BaseErrorResult> errorStats = new LinkedList();

    private ErrorStatReporter() {
    }

    public static ErrorStatReporter getInstance() {
        return instance;
    }

    public final synchronized void addErrorStat(BaseErrorResult errorResult) {
        if (Logger.isDebugEnabled()) {
            Logger.info(TAG, "Adding error stat: " + errorResult.describe());
        }

        this.errorStats.addLast(errorResult);
        // Capped at 30: adding a 31st entry drops the oldest, so bursts keep the newest results.
        if (this.errorStats.size() > 30) {
            Logger.warn(TAG, "Too many unreport error stats. Remove the oldest one.");
            this.errorStats.pollFirst();
        }

    }

    public final synchronized void reportOne() {
        // The entry is removed before sending, so a failed report is logged and not retried.
        BaseErrorResult errorResult = this.errorStats.pollFirst();
        if (errorResult != null) {
            Logger.info(TAG, "Running ReportTask, reportOneErrorStat");
            // With timestamp 5000 and cost 2000 milliseconds this gives 3 seconds; allDuration is
            // the whole seconds elapsed since timestamp.
            long opDuration = (errorResult.timestamp - errorResult.cost) / 1000L;
            long allDuration = (System.currentTimeMillis() - errorResult.timestamp) / 1000L;
            String timeText = TimeFormatter.format(errorResult.cost);
            long bleDuration = BleConnectionMonitor.getInstance().secondsSince(errorResult.cost);
            MemoryMonitor memoryMonitor = MemoryMonitor.getInstance();
            String deviceText = new StringBuilder(256).append(memoryMonitor.vendor).append("-")
                    .append(memoryMonitor.model).append("-0").append("-").append(memoryMonitor.systemVersion).toString();
            // The prior remark is kept at the end, after the new semicolon-separated fields.
            errorResult.remark = timeText + ";" + opDuration + "s;" + allDuration + "s" + ";" + "ble:" + bleDuration + "s" + ";" + "dev:" + deviceText + ";wifi:" + BaseErrorResult.getNetworkStatus() + ";" + errorResult.message + ";" + errorResult.remark;
            if (Logger.isDebugEnabled()) {
                Logger.info(TAG, "Reporting error stat: " + errorResult.describe());
            }

            // The HTTP call runs while the lock is held, so addErrorStat waits until it finishes.
            AckMessageResponse response = (AckMessageResponse) (new HttpClient(errorResult)).execute();
            if (response == null || response.getCode() != HttpResponseCodes.responseOk) {
                Logger.error(TAG, "Failed to stat: " + errorResult.describe());
            }

        }
    }

    public final synchronized boolean hasErrorStats() {
        return this.errorStats.size() > 0;
    }
}
