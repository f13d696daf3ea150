package justwrite.licensing;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.LongSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import justwrite.Files2;
import justwrite.Prefs;

/**
 * Licensing state: the trial, key activation, periodic re-checks and the offline grace
 * period. Every {@link Status} is derived from the stored state on each call. Persistence is
 * a signed activation record and a signed trial record (kept in a file and in the
 * preferences), both bound to this computer.
 */
public final class LicenceManager {

	/**
	 * Milliseconds per day, 86,400,000, as a long so that products like TRIAL_DAYS * DAY
	 * (604,800,000) and OFFLINE_DAYS * DAY (2,592,000,000) don't overflow int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * <ul>
     * <li>TRIAL within the trial period
     * <li>TRIAL_EXPIRED trial over, no licence
     * <li>LICENSED licence checked within the offline grace period
     * <li>NEEDS_CHECK licence not checked within the offline grace period
     * </ul>
     */
    public enum Status {

		TRIAL, TRIAL_EXPIRED, LICENSED, NEEDS_CHECK
    }

    /**
     * The activation record persisted to disk.
     *
     * @param key          the licence key
     * @param activationId from activation
     * @param benefitId    the key's benefit
     * @param displayKey   the key as shown to the user
     * @param label        the computer it was activated on
     * @param activatedAt  activation time
     * @param lastChecked  time of the last successful check
     * @param expiresAt    0 = never
     */
    public record Licence(String key, String activationId, String benefitId,
            String displayKey, String label, long activatedAt, long lastChecked, long expiresAt) {
    }

    /**
     * The result of a licence check.
     *
     * @param outcome what happened
     * @param message a message for the user, if any
     */
    public record CheckResult(Outcome outcome, String message) {
    }

    /**
     * <ul>
     * <li>NO_LICENCE No key.
     * <li>NOT_DUE Not yet time for another check.
     * <li>CONFIRMED Validated.
     * <li>OFFLINE The check could not be made; the licence is kept.
     * <li>REVOKED The key is no longer valid here; the licence was removed.
     * </ul>
     */
    public enum Outcome {

		NO_LICENCE, NOT_DUE, CONFIRMED, OFFLINE, REVOKED
    }

    /**
     * @param dir   directory for the licence and trial files
     * @param prefs the application preferences
     */
	public static LicenceManager open(File dir, Prefs prefs) {

		return new LicenceManager(dir, prefs, LicenceConfig.platform(),
				new PolarClient(
						LicenceConfig.api(),
						LicenceConfig.organizationId()),
				System::currentTimeMillis);
    }

    private final File file; 
    private final File trialFile; 
    private final Prefs prefs;
    private final LicenceConfig.Platform platform;
    private final PolarClient client; 
    private final LongSupplier clock;

    /**
     * These are read without the lock by status(), unlocked() and similar methods, while
     * synchronized methods write them. volatile makes each write visible to those readers.
     */
    private volatile Licence licence;
    private volatile long trialStart; 
    private volatile long lastSeen;

    LicenceManager(File dir, Prefs prefs, LicenceConfig.Platform platform, 
    		PolarClient client,
            LongSupplier clock) {

        this.file = new File(dir, FILE_NAME);
        this.trialFile = new File(dir, TRIAL_FILE);
        this.prefs = prefs;
        this.platform = platform;
        this.client = client;
        this.clock = clock;

        // The trial is loaded and re-saved on every construction, so a fresh install starts its
        // trial here.
        loadTrial();
        licence = load();
    }

    /**
     * The platform this application runs on.
     *
     * @see LicenceConfig#platform()
     */
    public LicenceConfig.Platform platform() {

        return platform;
    }

    /** The current activation, or null. */
    public Licence licence() {

        return licence;
    }

    /**
     * The current licensing status.
     */
    public Status status() {

        Licence l = licence;
        long now = now();

        if (l == null) {

            // Strictly less than, so at exactly 7 days after trialStart the status is already
            // TRIAL_EXPIRED.
            return now - trialStart < LicenceConfig.TRIAL_DAYS * DAY
            		? Status.TRIAL
            		: Status.TRIAL_EXPIRED;
        }

        // Inclusive bound. With lastChecked at day 0, LICENSED holds through exactly day 30 and
        // NEEDS_CHECK begins after it.
        return now - l.lastChecked() <= LicenceConfig.OFFLINE_DAYS * DAY
        		? Status.LICENSED
        		: Status.NEEDS_CHECK;
    }

