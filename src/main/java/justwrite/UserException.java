package justwrite;

/** An error whose message is meant to be shown to the user. */
public class UserException extends Exception {
    /**
     * The message is passed unchanged, so it should already be worded for the user.
     */
    public UserException(String message) { super(message); }
}
