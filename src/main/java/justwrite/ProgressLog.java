package justwrite;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writing progress: the net words written each day and the active writing time,
 * kept in one small tab-separated file (date, words, milliseconds per line).
 *
 * Per-day words are NET words written: deleting a paragraph un-writes it. Active
 * time accrues across gaps of up to two minutes, so thinking time counts and a
 * longer pause doesn't. Every figure is a sum over a date range.
 */
public final class ProgressLog {
	/** An activity gap longer than this isn't counted as writing time. */
	public static final long IDLE_GAP_MS = 2 * 60_000L;

	public enum Kind { NONE, WORDS, TIME }

	public enum Period {
		DAY("a day", "today", "Daily", "day"),
		WEEK("a week", "this week", "Weekly", "week"),
		MONTH("a month", "this month", "Monthly", "month");

		public final String perLabel;     // "a week"
		public final String currentLabel; // "this week"
		public final String adjective;    // "Weekly"
		public final String noun;         // "week"

		Period(String perLabel, String currentLabel, String adjective, String noun) {
			this.perLabel = perLabel;
			this.currentLabel = currentLabel;
			this.adjective = adjective;
			this.noun = noun;
		}

		@Override
		public String toString() {
			return perLabel;
		}
	}

	/** A writing goal for the current period. Stored in Prefs. */
	public record Goal(Kind kind, Period period, int amount) {
		public static final Goal NONE = new Goal(Kind.NONE, Period.DAY, 0);

		public boolean isSet() {
			return kind != Kind.NONE && amount > 0;
		}

		public static Goal load(Prefs p) {
			try {
				Kind k = Kind.valueOf(p.get("goal.kind", Kind.NONE.name()));
				Period pd = Period.valueOf(p.get("goal.period", Period.DAY.name()));
				int a = p.getInt("goal.amount", 0);
				// A negative stored amount is clamped to 0, which leaves the goal unset.
				return new Goal(k, pd, Math.max(0, a));
			} catch (IllegalArgumentException e) {
				// An unknown kind or period name written in prefs resets the whole goal to NONE.
				return NONE;
			}
		}

		public void save(Prefs p) {
			p.put("goal.kind", kind.name());
			p.put("goal.period", period.name());
			p.putInt("goal.amount", amount);
		}

		/** "700 words a day" / "1 h 30 min a week" / "No goal". */
		public String describe() {
			if (!isSet())
				return "No goal";
			// A TIME goal's amount is in minutes, so 90 displays as "1 h 30 min".
			String what = kind == Kind.WORDS ? words(amount) : duration(amount * 60_000L);
			return what + " " + period.perLabel;
		}
	}

	/** Totals for a date range. */
	public record Totals(int words, long millis) {
		public int wordsShown() {
			// Net words can be negative after heavy deleting; the display never goes below zero.
			return Math.max(0, words);
		}
	}

	/** One bar of the history chart. */
	public record Bucket(String label, LocalDate start, Totals totals, boolean current) {}

	private final File file;
	private final Clock clock;
	/**
	 * A day's slot is created on first write; index 0 holds net words and index 1 holds active
	 * milliseconds.
	 */
	private final TreeMap<LocalDate, long[]> days = new TreeMap<>(); // {words, millis}
	/**
	 * -1 means no activity yet, so the first call only sets the start and credits no time.
	 */
	private long lastActivity = -1;
	private boolean dirty;

	public ProgressLog(File file, Clock clock) {
		this.file = file;
		this.clock = clock;
	}

	public static ProgressLog open(File file) {
		ProgressLog log = new ProgressLog(file, Clock.systemDefaultZone());
		log.load();
		return log;
	}

	public LocalDate today() {
		return LocalDate.now(clock);
	}

	private long[] day(LocalDate date) {
		return days.computeIfAbsent(date, d -> new long[2]);
	}

	public synchronized void addWords(int delta) {
		if (delta == 0)
			return;
		day(today())[0] += delta;
		dirty = true;
	}

	/**
	 * Records activity: if the previous activity was within {@link #IDLE_GAP_MS}, the gap
	 * since then is credited as writing time.
	 */
	public synchronized void noteActivity() {
		long now = clock.millis();
		if (lastActivity >= 0) {
			long gap = now - lastActivity;
			// A clock going backwards (gap <= 0) or a long pause credits nothing, but still resets
			// the start. For example, with activity at 0 s and 90 s, 90 s is credited; with a
			// 3-minute gap, nothing is.
			if (gap > 0 && gap <= IDLE_GAP_MS) {
				// The whole gap is credited to today, even when it began before midnight.
				day(today())[1] += gap;
				dirty = true;
			}
		}
		lastActivity = now;
	}