    /** True when licensed. */
    public boolean unlocked() {

        return status() == Status.LICENSED;
    }

    /** True when the trial has expired or the licence needs a check. */
    public boolean locked() {

        Status s = status();

        return s == Status.TRIAL_EXPIRED || s == Status.NEEDS_CHECK;
    }

    /** Whole days left in the trial, never negative. */
    public int trialDaysLeft() {

        // Rounds up. With 2.5 days left this gives 3, and it is clamped at 0 once the trial is
        // over.
        return (int) Math.max(0, Math.ceil(((trialStart + LicenceConfig.TRIAL_DAYS * DAY) - now()) / (double) DAY));
    }

    /**
     * "now" that never moves backwards: the latest time this install has seen, so setting the
     * clock back doesn't extend the trial or the offline grace.
     */
    private long now() {

        // lastSeen only grows, so a clock set back still reads as the latest time seen. trialStart
        // and lastChecked can therefore only age.
        return Math.max(clock.getAsLong(), lastSeen);
    }

    /** Records the current time as last seen (cheap; the app calls it regularly). */
    public synchronized void touch() {

        long c = clock.getAsLong();

        // This limits trial writes to one every 10 minutes; c = lastSeen + 10 min + 1 ms triggers
        // a save. A clock behind lastSeen never saves.
        if (c > lastSeen + 10 * 60 * 1000) { // at most every 10 minutes

            lastSeen = c;
            saveTrial();
        }
    }

    /** True when the key is due for a background re-check. */
    public boolean checkDue() {

        Licence l = licence;

        // Uses the monotonic now(). A background check becomes due at 14 days, well inside the
        // 30-day offline grace.
        return l != null && now() - l.lastChecked() >= LicenceConfig.RECHECK_DAYS * DAY;
	}

	public int offlineDaysLeft() {

		Licence l = licence;

		if (l == null)
			return 0;

		return (int) Math.max(0,
				Math.ceil(((l.lastChecked() + LicenceConfig.OFFLINE_DAYS * DAY) - now()) / (double) DAY));
	}

    // === Trial ===
    // Kept in two places, the preferences and a file; the earliest start and the latest
    // last-seen found in either win. Each record is sealed with an HMAC bound to this
    // computer.
    private static final String TRIAL_PREF = "trial";
    private static final String TRIAL_FILE = "trial.dat";

    private void loadTrial() {

		// MAX_VALUE marks "no valid record found", so any parsed start replaces it through min.
		long start = Long.MAX_VALUE, seen = 0;
		String fromFile = null;

		try {

			if (trialFile.isFile())
				fromFile = Files.readString(trialFile.toPath(), StandardCharsets.UTF_8).trim();

		} catch (IOException ignored) {
        }

		// A missing record, a record that fails its HMAC or one that won't parse is skipped. The
		// earliest start and the latest last-seen across both copies are kept.
		for (String stored : new String[] { prefs.get(TRIAL_PREF, null), fromFile }) {

			long[] t = parseTrial(stored);

			if (t != null) {

				start = Math.min(start, t[0]);
				seen = Math.max(seen, t[1]);
            }
        }

		long c = clock.getAsLong();

		// Without a valid record the trial starts at the current clock. lastSeen never drops below
		// the clock.
		trialStart = start == Long.MAX_VALUE ? c : start; // no record: the trial starts now
		lastSeen = Math.max(seen, c);
		saveTrial();
    }

    private long[] parseTrial(String stored) {

        if (stored == null)
            return null;

        String[] p = stored.split("\\|");

        // Exactly three "|"-separated fields, with the third equal to the HMAC of the first two. A
        // record made on another computer fails this test.
        if (p.length == 3 && hmac(p[0] + "|" + p[1]).equals(p[2])) {

            try {

                return new long[] { Long.parseLong(p[0]), Long.parseLong(p[1]) };

            } catch (NumberFormatException e) {
            }
        }

        return null;
    }

