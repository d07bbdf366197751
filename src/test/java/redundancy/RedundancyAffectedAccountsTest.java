package redundancy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static redundancy.Nodes.eventually;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 13 on the real database.
 */
class RedundancyAffectedAccountsTest {

    @Test
    void savedAccountsReloadAndSoftDeletedOnesDrop() throws Exception {
        Nodes.startHere();
        RedundancyAffectedAccounts accounts = RedundancyAffectedAccounts.getInstance();
        long kept = System.currentTimeMillis();
        long deleted = kept + 1;

        accounts.saveAffectedAccountsInPersistent(new HashSet<>(List.of(kept, deleted)));
        assertTrue(eventually(() -> accounts.isAccountAffectedByFailOver(kept) && accounts.isAccountAffectedByFailOver(deleted)));

        accounts.deleteAffectedAccount(deleted);
        assertTrue(eventually(() -> !accounts.isAccountAffectedByFailOver(deleted)));
        accounts.reload(true);
        assertFalse(accounts.isAccountAffectedByFailOver(deleted));
        assertTrue(accounts.isAccountAffectedByFailOver(kept));

        accounts.saveAccountInMap(deleted);
        assertTrue(accounts.isAccountAffectedByFailOver(deleted));
    }
}