	/** Totals summed across a date range, inclusive. */
	public synchronized Totals totals(LocalDate from, LocalDate to) {
		long words = 0, millis = 0;
		for (long[] t : days.subMap(from, true, to, true).values()) {
			words += t[0];
			millis += t[1];
		}
		// The sum is clamped to the int range instead of wrapping around on overflow.
		return new Totals((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, words)), millis);
	}

	public Totals current(Period period) {
		LocalDate[] range = range(period, today());
		return totals(range[0], range[1]);
	}

	/** {first, last} of the period containing {@code date}; weeks start on the locale's first day. */
	public static LocalDate[] range(Period period, LocalDate date) {
		return switch (period) {
			case DAY -> new LocalDate[] { date, date };
			case WEEK -> {
				DayOfWeek first = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
				// For example, with a Monday-first locale, Wednesday the 10th gives the range 8th
				// to 14th.
				LocalDate start = date.with(TemporalAdjusters.previousOrSame(first));
				yield new LocalDate[] { start, start.plusDays(6) };
			}
			case MONTH -> new LocalDate[] {
				date.withDayOfMonth(1),
				date.with(TemporalAdjusters.lastDayOfMonth()) };
		};
	}

	/** 0..1 (can exceed 1). */
	public static double progress(Goal goal, Totals totals) {
		if (!goal.isSet())
			return 0;
		if (goal.kind() == Kind.WORDS)
			return totals.wordsShown() / (double) goal.amount();
		// TIME goal: 45 minutes against a 60-minute goal gives 0.75.
		return (totals.millis() / 60_000.0) / goal.amount();
	}

	public double currentProgress(Goal goal) {
		return progress(goal, current(goal.period()));
	}

	/** "120 of 700 words this week" / "40 min of 1 h this week". */
	public String progressText(Goal goal) {
		Totals t = current(goal.period());
		if (goal.kind() == Kind.WORDS)
			return fmt(t.wordsShown()) + " of " + words(goal.amount()) + " " + goal.period().currentLabel;
		return duration(t.millis()) + " of " + duration(goal.amount() * 60_000L) + " " + goal.period().currentLabel;
	}

	/** An identity for the goal's current period (as of today) together with the goal itself. */
	public String periodKey(Goal goal) {
		LocalDate[] range = range(goal.period(), today());
		// Changing the goal or moving into a new period gives a different key.
		return goal.period().name() + ":" + range[0] + ":" + goal.kind() + ":" + goal.amount();
	}

	/** The last {@code count} periods ending at the current one, oldest first. */
	public List<Bucket> history(Period period, int count) {
		List<Bucket> buckets = new ArrayList<>();
		LocalDate anchor = range(period, today())[0];
		// With count 0 or less, the list is empty.
		for (int i = count - 1; i >= 0; i--) {
			LocalDate start = switch (period) {
				case DAY -> anchor.minusDays(i);
				case WEEK -> anchor.minusWeeks(i);
				case MONTH -> anchor.minusMonths(i);
			};
			LocalDate[] range = range(period, start);
			String label = switch (period) {
				case DAY -> start.getDayOfWeek().getDisplayName(TextStyle.NARROW, Locale.getDefault());
				case WEEK -> start.format(DateTimeFormatter.ofPattern("d MMM", Locale.getDefault()));
				case MONTH -> start.getMonth().getDisplayName(TextStyle.SHORT, Locale.getDefault());
			};
			buckets.add(new Bucket(label, start, totals(range[0], range[1]), i == 0));
		}
		return buckets;
	}

	/**
	 * Consecutive periods that met the goal, including the current one if it's met
	 * (an unmet current period doesn't reset the streak). Periods are walked at the
	 * goal's cadence.
	 */
	public int streak(Goal goal) {
		if (!goal.isSet())
			return 0;
		LocalDate anchor = range(goal.period(), today())[0];
		int streak = 0;
		boolean lookingAtCurrent = true;
		// This cap is a hard ceiling on the number of periods checked.
		for (int i = 0; i < 366 * 10; i++) { // upper bound on the walk
			LocalDate[] range = range(goal.period(), anchor);
			boolean met = progress(goal, totals(range[0], range[1])) >= 1.0;
			if (met)
				streak++;
			else if (!lookingAtCurrent)
				break;
			lookingAtCurrent = false;
			anchor = switch (goal.period()) {
				case DAY -> anchor.minusDays(1);
				case WEEK -> anchor.minusWeeks(1);
				case MONTH -> anchor.minusMonths(1);
			};
			// No activity before the first recorded day means no earlier streak — stop the walk.
			if (days.isEmpty() || anchor.isBefore(days.firstKey().minusDays(31)))
				break;
		}
		return streak;
	}

	public static String fmt(int n) {
		return NumberFormat.getIntegerInstance().format(n);
	}

	public static String words(int n) {
		return fmt(n) + (n == 1 ? " word" : " words");
	}

	/** Compact duration for a writer: "45 min", "1 h 30 min", "2 h". */
	public static String duration(long millis) {
		long minutes = Math.max(0, millis) / 60_000;
		long h = minutes / 60, m = minutes % 60;
		if (h == 0)
			return m + " min";
		return m == 0 ? h + " h" : h + " h " + m + " min";
	}

	private synchronized void load() {
		if (!file.isFile())
			return;
		try {
			String text = Files2.decodeText(Files.readAllBytes(file.toPath()));
			// Handles LF, CRLF and CR line endings alike.
			for (String line : text.split("\\R")) {
				String[] parts = line.trim().split("\t");
				// Extra columns are ignored; the header line written by saveIfDirty is skipped
				// because it starts with "#".
				if (parts.length >= 3 && !parts[0].startsWith("#"))
					try {
						long[] t = day(LocalDate.parse(parts[0]));
						// + not =: a day listed more than once adds up
						t[0] += Long.parseLong(parts[1]);
						t[1] += Long.parseLong(parts[2]);
					} catch (RuntimeException skip) {
						// a bad line loses one day's figure, never the file
					}
			}
		} catch (IOException e) {
			// unreadable: start empty rather than refuse to write progress
		}
	}

	/** Write only when something was recorded; failures are non-fatal. */
	public synchronized void saveIfDirty() {
		if (!dirty)
			return;
		StringBuilder out = new StringBuilder(
				"# JustWrite writing progress: date, net words written, active writing time (ms)\n");
		for (Map.Entry<LocalDate, long[]> e : days.entrySet())
			out.append(e.getKey()).append('\t').append(e.getValue()[0])
					.append('\t').append(e.getValue()[1]).append('\n');
		try {
			Files2.writeAtomically(file, out.toString());
			dirty = false;
		} catch (IOException e) {
			// stays dirty; the next save tries again
		}
	}
}