    private void saveTrial() {

        String body = trialStart + "|" + lastSeen;
        String stored = body + "|" + hmac(body);
        prefs.put(TRIAL_PREF, stored);

        try {

            // The preferences copy is written first. If the file write fails, that copy still
            // holds the record.
            Files2.writeAtomically(trialFile, stored);

        } catch (IOException ignored) {/* prefs copy remains */
        }
    }

    // === Activation ===

    /**
     * Activate a key on this computer. Keys for another platform or another major version
     * are refused by their prefix; if the activated key turns out not to be acceptable, the
     * activation is released again.
     *
     * @throws LicenceException with a user-facing message
     */
    public synchronized Licence activate(String rawKey) throws LicenceException {

		// All whitespace is removed, including inner spaces. The stored key keeps its case, and
		// only the prefix tests use the uppercased copy.
		String key = rawKey == null ? "" : rawKey.replaceAll("\\s+", "");

		if (key.isEmpty())
			throw new LicenceException(LicenceException.Kind.NOT_FOUND,
					"Please enter your licence key.");

        String upper = key.toUpperCase(Locale.ROOT);

        for (LicenceConfig.Platform p : LicenceConfig.all()) {

            // The platform's own prefix is skipped. A match needs the prefix followed by "-", so
            // "JW2-WIN-…" is refused on Mac.
            if (!p.id().equals(platform.id()) && upper.startsWith(p.keyPrefix() + "-")) {

                throw new LicenceException(LicenceException.Kind.WRONG_PRODUCT,
						"This key is for JustWrite for " + p.name()
								+ ". A licence covers one operating system, so this computer needs a JustWrite for "
								+ platform.name() + " licence.");
            }
        }

        // a key for a different major version is refused here
        if (upper.matches("JW\\d+-.*") && !upper.startsWith("JW2-")) {

            // The regex guarantees a '-', so the substring is the version digits: "JW3-…" gives
            // "3".
            throw new LicenceException(LicenceException.Kind.WRONG_PRODUCT,
					"This key is for a different version of JustWrite ("
							+ upper.substring(2, upper.indexOf('-')) + "). This is JustWrite "
							+ LicenceConfig.MAJOR_VERSION + ".");
        }

        if (!platform.onSale())
            throw new LicenceException(LicenceException.Kind.WRONG_PRODUCT,
                    "JustWrite for " + platform.name() + " isn't on sale yet.");

        Licence current = licence;

		// When the same key is entered again, it is re-validated instead of using up another
		// activation slot.
		if (current != null && current.key().equals(key)) {

			check(true);

			if (licence != null)
				return licence;

			// the check just removed this key: fall through to a fresh activation
        }

		String label = computerName() + " (" + platform.name() + ")";

        Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("os", platform.id());
		meta.put("app_version", "2.1.1");

        // LicenceExceptions thrown by the client propagate to the caller unchanged.
        PolarClient.KeyInfo info = client.activate(key, label, conditions(), meta);

        try {
            accept(info);
		} catch (LicenceException reject) {

			// Errors from releasing the activation are swallowed so the original rejection reaches
			// the caller.
			try {

				// rejected: release the fresh activation again
                client.deactivate(key, info.activationId());

			} catch (LicenceException ignored) {
            }

            throw reject;
        }

		// The raw clock is used here, not now(), for both activatedAt and lastChecked.
		long c = clock.getAsLong();

		Licence l = new Licence(key, info.activationId(), info.benefitId(),
				info.displayKey() == null ? mask(key) : info.displayKey(), label,
				c, c, info.expiresAt() == null ? 0 : info.expiresAt().toEpochMilli());

        // The record is saved before it is published. A failed save throws, of kind OFFLINE, and
        // leaves the previous licence in place.
        save(l);
        licence = l;

        return l;
    }

    // Checks that a key's benefit, status and expiry are acceptable on this platform.
    private void accept(PolarClient.KeyInfo info) throws LicenceException {

        if (info.benefitId() == null || !platform.benefitIds().contains(info.benefitId()))
			throw new LicenceException(LicenceException.Kind.WRONG_PRODUCT,
					"This key isn't a JustWrite " + LicenceConfig.MAJOR_VERSION + " for "
							+ platform.name() + " licence. Check you're using the key from your JustWrite "
							+ LicenceConfig.MAJOR_VERSION + " for " + platform.name() + " order.");

		if (info.status() != null && !info.status().equals("granted"))
			throw new LicenceException(LicenceException.Kind.NOT_VALID,
					"This licence key is no longer valid (" + info.status()
							+ "). If you think this is a mistake, please get in touch.");

        // Compared with the raw clock. A missing expiry means the key never expires.
        if (info.expiresAt() != null && info.expiresAt().isBefore(Instant.ofEpochMilli(clock.getAsLong())))
            throw new LicenceException(LicenceException.Kind.NOT_VALID, "This licence key has expired.");
    }

