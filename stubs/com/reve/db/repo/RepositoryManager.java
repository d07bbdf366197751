// Stand-in for the maker's com.reve.db.repo.RepositoryManager, which no registry serves: loads each
// registered repository, then reloads what changed whenever vbSequencer shows its table modified.
package com.reve.db.repo;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryManager extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(RepositoryManager.class);
    private static final long CHECK_INTERVAL_MILLIS = 2000;
    private static RepositoryManager instance;

    /**
     * The modification time last seen for the table being reloaded: an incremental reload reads
     * the rows changed since then.
     */
    public static volatile long lastModifyTime;

    private final Map<Repository, Long> lastSeenTimes = new ConcurrentHashMap<>();

    private RepositoryManager() {
        super("RepositoryManager");
        setDaemon(true);
    }

    public static synchronized RepositoryManager getInstance() {
        if (instance == null) {
            instance = new RepositoryManager();
            instance.start();
        }
        return instance;
    }

    public void addRepository(Repository repository) {
        long time = getModificationTime(repository.getTableName());
        repository.reload(true);
        lastSeenTimes.put(repository, time);
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(CHECK_INTERVAL_MILLIS);
                for (Map.Entry<Repository, Long> entry : lastSeenTimes.entrySet()) {
                    long time = getModificationTime(entry.getKey().getTableName());
                    if (time > entry.getValue()) {
                        lastModifyTime = entry.getValue();
                        entry.getKey().reload(false);
                        entry.setValue(time);
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Returns 0 when the time cannot be read, so the next successful check reloads.
     */
    private long getModificationTime(String tableName) {
        try (Connection connection = DatabaseManager.getInstance().getConnection();
             PreparedStatement stmt = connection.prepareStatement("select table_LastModificationTime from vbSequencer where table_name = ?")) {
            stmt.setString(1, tableName);
            ResultSet resultSet = stmt.executeQuery();
            return resultSet.next() ? resultSet.getLong(1) : 0;
        } catch (Exception e) {
            logger.error("Cannot read modification time of {}", tableName, e);
            return 0;
        }
    }
}
