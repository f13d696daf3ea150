/*
 * Checks writing goals and progress: a daily word goal saved in settings, word counts that go down
 * when words are deleted, log entries that survive reopening, a book's target range where a
 * cleared bound reads as 0, and writing time measured from activity times given by a controlled
 * clock.
 */
package justwrite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import justwrite.ProgressLog.Goal;
import justwrite.ProgressLog.Kind;
import justwrite.ProgressLog.Period;

/** Writing goals and progress, as the Goals dialog and the window store and count them. */
class ProgressLogTest {

    @TempDir
    Path root;

    @Test
    void wordsWrittenTodayCountTowardsTheDailyGoalAndAreKeptInTheLog() throws Exception {
        // The goal is saved and read back through the settings, so the later checks use the
        // reloaded goal.
        Prefs prefs = Prefs.get();
        new Goal(Kind.WORDS, Period.DAY, 500).save(prefs);
        Goal goal = Goal.load(prefs);
        File file = root.resolve("writing-progress.tsv").toFile();
        ProgressLog log = ProgressLog.open(file);
        log.addWords(300);
        log.addWords(-50);   // deleting words un-writes them
        assertEquals("250 of 500 words today", log.progressText(goal));
        // 250 of 500 words gives 0.5.
        assertEquals(0.5, log.currentProgress(goal));
        log.saveIfDirty();
        // A newly opened log must read the saved count of 250 from the file.
        assertEquals(250, ProgressLog.open(file).current(Period.DAY).words());

        // The book's target range: a bound of 0 is cleared, not stored.
        Book book = new Library(root.toFile()).create("Novel");
        Map<String, String> targets = new HashMap<>();
        targets.put("target.min", "40000");
        targets.put("target.max", "60000");
        book.setProperties(targets);
        targets.put("target.max", null);
        book.setProperties(targets);
        Book reopened = new Library(root.toFile()).open("Novel");
        assertEquals(40000, reopened.targetMin());
        assertEquals(0, reopened.targetMax());
    }

    @Test
    void writingTimeCountsPausesUpToTwoMinutesAndTheTimeGoalInMinutes() {
        // A one-slot array holds the current time in milliseconds so the loop can move the clock
        // that the log reads.
        long[] now = {0};
        Clock clock = new Clock() {
            public ZoneId getZone() { return ZoneId.of("UTC"); }
            public Clock withZone(ZoneId zone) { return this; }
            public Instant instant() { return Instant.ofEpochMilli(now[0]); }
        };
        ProgressLog log = new ProgressLog(root.resolve("log.tsv").toFile(), clock);
        // The gaps are 90 s, 120 s, 390 s and 30 s. Only gaps of at most two minutes count, so the
        // total is 90 + 120 + 30 = 240 s.
        for (long at : new long[] {0, 90_000, 210_000, 600_000, 630_000}) {
            now[0] = at;
            log.noteActivity();
        }
        // 90 s, then 120 s, then a long pause that counts nothing, then 30 s.
        assertEquals(240_000, log.current(Period.DAY).millis());
        Goal goal = new Goal(Kind.TIME, Period.DAY, 8);
        // 240000 ms is 4 minutes, half of the 8-minute goal.
        assertEquals(0.5, log.currentProgress(goal));
        assertEquals("4 min of 8 min today", log.progressText(goal));
    }
}
