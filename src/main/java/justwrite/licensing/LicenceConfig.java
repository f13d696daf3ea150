package justwrite.licensing;

import java.util.Locale;
import java.util.Set;

/**
 * Build-time constants for licensing: the Polar organisation and the product, benefit and
 * checkout ids of each platform.
 *
 * <p>The app is licensed per platform. A key is only accepted if its benefit is on the
 * allow-list of the platform this build runs on.
 */
public final class LicenceConfig {

    /** Current major version. */
    public static final int MAJOR_VERSION = 2;

    /** Length of the trial in days. */
    public static final int TRIAL_DAYS = 7;

    /** Book limit during the trial. */
    public static final int TRIAL_BOOKS = 1;

    /** Chapter limit during the trial. */
    public static final int TRIAL_CHAPTERS = 2;

    /** Re-validate the key against Polar every this many days (when online). */
    public static final int RECHECK_DAYS = 14;

    /** An activated licence keeps working this many days without a successful check-in. */
    public static final int OFFLINE_DAYS = 30;

    /**
     * Used only when -Djustwrite.polarApi is unset; see api().
     */
    static final String DEFAULT_API = "https://api.polar.sh/v1";

    /**
     * Used only when -Djustwrite.polarOrg is unset; see organizationId().
     */
    static final String DEFAULT_ORGANIZATION = "YOUR_POLAR_ORGANIZATION_ID";

    /** The customer portal. */
    public static final String PORTAL_URL = "https://polar.sh/example-publisher/portal";

    /** Project website; the fallback when a platform has no checkout link. */
    public static final String WEBSITE_URL = "https://publisher.example/justwrite/";

    /**
     * One OS platform. {@code benefitIds} is the allow-list of licence key benefits; an empty
     * set means that platform has nothing on sale and no key can be activated there.
     *
     * @param id          platform id, as chosen by {@link #platform()}
     * @param name        the name shown to the user
     * @param productId   Polar product id (empty when not on sale)
     * @param benefitIds  licence key benefit ids accepted on this platform
     * @param keyPrefix   the prefix of this platform's keys
     * @param price       display price
     * @param checkoutUrl Polar checkout link (empty when not on sale)
     */
    public record Platform(String id, String name, String productId, Set<String> benefitIds,
            String keyPrefix, String price, String checkoutUrl) {

        /**
         * This depends on the benefit allow-list rather than productId, so a
         * -Djustwrite.polarBenefits override can open a platform whose productId is empty.
         */
        public boolean onSale() {

            // allow-list membership decides whether keys can be activated here
            return !benefitIds.isEmpty();
        }
    }

    static final Platform WINDOWS = new Platform(
            "windows", "Windows",
            "YOUR_WINDOWS_PRODUCT_ID", Set.of( // Product ID
                    "YOUR_WINDOWS_BENEFIT_ID"), // Benefit ID
            "JW2-WIN", "\u00a329.99",
            "https://buy.polar.sh/YOUR_WINDOWS_CHECKOUT_LINK"); // checkout

    static final Platform MAC = new Platform(
            "mac", "Mac",
            "YOUR_MAC_PRODUCT_ID", Set.of( // Product ID
                    "YOUR_MAC_BENEFIT_ID"), // Benefit ID
            "JW2-MAC", "\u00a329.99",
            "https://buy.polar.sh/YOUR_MAC_CHECKOUT_LINK"); // checkout

    static final Platform LINUX = new Platform(
            "linux", "Linux",
            "", Set.of(),
            "JW2-LNX", "\u00a329.99", "");

    private LicenceConfig() {
    }

    /** Polar API base URL, overridable with {@code -Djustwrite.polarApi}. */
    public static String api() {
        return System.getProperty("justwrite.polarApi", DEFAULT_API);
    }

    /** Polar organisation id, overridable with {@code -Djustwrite.polarOrg}. */
    public static String organizationId() {
        return System.getProperty("justwrite.polarOrg", DEFAULT_ORGANIZATION);
    }

    /**
     * The platform of the running OS. The system properties {@code -Djustwrite.polarBenefits}
     * (comma-separated) and {@code -Djustwrite.checkoutUrl} replace that platform's benefit
     * set and checkout link.
     *
     * @return the {@link Platform} for this OS (never null).
     */
    public static Platform platform() {
        // Any OS name containing neither "win" nor "mac" maps to LINUX, whose empty benefit set
        // means no key can be activated there.
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        Platform base = os.contains("win")
                ? WINDOWS
                : os.contains("mac") ? MAC
                        : LINUX;
        String benefits = System.getProperty("justwrite.polarBenefits");
        String checkout = System.getProperty("justwrite.checkoutUrl");
        if (benefits == null && checkout == null)
            return base;
        // An override builds a new record that keeps the base id, name, product, prefix and price.
        // The split keeps surrounding spaces, so "a, b" yields " b". Set.of throws
        // IllegalArgumentException on a repeated id such as "a,a".
        return new Platform(base.id(), base.name(), base.productId(),
                benefits == null ? base.benefitIds() : Set.of(benefits.split(",")),
                base.keyPrefix(),
                base.price(),
                checkout == null ? base.checkoutUrl() : checkout);
    }

    /**
     * All known platforms, used to recognise keys meant for another platform.
     *
     * @see LicenceConfig#platform()
     */
    static Platform[] all() {

        // The key prefixes here are what activate() compares a typed key against to refuse keys
        // meant for another platform.
        return new Platform[] { WINDOWS, MAC, LINUX };
    }

    /**
     * The checkout link of the given platform, or the project website when it has none.
     */
    public static String buyUrl(Platform platform) {

        // Both null and blank fall back to the website. LINUX's empty checkout link takes this
        // path.
        return platform.checkoutUrl() == null || platform.checkoutUrl().isBlank() ? WEBSITE_URL
                : platform.checkoutUrl();
    }

}
