/*
 * Opens JDBC connections from system properties and falls back to a local URL and default
 * credentials when a property is unset. Also closes the result set, statement and connection
 * together.
 */
package cn.vellelor.edu.paint.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC access to the server's account database (table VIPInfo), set by the system properties
 * paint.db.url, paint.db.user and paint.db.password.
 */
public class DatabaseUtils {

    private DatabaseUtils() {
    }

    public static Connection getConnection() throws SQLException {
        String url = System.getProperty("paint.db.url", "jdbc:mysql://localhost:3306/AppCommonService");
        String user = System.getProperty("paint.db.user", "");
        String password = System.getProperty("paint.db.password", "");
        // Each call opens a new connection, which the caller owns and releases through close.
        return DriverManager.getConnection(url, user, password);
    }

    public static void close(Connection connection, Statement statement, ResultSet resultSet) {
        // Closes in reverse order of creation, each inside its own try, so an error closing one
        // still lets the rest close; null arguments are skipped.
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
