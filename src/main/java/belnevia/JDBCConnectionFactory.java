package belnevia;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class is responsible for creating a connection to a data base at a
 * given URL.
 */
public class JDBCConnectionFactory implements IConnectionFactory {
    /**
     * The loaded drivers, by data base URL.
     */
    private Map<String, Driver> urlsToDrivers;
    private JDBCClassLoader classLoader = null;

    public JDBCConnectionFactory() {
	urlsToDrivers = new HashMap<String, Driver>();
    }

    public Connection getConnection(String driverName, String databaseUrl, String username, String password,
	    int connectionTimeoutSeconds, String jdbcJarFilesFolderPath) throws InstantiationException,
	    IllegalAccessException, ClassNotFoundException, SQLException {
	// Drivers are cached by database URL only. A later call with the same URL reuses that driver
	// whatever driverName or folder it passes.
	Driver jdbcDriver = urlsToDrivers.get(databaseUrl);
	if (jdbcDriver == null) {
	    URL[] urls = getURLs(driverName);
	    // Each new URL builds a fresh loader with the previous one as its parent, so the folder
	    // path set next applies to that new loader only.
	    JDBCClassLoader cl = getCustomClassLoader(urls);
	    cl.setJDBCPath(jdbcJarFilesFolderPath);
	    jdbcDriver = (Driver) cl.loadClass(driverName).newInstance();
	    urlsToDrivers.put(databaseUrl, jdbcDriver);
	}

	Properties connectionProps = new Properties();
	connectionProps.setProperty("user", username);
	connectionProps.setProperty("password", password);
	// A zero or negative timeout leaves loginTimeout unset, so the driver's default applies.
	if (connectionTimeoutSeconds > 0)
	    connectionProps.setProperty("loginTimeout", Integer.toString(connectionTimeoutSeconds));

	// By the JDBC contract, connect returns null when the driver does not accept the URL.
	return jdbcDriver.connect(databaseUrl, connectionProps);
    }

    /**
     * Converts the current CLASSPATH into an array of URL instances.
     * 
     * @param driverName
     *            The JDBC connection driver name.
     * 
     * @return The URL array.
     */
    private URL[] getURLs(String driverName) {
	String envClassPath = System.getenv("CLASSPATH");
	String jdbcJarList = "";

	if (envClassPath != null)
	    jdbcJarList += envClassPath + File.pathSeparator;

	// Splitting the class path into entries
	String[] params = jdbcJarList.split(File.pathSeparator);

	// Converting entries to URL instances
	URL[] urls = new URL[params.length];

	for (int i = 0; i < params.length; i++) {
	    try {
		// For example, "C:\lib\x.jar" becomes "file:C:/lib/x.jar". A malformed entry leaves a null
		// slot. An unset CLASSPATH yields one entry, "file:".
		urls[i] = new URL("file:" + params[i].replace('\\', '/'));
	    } catch (MalformedURLException e) {
		// ignore exception
	    }
	}

	return urls;
    }

    /**
     * Creates a custom class loader from the URL list in the parameter.
     * 
     * @param urls
     *            The URL array.
     * 
     * @return The custom class loader.
     */
    private JDBCClassLoader getCustomClassLoader(URL[] urls) {
	if (classLoader == null) {
	    classLoader = new JDBCClassLoader(urls);
	} else {
	    classLoader = new JDBCClassLoader(urls, classLoader);
	}

	return classLoader;
    }
}
