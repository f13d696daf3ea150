package justwrite.licensing;

/**
 * A licensing failure, with a {@link Kind} so callers can choose the right response and
 * tell temporary problems from real ones.
 */
public final class LicenceException extends Exception {

	public enum Kind {

		/**
		 * WRONG_PRODUCT messages are shown to the user unchanged when a check revokes a licence.
		 */
		NOT_FOUND, LIMIT_REACHED, WRONG_PRODUCT, NOT_VALID, NOT_ACTIVATED_HERE, RATE_LIMITED, OFFLINE
    }

    private final Kind kind;

    public LicenceException(Kind kind, String message) {

        super(message);
        this.kind = kind;
    }

    public LicenceException(Kind kind, String message, Throwable cause) {

        super(message, cause);
        this.kind = kind;
    }

    public Kind kind() {

        return kind;
    }

    /** True when retrying later is the sensible response. */
    public boolean isTemporary() {

        // Only these two kinds count as temporary. check() keeps the licence on them and
        // deactivate() rethrows them while keeping the record; every other kind removes the
        // licence there.
        return kind == Kind.OFFLINE || kind == Kind.RATE_LIMITED;
    }
}
