package app.galnezo.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ExportSyncCoordinatorTest {
    @After
    public void finishRun() {
        ExportSyncCoordinator.finish(null);
    }

    @Test
    public void oneRunAtATimeWithProgressStopAndFinish() {
        assertTrue(ExportSyncCoordinator.tryStart("Sync", true, null));
        assertFalse(ExportSyncCoordinator.tryStart("Auto-sync", false, "again"));
        assertEquals("Sync is running\nPreparing export…\nYou can stop this sync here.",
            ExportSyncCoordinator.snapshot().displayText());

        ExportSyncCoordinator.update("Song 3", 2, 10);
        ExportSyncCoordinator.update(null, -1, -1);
        assertEquals("Sync is running (2/10 songs)\nSong 3\nYou can stop this sync here.",
            ExportSyncCoordinator.snapshot().displayText());

        ExportSyncCoordinator.markBackgrounded();
        assertTrue(ExportSyncCoordinator.requestStop());
        assertFalse(ExportSyncCoordinator.requestStop());
        assertTrue(ExportSyncCoordinator.isStopRequested());
        assertEquals("Background sync is running (2/10 songs)\nStopping after the current song finishes…"
            + "\nStopping after the current song finishes…", ExportSyncCoordinator.snapshot().displayText());

        ExportSyncCoordinator.finish("Exported 10 songs.");
        ExportSyncCoordinator.update("late", 1, 1);
        ExportSyncCoordinator.Snapshot done = ExportSyncCoordinator.snapshot();
        assertFalse(done.running);
        assertEquals(10, done.completed);
        assertEquals("Exported 10 songs.", done.displayText());
        assertTrue(ExportSyncCoordinator.tryStart(null, false, null));
        assertEquals("Exported 10 songs.", ExportSyncCoordinator.snapshot().lastResult);
        assertFalse("a run that cannot be stopped refuses a stop", ExportSyncCoordinator.requestStop());
    }

    @Test
    public void automaticRunAndBlankFinishStatus() {
        ExportSyncCoordinator.tryStart("Auto-sync", false, " ");
        assertEquals("Automatic background sync is running", ExportSyncCoordinator.snapshot().displayText());
        ExportSyncCoordinator.finish(" ");
        assertEquals("Sync finished.", ExportSyncCoordinator.snapshot().displayText());
    }
}
