package belnevia;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.sql.Types;
import java.util.Collections;

import org.junit.Test;

// The SQLite driver JAR lies in the JDBC folder target/jdbc (the tests run in target/) and on no class path of the JVM.
public class JDBCFolderTest {

    @Test
    public void connectsWithADriverFromTheJDBCFolder() {
	try {
	    Class.forName("org.sqlite.JDBC");
	    fail("the SQLite driver is on the class path");
	} catch (ClassNotFoundException e) {
	}
	File file = new File("folder.db");
	file.delete();
	BelneViaObj db = new BelneViaObj("jdbc");
	assertTrue(db.jdbcGetErrorText(), db.jdbcConnect("org.sqlite.JDBC", "jdbc:sqlite:" + file, "", "", 5));
	assertEquals("SQLite", db.jdbcGetDBMSName());

	int ref = db.jdbcPrepare(0, "CREATE TABLE t (id INTEGER, data BLOB)", false);
	assertTrue(db.jdbcExecute(ref, 0));
	ref = db.jdbcPrepare(ref, "INSERT INTO t VALUES (?, ?)", false);
	assertTrue(db.jdbcBind(ref, Types.INTEGER, 1, "7"));
	assertTrue(db.jdbcBind(ref, Types.VARBINARY, 2, new byte[] { 1, 2, 3 }));
	assertTrue(db.jdbcExecute(ref, 0));
	assertEquals(1, db.jdbcGetRowsAffected(ref));

	// A SELECT is read as a result set, and a BLOB as bytes.
	ref = db.jdbcPrepare(ref, "SELECT id, data FROM t", false);
	assertTrue(db.jdbcExecute(ref, 0));
	assertEquals(Types.BLOB, db.jdbcDescribe(ref, 2)[1]);
	Object[] rows = db.jdbcFetch(ref, 5);
	assertEquals(Long.valueOf(1), rows[0]);
	assertEquals(7, ((Object[]) rows[1])[0]);
	assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) ((Object[]) rows[2])[0]);
	assertTrue(db.jdbcReleaseStmt(ref));
	assertTrue(db.jdbcDisconnect());

	// A driver class missing from the folder
	assertFalse(db.jdbcConnect("org.sqlite.Missing", "jdbc:sqlite:missing.db", "", "", 5));
	assertEquals("Class Not Found Exception: org.sqlite.Missing", db.jdbcGetErrorText());
    }

    @Test
    public void loadsADriverFromTheCLASSPATH() throws Exception {
	// The pom sets CLASSPATH to two entries, split by the system's separator.
	BelneViaObj db = new BelneViaObj("nojdbc");
	assertTrue(db.jdbcGetErrorText(), db.jdbcConnect("org.sqlite.JDBC", "jdbc:sqlite:classpath.db", "", "", 5));
	assertTrue(db.jdbcDisconnect());

	// A class found through the loader's URLs, asked for twice, is not defined twice.
	JDBCClassLoader loader = new JDBCClassLoader(new URL[] { new File("jdbc").listFiles()[0].toURI().toURL() });
	loader.setJDBCPath("nojdbc");
	assertSame(loader.loadClass("org.sqlite.JDBC"), loader.loadClass("org.sqlite.JDBC"));
    }

    @Test
    public void searchesTheSubfoldersOfTheJDBCFolder() throws Exception {
	JDBCClassLoader loader = new JDBCClassLoader(new URL[0]);
	loader.setJDBCPath("."); // the JAR lies in its subfolder jdbc
	assertSame(loader, loader.loadClass("org.sqlite.JDBC").getClassLoader());

	URL single = loader.getResource("sqlite-jdbc.properties");
	assertTrue(String.valueOf(single), String.valueOf(single).contains("/jdbc/sqlite-jdbc-"));
	boolean found = false;
	for (URL url : Collections.list(loader.getResources("META-INF/services/java.sql.Driver")))
	    found |= url.toString().contains("/jdbc/sqlite-jdbc-");
	assertTrue(found);
    }
}
