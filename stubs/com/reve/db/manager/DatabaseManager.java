// Stand-in for the maker's com.reve.db.manager.DatabaseManager, which no registry serves: JDBC
// connections to the MariaDB database that config/database.cfg names (keys url, user, password).
package com.reve.db.manager;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class DatabaseManager {
    private static final String PROPERTY_FILE_NAME = "config/database.cfg";
    private static DatabaseManager instance;

    private final Properties properties = new Properties();

    private DatabaseManager() throws IOException {
        try (FileInputStream in = new FileInputStream(PROPERTY_FILE_NAME)) {
            properties.load(in);
        }
    }

    public static synchronized DatabaseManager getInstance() throws IOException {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"), properties.getProperty("password"));
    }

    public void freeConnection(Connection connection) throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Takes the table's next id from vbSequencer and moves it on by one, in one statement.
     */
    public long getNextSequenceId(String tableName) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement update = connection.prepareStatement("update vbSequencer set next_id = last_insert_id(next_id) + 1 where table_name = ?");
             PreparedStatement select = connection.prepareStatement("select last_insert_id()")) {
            update.setString(1, tableName);
            if (update.executeUpdate() == 0) {
                throw new SQLException("No vbSequencer row for table " + tableName);
            }
            ResultSet resultSet = select.executeQuery();
            resultSet.next();
            return resultSet.getLong(1);
        } finally {
            freeConnection(connection);
        }
    }
}
