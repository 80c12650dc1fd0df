/*
 * Holds a single record of one export or sync run in static fields that every accessor reads and
 * writes under one lock. A caller claims the run with tryStart, which refuses while another run is
 * active. Progress arrives through update and markBackgrounded, and stop requests through
 * requestStop; these three have no effect while no run is active. finish ends the run and keeps
 * its message as lastResult. Readers take a Snapshot copied under the lock, and its displayText
 * turns those values into a message for the user.
 */
package app.galnezo.extension;

/** Process-local state for the long-running export/sync flow. */
final class ExportSyncCoordinator {
    /**
     * Immutable copy of the coordinator fields, taken under the lock at one moment, so a reader
     * gets consistent values without holding the lock.
     */
    static final class Snapshot {
        final boolean running;
        final boolean backgrounded;
        final boolean canStop;
        final boolean stopRequested;
        final String mode;
        final String status;
        final String lastResult;
        final int completed;
        final int total;

        Snapshot(boolean running, boolean backgrounded, boolean canStop, boolean stopRequested,
                 String mode, String status, String lastResult, int completed, int total) {
            this.running = running;
            this.backgrounded = backgrounded;
            this.canStop = canStop;
            this.stopRequested = stopRequested;
            this.mode = mode;
            this.status = status;
            this.lastResult = lastResult;
            this.completed = completed;
            this.total = total;
        }

        /**
         * While idle this returns the last finished result, which is empty until some run has
         * finished. For example, a run that is not backgrounded, with mode "Sync", completed 3,
         * total 10 and canStop true, gives "Sync is running (3/10 songs)", then the status line,
         * then the stop hint.
         */
        String displayText() {
            if (!running) return lastResult;
            StringBuilder message = new StringBuilder();
            if (backgrounded) message.append("Background sync is running");
            else if ("Auto-sync".equals(mode)) message.append("Automatic background sync is running");
            else message.append("Sync is running");
            // The song count appears only once a total is known, because tryStart resets total to
            // 0.
            if (total > 0) message.append(" (").append(completed).append('/').append(total).append(" songs)");
            if (status != null && !status.trim().isEmpty()) message.append('\n').append(status);
            // A pending stop replaces the stop hint rather than being added after it.
            if (stopRequested) message.append("\nStopping after the current song finishes…");
            else if (canStop) message.append("\nYou can stop this sync here.");
            return message.toString();
        }
    }

    /**
     * Guards every static field below, so a writer's changes to several fields are seen together
     * by snapshot.
     */
    private static final Object LOCK = new Object();
    private static boolean running;
    private static boolean backgrounded;
    private static boolean canStop;
    private static boolean stopRequested;
    private static String mode = "";
    private static String status = "";
    private static String lastResult = "";
    private static int completed;
    private static int total;

    private ExportSyncCoordinator() {
    }

    static boolean tryStart(String newMode, boolean newCanStop, String initialStatus) {
        synchronized (LOCK) {
            // Only one run at a time. A second caller gets false, and if it then called finish it
            // would end the first caller's run, because finish does not check ownership.
            if (running) return false;
            running = true;
            // Every per-run field is reset so nothing carries over from the previous run;
            // lastResult is left as it was.
            backgrounded = false;
            canStop = newCanStop;
            stopRequested = false;
            mode = newMode == null ? "Sync" : newMode;
            status = initialStatus == null ? "Preparing export…" : initialStatus;
            completed = 0;
            total = 0;
            return true;
        }
    }

    static Snapshot snapshot() {
        synchronized (LOCK) {
            return new Snapshot(running, backgrounded, canStop, stopRequested, mode, status,
                    lastResult, completed, total);
        }
    }

    static boolean isRunning() {
        synchronized (LOCK) {
            return running;
        }
    }

    static boolean isStopRequested() {
        synchronized (LOCK) {
            return stopRequested;
        }
    }

    static boolean requestStop() {
        synchronized (LOCK) {
            // Refused when idle, when the run was started as not stoppable, or when a stop is
            // already pending, so a repeated request returns false.
            if (!running || !canStop || stopRequested) return false;
            stopRequested = true;
            status = "Stopping after the current song finishes…";
            return true;
        }
    }

    static void markBackgrounded() {
        synchronized (LOCK) {
            if (!running) return;
            backgrounded = true;
            status = "Continuing in the background. You can return to this page to check progress.";
        }
    }

    static void update(String newStatus, int newCompleted, int newTotal) {
        synchronized (LOCK) {
            if (!running) return;
            // A null status or a negative count leaves that value unchanged, so a caller can pass
            // -1 to update only some fields.
            if (newStatus != null) status = newStatus;
            if (newCompleted >= 0) completed = newCompleted;
            if (newTotal >= 0) total = newTotal;
        }
    }

    static void finish(String finishStatus) {
        synchronized (LOCK) {
            // Runs even when no run is active, and a null or blank message falls back to the
            // default.
            running = false;
            backgrounded = false;
            canStop = false;
            stopRequested = false;
            status = finishStatus == null || finishStatus.trim().isEmpty()
                    ? "Sync finished."
                    : finishStatus;
            lastResult = status;
            // Shows the run as complete. With completed 7 and total 10, the final count becomes
            // 10/10; with total 0 the counts stay as they are.
            if (total > 0) completed = Math.max(completed, total);
        }
    }
}