    /**
     * Re-validate now if {@code forced} or when due. The result is CONFIRMED, OFFLINE (the
     * licence is kept) or REVOKED (the licence is removed and the reason given).
     */
    public synchronized CheckResult check(boolean forced) {

        Licence l = licence;

        if (l == null)
			return new CheckResult(Outcome.NO_LICENCE, null);

        if (!forced && !checkDue())
			return new CheckResult(Outcome.NOT_DUE, null);

        try {

            // Any failure from validate, accept or save lands in the catch below. A save failure
            // is OFFLINE and so keeps the licence.
            PolarClient.KeyInfo info = client.validate(l.key(), l.activationId(), conditions());

            accept(info);
            Licence updated = new Licence(l.key(), l.activationId(), l.benefitId(),
                    info.displayKey() == null ? l.displayKey() : info.displayKey(), l.label(),
                    l.activatedAt(), clock.getAsLong(),
					info.expiresAt() == null ? 0 : info.expiresAt().toEpochMilli());

            save(updated);
			licence = updated;

			return new CheckResult(Outcome.CONFIRMED, null);

		} catch (LicenceException e) {

			if (e.isTemporary()) // offline or rate limited: keep the licence
				return new CheckResult(Outcome.OFFLINE, e.getMessage());

            // Only non-temporary failures reach this point. The record is deleted and the status
            // falls back to the trial state.
            remove();

            String reason;

            switch (e.kind()) {

            case NOT_ACTIVATED_HERE ->
				reason = "JustWrite has been deactivated on this computer (for example from the "
						+ "customer portal). Enter your licence key again to reactivate it.";

            case WRONG_PRODUCT -> reason = e.getMessage();

			default -> reason = "Your licence key is no longer valid, so JustWrite is back to the trial. "
					+ "If you think this is a mistake, please get in touch.";
            }

			return new CheckResult(Outcome.REVOKED, reason);
        }
    }

    /**
     * Give the activation back. When Polar can't be reached the record is kept; when the key
     * or activation is already invalid, the record is removed anyway. Does nothing without a
     * licence.
     *
     * @throws LicenceException when the failure is temporary, keeping the record
     */
    public synchronized void deactivate() throws LicenceException {

        Licence l = licence;

        if (l == null)
            return;

        try {

            client.deactivate(l.key(), l.activationId());

		} catch (LicenceException e) {

			if (e.isTemporary())
				throw e;
			// the key or activation is already gone
        }

        // This runs after a successful release or a non-temporary failure.
        remove();
    }

    private void remove() {

        licence = null;

        try {

            Files.deleteIfExists(file.toPath());

        } catch (IOException ignored) {
        }
    }

    // === Identity ===

    /**
     * This computer's name from the environment, falling back to the login name.
     */
    static String computerName() {

        // The first non-blank variable wins, checking COMPUTERNAME before HOSTNAME.
        for (String var : new String[] { "COMPUTERNAME", "HOSTNAME" }) {

            String n = System.getenv(var);

            if (n != null && !n.isBlank())
				return n.trim();
        }

		return System.getProperty("user.name", "Computer") + "'s computer";
    }

    /**
     * A stable id for this computer: a random installation token mixed with the computer
     * name, user name and platform, hashed. Reinstalling changes it.
     */
    String machineId() {

        // The install token is created on first use and kept in the preferences. Clearing them
        // changes the machine id.
        String install = prefs.get("installId", null);

		if (install == null || install.isBlank()) {

			install = UUID.randomUUID().toString();
			prefs.put("installId", install);
        }

		// 32 hex characters give the first 128 bits of the hash. A change of computer name or user
		// name changes the id, and records signed earlier then stop verifying.
		return sha256(install + "|" + computerName() + "|"
				+ System.getProperty("user.name", "") + "|" + platform.id()).substring(0, 32);
    }

