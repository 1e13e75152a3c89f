package belnevia;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The classes which implement this interface are responsible for creating
 * a Connection to a data base. They must return a Connection if it is
 * possible to connect; or an exception as how not to connect.
 */
public interface IConnectionFactory {
    /**
     * The timeout is in seconds. The last argument names a folder that is searched for driver
     * JARs.
     */
    public Connection getConnection(String driverName, String databaseUrl, String username, String password,
	    int connectionTimeoutSeconds, String jdbcJarFilesFolderPath) throws InstantiationException,
	    IllegalAccessException, ClassNotFoundException, SQLException;
}
