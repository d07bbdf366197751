/*
 * Keeps an in-memory set of account IDs affected by a take-over and mirrors it to a database
 * table. reload reads rows into the set, adding accounts whose row id is positive and removing
 * those whose id was negated. saveAffectedAccountsInPersistent inserts rows, and
 * deleteAffectedAccount negates their ids; each then stamps this table's modification time in
 * vbSequencer. The set itself changes only through reload and saveAccountInMap. The single
 * instance registers itself with RepositoryManager when it is first built.
 */
package redundancy;

import com.reve.db.manager.DatabaseManager;
import com.reve.db.repo.Repository;
import com.reve.db.repo.RepositoryManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedundancyAffectedAccounts implements Repository {
    private static RedundancyAffectedAccounts instance = null;
    private final Logger logger = LoggerFactory.getLogger("RedundancyAffectedAccounts");
    private final String tableName;

    /**
     * A concurrent key set, so isAccountAffectedByFailOver and saveAccountInMap can run alongside
     * the synchronized reload without taking a lock.
     */
    private final Set<Long> takeOverAffectedAccounts;

    private RedundancyAffectedAccounts() {
        tableName = "redundancyAffectedAccounts";
        takeOverAffectedAccounts = ConcurrentHashMap.newKeySet();
        RepositoryManager.getInstance().addRepository(this);
    }

    /**
     * Lazy singleton; being synchronized means concurrent first calls still construct and register
     * only one instance.
     */
    public synchronized static RedundancyAffectedAccounts getInstance() {
        if (instance == null) {
            instance = new RedundancyAffectedAccounts();
        }
        return instance;
    }

    /**
     * With reloadAll true it selects every row with a positive id; with false it selects rows
     * modified at or after RepositoryManager.lastModifyTime, which can include negated rows. A
     * full reload only adds accounts and never clears entries already in the set.
     */
    public synchronized void reload(boolean reloadAll) {
        String sql = "select id, accountID from " + tableName;
        if (reloadAll) {
            sql += " where id > 0 ";
        } else {
            sql += " where lastModificationTime >= " + RepositoryManager.lastModifyTime;
        }

        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            ResultSet resultSet = stmt.executeQuery(sql);
            while (resultSet.next()) {
                long id = resultSet.getLong(1);
                long accountID = resultSet.getLong(2);

                // a negative id marks a deleted entry
                if (id < 0) {
                    takeOverAffectedAccounts.remove(accountID);
                } else {
                    takeOverAffectedAccounts.add(accountID);
                }
            }
            resultSet.close();
        } catch (Exception ex) {
            // Errors are logged and swallowed, so the set keeps whatever rows were applied before
            // the failure.
            logger.error("Error while getting calling ID", ex);
        } finally {
            try {
                if(stmt != null){
                    stmt.close();
                }
            } catch (Throwable t) {}
            try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Throwable t) {}
        }

    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Builds one multi-row insert, each row holding (next sequence id, accountID, current time,
     * this node's identification name); two accounts give "values (s1,a1,t,'n'),(s2,a2,t,'n');". A
     * null or empty set returns without touching the database. A failed insert throws
     * SQLException. The in-memory set is not updated here.
     */
    public void saveAffectedAccountsInPersistent(HashSet<Long> accounts) throws Exception {

        if (accounts == null || accounts.isEmpty()) {
            return;
        }

        StringBuilder query = new StringBuilder("insert into ").append(tableName).append(" values ");
        long time = System.currentTimeMillis();
        int count = 0;
        for (long accountID : accounts) {
            if (count > 0) {
                query.append(',');
            }

            // A sequence value is fetched for each row, so every inserted row gets its own
            // positive id.
            query.append('(').append(DatabaseManager.getInstance().getNextSequenceId(tableName)).append(',');
            query.append(accountID).append(',');
            query.append(time).append(',');
            query.append("'").append(AbstractHeartBeatManager.getiTelSwitchApplicationAdapter().getIdentificationName()).append("')");

            count++;
        }
        query.append(';');

        logger.error("Affected account size: {} insert query: {}", accounts.size(), query);
        if (!executeQuery(query.toString())) {
            throw new SQLException("Affected accounts not saved: " + accounts);
        }

        // Records the change time for this table in vbSequencer, once the insert has succeeded.
        query.setLength(0);
        query.append("update vbSequencer set table_LastModificationTime = ").append(time).append(" where table_name = '").append(tableName).append("';");

        executeQuery(query.toString());

    }

    public boolean isAccountAffectedByFailOver(long accountID) {
        return takeOverAffectedAccounts.contains(accountID);
    }

    /**
     * Changes memory only; nothing is written to the table.
     */
    public void saveAccountInMap(long accountID) {
        takeOverAffectedAccounts.add(accountID);
    }

    /**
     * Soft-deletes the account by negating the id of each of its positive rows and setting
     * lastModificationTime. An incremental reload that then picks up those rows removes the
     * account from the set. The "id > 0" guard stops a repeated call from flipping ids back to
     * positive. The in-memory set is not changed here.
     */
    public void deleteAffectedAccount(long accountID) {
        StringBuilder query = new StringBuilder("update ").append(tableName).append(" set ");

        long time = System.currentTimeMillis();
        query.append("id = -1 * id").append(", lastModificationTime = ").append(time).append(" where ").
                append("accountID = ").append(accountID).append(" and id > 0;");

        logger.error("Affected account update query: {}", query);

        executeQuery(query.toString());

        query.setLength(0);
        // Uses the same time as the row update, so rows and the table stamp agree.
        query.append("update vbSequencer set table_LastModificationTime = ").append(time).append(" where table_name = '").append(tableName).append("';");

        executeQuery(query.toString());

    }

    /**
     * Runs one statement on a pooled connection. Failures are logged, not thrown; the result tells
     * whether it succeeded.
     */
    private boolean executeQuery(String query) {
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            stmt.execute(query);
            return true;
        } catch (Exception e) {
            logger.error("Exception while executing query: {}.", query, e);
            return false;
        } finally {

            try {
                if(stmt != null){
                    stmt.close();
                }
            } catch (Throwable t) {}
            try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Throwable t) {
            }
        }
    }

}
