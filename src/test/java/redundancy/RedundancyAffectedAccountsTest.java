/*
 * Tests saving, deleting and reloading failover-affected accounts against the database configured
 * for the node. Each test first starts a switch here, so the config and database settings are in
 * place before the singleton is used.
 */
package redundancy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static redundancy.Nodes.eventually;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

/**
 * The affected accounts on the real database.
 */
class RedundancyAffectedAccountsTest {

    @Test
    void savedAccountsReloadAndSoftDeletedOnesDrop() throws Exception {
        Nodes.startHere();
        RedundancyAffectedAccounts accounts = RedundancyAffectedAccounts.getInstance();
        long kept = System.currentTimeMillis();
        long deleted = kept + 1;

        accounts.saveAffectedAccountsInPersistent(new HashSet<>(List.of(kept, deleted)));
        // Checked with eventually, so the accounts may appear after a delay.
        assertTrue(eventually(() -> accounts.isAccountAffectedByFailOver(kept) && accounts.isAccountAffectedByFailOver(deleted)));

        accounts.deleteAffectedAccount(deleted);
        assertTrue(eventually(() -> !accounts.isAccountAffectedByFailOver(deleted)));
        // A reload from the database shows that the deletion was stored and the kept account
        // survived.
        accounts.reload(true);
        assertFalse(accounts.isAccountAffectedByFailOver(deleted));
        assertTrue(accounts.isAccountAffectedByFailOver(kept));

        accounts.saveAccountInMap(deleted);
        assertTrue(accounts.isAccountAffectedByFailOver(deleted));

        // two workers saving at once lose no account
        Thread worker = new Thread(() -> LongStream.range(0, 1000000).forEach(id -> accounts.saveAccountInMap(-2 * id - 1)));
        worker.start();
        LongStream.range(0, 1000000).forEach(id -> accounts.saveAccountInMap(-2 * id - 2));
        worker.join();
        // The worker saves -1, -3, up to -1999999, and this thread saves -2, -4, up to -2000000,
        // so together they cover -1 through -2000000, the range checked here. Negative ids cannot
        // clash with the time-based ids above.
        assertTrue(LongStream.range(1, 2000001).allMatch(id -> accounts.isAccountAffectedByFailOver(-id)));
    }

    @Test
    void aFailedSaveIsReported() throws Exception {
        Nodes.startHere();
        RedundancyAffectedAccounts accounts = RedundancyAffectedAccounts.getInstance();
        try (Connection connection = DatabaseManager.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            // Renaming the table makes the save fail. The finally block renames it back so later
            // tests find it.
            statement.execute("rename table redundancyAffectedAccounts to redundancyAffectedAccountsAway");
            try {
                assertThrows(Exception.class, () -> accounts.saveAffectedAccountsInPersistent(new HashSet<>(List.of(1L))));
            } finally {
                statement.execute("rename table redundancyAffectedAccountsAway to redundancyAffectedAccounts");
            }
        }
    }
}
