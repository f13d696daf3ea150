/*
 * Exercises LicenceManager with a local Node.js licence server and with none running. The system
 * properties justwrite.polarApi and justwrite.polarBenefits give the manager the server's base URL
 * and the benefit to check. After each test, unset clears the benefit and points the API at port 1
 * on the loopback address. The first test checks that a key the server refuses leaves the trial
 * state and stored licence unchanged, even after reopening; the second checks that activation
 * fails as WRONG_PRODUCT when no benefit is set.
 */
package justwrite.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import justwrite.Prefs;
import justwrite.Stub;

class LicenceStubTest {

    @TempDir
    Path home;

    @AfterEach
    void unset() {
        // Clearing the benefit after each test keeps a later test from inheriting the one set in
        // the first test.
        System.clearProperty("justwrite.polarBenefits");
        // The API is reset rather than cleared, so later tests never use the URL of the server
        // started in the first test, which is gone once that test ends.
        System.setProperty("justwrite.polarApi", "http://127.0.0.1:1/v1");
    }

    @Test
    void aTypedKeyIsRefusedByTheServerAndTheTrialStaysAsItWas() throws Exception {
        // Stub returns only after the script has printed an api line, whose value is the base URL
        // set below.
        try (Stub server = new Stub(List.of("api"), "licence-server.js")) {
            System.setProperty("justwrite.polarApi", server.get("api"));
            System.setProperty("justwrite.polarBenefits", "stand-in-benefit");
            LicenceManager licences = LicenceManager.open(home.toFile(), Prefs.get());
            LicenceManager.Status before = licences.status();
            // Status and trial days are recorded before activation so the test can show that a
            // refusal changes neither.
            int days = licences.trialDaysLeft();

            LicenceException refused = assertThrows(LicenceException.class, () -> licences.activate("JW2-LNX-1234-5678"));
            assertEquals(LicenceException.Kind.NOT_FOUND, refused.kind());
            assertEquals(before, licences.status());
            assertEquals(days, licences.trialDaysLeft());
            assertNull(licences.licence());
            // A fresh manager on the same folder shows that no licence was stored on disk either.
            assertNull(LicenceManager.open(home.toFile(), Prefs.get()).licence());
        }
    }

    @Test
    void withNoBenefitsForThisPlatformNoKeyIsSent() {
        LicenceManager licences = LicenceManager.open(home.toFile(), Prefs.get());
        // No benefit property is set here, and activation must fail as WRONG_PRODUCT without any
        // key being sent.
        LicenceException refused = assertThrows(LicenceException.class, () -> licences.activate("JW2-LNX-1234"));
        assertEquals(LicenceException.Kind.WRONG_PRODUCT, refused.kind());
    }
}