    /**
     * The per-computer conditions sent to Polar.
     * 
     * @see PolarClient#activate(String, String, Map, Map)
     * @see PolarClient#validate(String, String, Map)
     */
	private Map<String, Object> conditions() {

		Map<String, Object> c = new LinkedHashMap<>();
		c.put("machine", machineId());

		return c;
    }

    private static String mask(String key) {

		// Keys of 8 characters or fewer are fully hidden. "ABCD-EFGH-1234" becomes "****-1234".
		return key.length() <= 8 ? "****" : "****-" + key.substring(key.length() - 4);
    }

    // === Persistence (HMAC-signed .properties, bound to this computer) ===
	private static final String FILE_NAME = "licence.dat";

    private Licence load() {

        if (!file.isFile())
            return null;

        try {

            Properties p = new Properties();

            p.load(new StringReader(Files.readString(file.toPath(), StandardCharsets.UTF_8)));

            Licence l = new Licence(p.getProperty("key"), p.getProperty("activation"),
                    p.getProperty("benefit"), p.getProperty("display"), p.getProperty("label"),
                    Long.parseLong(p.getProperty("activated", "0")),
                    Long.parseLong(p.getProperty("checked", "0")),
					Long.parseLong(p.getProperty("expires", "0")));

			// Key and activation id are required. The signature covers every field, so editing any
			// one rejects the record.
			if (l.key() == null || l.activationId() == null || !sign(l).equals(p.getProperty("signature")))
				return null; // tampered or from another computer

            // The check runs against the current platform, which a -Djustwrite.polarBenefits
            // override may have changed.
            if (!platform.benefitIds().contains(l.benefitId())) // e.g. moved between Windows and macOS
				return null;

			if (l.expiresAt() > 0 && l.expiresAt() < clock.getAsLong()) // expired
				return null;

            return l;

		} catch (IOException | RuntimeException e) {

			// Unreadable files and non-numeric times are treated as having no licence. They are
			// not treated as errors.
			return null;
        }
    }

    private void save(Licence l) throws LicenceException {

		Properties p = new Properties();
		p.setProperty("key", l.key());
		p.setProperty("activation", l.activationId());
		p.setProperty("benefit", l.benefitId());
		p.setProperty("display", l.displayKey() == null ? "" : l.displayKey());
		p.setProperty("label", l.label() == null ? "" : l.label());
		p.setProperty("activated", Long.toString(l.activatedAt()));
		p.setProperty("checked", Long.toString(l.lastChecked()));
		p.setProperty("expires", Long.toString(l.expiresAt()));
		p.setProperty("signature", sign(l));

        StringWriter out = new StringWriter();

        try {

            // Properties.store also writes a timestamp comment line. The signature doesn't cover
            // it.
            p.store(out, "JustWrite licence for this computer. Editing this file removes the licence.");
            Files2.writeAtomically(file, out.toString());

		} catch (IOException e) {

            throw new LicenceException(LicenceException.Kind.OFFLINE,
					"JustWrite couldn't save the licence: " + e.getMessage(), e);
        }
    }

    private String sign(Licence l) {

		// The fields are joined with newlines in a fixed order. The order must match between save
		// and load or every stored record fails.
		return hmac(String
				.join("\n", l.key(), l.activationId(), String.valueOf(l.benefitId()),
						String.valueOf(l.displayKey()), String.valueOf(l.label()),
						Long.toString(l.activatedAt()), Long.toString(l.lastChecked()),
						Long.toString(l.expiresAt())));
    }

    private String hmac(String data) {

        try {

			Mac mac = Mac.getInstance("HmacSHA256");
			// The key is derived from machineId(), so records signed on one computer don't verify
			// on another.
			mac.init(new SecretKeySpec(("JustWrite licence v1|" + machineId()).getBytes(StandardCharsets.UTF_8),
					"HmacSHA256"));

			return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));

		} catch (GeneralSecurityException e) {

			throw new IllegalStateException(e);
        }
    }

    private static String sha256(String text) {

        try {

			return HexFormat.of()
					.formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));

		} catch (GeneralSecurityException e) {

			throw new IllegalStateException(e);
        }
    }
}
