/*
 * Tests drive BelneViaObj through its integer statement references against a new in-memory HSQLDB
 * database for each test, and check its boolean returns and error text. connect opens the
 * connection before each test and disconnect closes it after. A reference comes from jdbcPrepare,
 * is then bound, executed, described and fetched, and is finally released. A fetch returns an
 * Object array whose element 0 is a Long row count, followed by one array per column. The last
 * test connects to a PostgreSQL server instead.
 */
package belnevia;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The jobs of BelneViaObj on an in-memory HSQLDB database, with the driver on the class path.
public class BelneViaObjTest {
    /**
     * Static because JUnit makes a new instance for each test; the first connect uses jobs1, the
     * next jobs2, so tables made in one test are not seen in another.
     */
    private static int databases = 0;
    private String url;
    private BelneViaObj db;

    @Before
    public void connect() {
	url = "jdbc:hsqldb:mem:jobs" + (++databases);
	// The no-argument constructor is used here, and macConnect finds the HSQLDB driver on the test
	// class path.
	db = new BelneViaObj();
	assertTrue(db.macConnect("org.hsqldb.jdbc.JDBCDriver", url, "SA", "", 5));
    }

    @After
    public void disconnect() {
	// Runs after every test, failing ones too, so each in-memory database has its connection
	// closed.
	db.jdbcDisconnect();
    }

    // Runs one statement and releases it; returns the rows it affected.
    private int run(String sql, String... values) {
	// Passing 0 as the first argument makes a new reference; later tests pass an earlier reference
	// and store the result back.
	int ref = db.jdbcPrepare(0, sql, false);
	// Values are bound as VARCHAR from position 1, so run("INSERT INTO t VALUES (?, ?)", "1",
	// "n1") binds "1" first, and the database converts it into an INTEGER column.
	for (int i = 0; i < values.length; i++)
	    assertTrue(db.jdbcBind(ref, Types.VARCHAR, i + 1, values[i]));
	// The error text is the assertion message, so a failing statement shows the database's reason.
	assertTrue(db.jdbcGetErrorText(), db.jdbcExecute(ref, 0));
	// Read before the release below, while the reference still exists.
	int rows = db.jdbcGetRowsAffected(ref);
	db.jdbcReleaseStmt(ref);
	return rows;
    }

    // Reads every row of a reference with jdbcFetch and returns the values of one column.
    private List<Object> column(int ref, String name) {
	// Columns are numbered from 1, and element 0 of jdbcDescribe is the name; the name must be in
	// the result in the case the database reports, such as TABLE_NAME.
	int col = 1;
	while (!name.equals(db.jdbcDescribe(ref, col)[0]))
	    col++;
	// A single fetch, so results are expected to hold at most 1000 rows.
	Object[] rows = db.jdbcFetch(ref, 1000);
	long count = ((Long) rows[0]).longValue();
	db.jdbcReleaseStmt(ref);
	// Column arrays are sized to the rows asked for, with unfilled slots null, so only the first
	// count entries are kept; two rows read give a two-element list.
	return new ArrayList<Object>(Arrays.asList((Object[]) rows[col]).subList(0, (int) count));
    }

    @Test
    public void macConnectLoadsTheDriverOrReportsIt() {
	// The product name shows the connection made in connect is live.
	assertEquals("HSQL Database Engine", db.jdbcGetDBMSName());

	BelneViaObj other = new BelneViaObj();
	// A driver class absent from the class path makes macConnect return false with the class name
	// in the error text.
	assertFalse(other.macConnect("no.such.Driver", url, "SA", "", 5));
	assertEquals("Unable to load driver - no.such.Driver", other.jdbcGetErrorText());
    }

    @Test
    public void aHandedInFactoryConnectsAndDisconnectCloses() throws Exception {
	final List<String> asked = new ArrayList<String>();
	final Connection[] made = new Connection[1];
	// The factory is set statically, so every BelneViaObj uses it; the finally block restores a
	// JDBCConnectionFactory so later tests get real drivers.
	BelneViaObj.setConnectionFactory(new IConnectionFactory() {
	    public Connection getConnection(String driverName, String databaseUrl, String username, String password,
		    int connectionTimeoutSeconds, String jdbcJarFilesFolderPath) throws java.sql.SQLException {
		// Records what jdbcConnect hands on: the driver name is never loaded here, so
		// "some.Driver" works, and the constructor's folder arrives last.
		asked.addAll(Arrays.asList(driverName, databaseUrl, jdbcJarFilesFolderPath));
		return made[0] = DriverManager.getConnection(databaseUrl, username, password);
	    }
	});
	try {
	    BelneViaObj other = new BelneViaObj("drivers");
	    assertTrue(other.jdbcConnect("some.Driver", url, "SA", "", 5));
	    assertEquals(Arrays.asList("some.Driver", url, "drivers"), asked);
	    assertEquals("HSQL Database Engine", other.jdbcGetDBMSName());

	    assertTrue(other.jdbcDisconnect());
	    // Disconnect closes the very connection the factory made, and the second call, with
	    // nothing open, still returns true.
	    assertTrue(made[0].isClosed());
	    assertTrue(other.jdbcDisconnect());
	} finally {
	    BelneViaObj.setConnectionFactory(new JDBCConnectionFactory());
	}
    }

    @Test
    public void readsTheDatabaseFacts() {
	assertEquals("2.7.4", db.jdbcGetDBMSVersion());
	assertEquals("2.7.4", db.jdbcGetDriverVersion());
	assertEquals(1, db.jdbcGetIdentifierCase()); // upper case
	assertTrue(db.jdbcSupportsTransactions());
	assertEquals(2, db.jdbcGetCommitBehaviourMode()); // statements and cursors stay open
	assertEquals(1, db.jdbcGetRollbackBehaviourMode()); // cursors are closed
    }

    @Test
    public void commitsAndRollsBack() {
	run("CREATE TABLE t (v VARCHAR(10))");
	assertTrue(db.jdbcSetIsolation(Connection.TRANSACTION_SERIALIZABLE));
	// With commit mode off, the insert of "gone" stays pending and the rollback undoes it; "kept"
	// survives because the commit precedes the second rollback.
	assertTrue(db.jdbcSetCommitMode(false));
	run("INSERT INTO t VALUES (?)", "gone");
	assertTrue(db.jdbcRollback());
	run("INSERT INTO t VALUES (?)", "kept");
	assertTrue(db.jdbcCommit());
	assertTrue(db.jdbcRollback());
	int ref = db.jdbcPrepare(0, "SELECT v FROM t", false);
	assertTrue(db.jdbcExecute(ref, 0));
	assertEquals(Arrays.asList("kept"), column(ref, "V"));

	// A number that is no java.sql.Connection isolation constant returns false with the general
	// invalid-argument text.
	assertFalse(db.jdbcSetIsolation(12345));
	assertEquals("Invalid argument in JDBC call", db.jdbcGetErrorText());
    }

    @Test
    public void runsAStatementWithBoundValues() {
	run("CREATE TABLE t (s VARCHAR(10), d DOUBLE, b BOOLEAN, l BIGINT, ts TIMESTAMP, bin VARBINARY(10))");
	int ref = db.jdbcPrepare(0, "INSERT INTO t VALUES (?, ?, ?, ?, ?, ?)", false);
	// Fixed milliseconds, so the timestamp read back can be compared exactly.
	Date when = new Date(1700000000000L);
	assertTrue(db.jdbcBind(ref, Types.VARCHAR, 1, "text"));
	assertTrue(db.jdbcBind(ref, Types.DOUBLE, 2, Double.valueOf(2.5)));
	assertTrue(db.jdbcBind(ref, Types.BIT, 3, Boolean.TRUE));
	// Three billion exceeds the int range, so the long must pass through whole; the UPDATE matches
	// on this value.
	assertTrue(db.jdbcBind(ref, Types.BIGINT, 4, Long.valueOf(3000000000L)));
	assertTrue(db.jdbcBind(ref, Types.TIMESTAMP, 5, when));
	assertTrue(db.jdbcBind(ref, Types.VARBINARY, 6, new byte[] { 1, 2 }));
	assertTrue(db.jdbcExecute(ref, 0));
	assertEquals(1, db.jdbcGetRowsAffected(ref));
	// Executing the same reference again reuses the bound values and adds a second identical row,
	// so the UPDATE affects 2.
	assertTrue(db.jdbcExecute(ref, 0));
	assertEquals(2, run("UPDATE t SET s = ? WHERE l = 3000000000", "new"));

	// a value bound with a type it cannot take
	assertFalse(db.jdbcBind(ref, Types.VARCHAR, 5, when));
	assertEquals("Invalid type for binding Date data", db.jdbcGetErrorText());
	assertFalse(db.jdbcBind(ref, Types.INTEGER, 6, new byte[] { 1 }));
	assertEquals("Invalid type for binding binary data", db.jdbcGetErrorText());

	// The earlier reference is passed back with true this time.
	ref = db.jdbcPrepare(ref, "SELECT s, d, b, l, ts, bin FROM t", true);
	assertTrue(db.jdbcExecute(ref, 0));
	Object[] rows = db.jdbcFetch(ref, 1);
	assertEquals(Long.valueOf(1), rows[0]);
	assertEquals("new", ((Object[]) rows[1])[0]);
	assertEquals(Double.valueOf(2.5), ((Object[]) rows[2])[0]);
	// The BOOLEAN column comes back as the text TRUE, while a BIT column in the null test comes
	// back as a Boolean.
	assertEquals("TRUE", ((Object[]) rows[3])[0]);
	assertEquals(Long.valueOf(3000000000L), ((Object[]) rows[4])[0]);
	assertEquals(when, ((Object[]) rows[5])[0]);
	assertArrayEquals(new byte[] { 1, 2 }, (byte[]) ((Object[]) rows[6])[0]);
    }

    @Test
    public void readsAQueryColumnByColumn() {
	run("CREATE TABLE t (id INTEGER NOT NULL, name VARCHAR(10))");
	for (String id : new String[] { "1", "2", "3", "4" })
	    run("INSERT INTO t VALUES (?, ?)", id, "n" + id);
	int ref = db.jdbcPrepare(0, "SELECT id, name FROM t ORDER BY id", false);
	assertTrue(db.jdbcExecute(ref, 0));
	assertEquals(2, db.jdbcGetColCount(ref));
	// Describe gives the name, the java.sql.Types code and three further numbers.
	assertEquals(Arrays.asList("ID", Types.INTEGER, 32, 0, 0), Arrays.asList(db.jdbcDescribe(ref, 1)));
	assertEquals("NAME", db.jdbcDescribe(ref, 2)[0]);
	assertTrue(db.jdbcIsMoreResults(ref));

	assertTrue(db.jdbcFetchNextRow(ref)); // skips row 1
	// After the skipped row, two rows are ids 2 and 3, and the array holds the count plus two
	// columns.
	Object[] rows = db.jdbcFetch(ref, 2);
	assertEquals(3, rows.length);
	assertEquals(Long.valueOf(2), rows[0]);
	assertArrayEquals(new Object[] { 2, 3 }, (Object[]) rows[1]);
	assertArrayEquals(new Object[] { "n2", "n3" }, (Object[]) rows[2]);
	// Asking for 5 with one row left gives count 1, columns still five slots long, and no more
	// results afterwards.
	rows = db.jdbcFetch(ref, 5);
	assertEquals(Long.valueOf(1), rows[0]);
	assertArrayEquals(new Object[] { 4, null, null, null, null }, (Object[]) rows[1]);
	assertFalse(db.jdbcIsMoreResults(ref));
	assertTrue(db.jdbcReleaseStmt(ref));
    }

    @Test
    public void readsSQLNullAsJavaNullForEachType() {
	run("CREATE TABLE t (a BIT, b SMALLINT, c BIGINT, d VARBINARY(4), e DATE, f TIME, g TIMESTAMP, h DECIMAL(5,2),"
		+ " i INTEGER, j REAL, k BLOB, l CLOB, m VARCHAR(4))");
	// The three arrays run in parallel: types[i] binds values[i], and read[i] is the class
	// expected back, so DECIMAL from "1.5" and REAL both read as Double.
	int[] types = { Types.BIT, Types.SMALLINT, Types.BIGINT, Types.VARBINARY, Types.DATE, Types.TIME,
		Types.TIMESTAMP, Types.DECIMAL, Types.INTEGER, Types.REAL, Types.BLOB, Types.CLOB, Types.VARCHAR };
	Date when = new Date(0);
	Object[] values = { "true", "7", "8", new byte[] { 9 }, when, when, when, "1.5", "10", "2.5", new byte[] { 11 },
		"clob", "text" };
	Class<?>[] read = { Boolean.class, Short.class, Long.class, byte[].class, Date.class, Date.class, Date.class,
		Double.class, Integer.class, Double.class, byte[].class, String.class, String.class };
	int ref = db.jdbcPrepare(0, "INSERT INTO t VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", false);
	for (int i = 0; i < types.length; i++) {
	    // The cast picks the byte[], Date or String overload of jdbcBind.
	    if (values[i] instanceof byte[])
		assertTrue(db.jdbcBind(ref, types[i], i + 1, (byte[]) values[i]));
	    else if (values[i] instanceof Date)
		assertTrue(db.jdbcBind(ref, types[i], i + 1, (Date) values[i]));
	    else
		assertTrue(db.jdbcBind(ref, types[i], i + 1, (String) values[i]));
	}
	assertTrue(db.jdbcGetErrorText(), db.jdbcExecute(ref, 0));
	for (int i = 0; i < types.length; i++)
	    assertTrue(db.jdbcBind(ref, types[i], i + 1, (String) null));
	assertTrue(db.jdbcGetErrorText(), db.jdbcExecute(ref, 0));

	// The test expects the all-null row first under ORDER BY a, so slot 0 is checked for null and
	// slot 1 for its class.
	ref = db.jdbcPrepare(ref, "SELECT * FROM t ORDER BY a", false);
	assertTrue(db.jdbcExecute(ref, 0));
	Object[] rows = db.jdbcFetch(ref, 2);
	assertEquals(Long.valueOf(2), rows[0]);
	for (int i = 0; i < types.length; i++) {
	    Object[] col = (Object[]) rows[i + 1];
	    assertNull(read[i].getName(), col[0]);
	    assertEquals(read[i], col[1].getClass());
	}
    }

    @Test
    public void readsTheCatalog() {
	run("CREATE TABLE t (id INTEGER PRIMARY KEY, name VARCHAR(10))");
	run("CREATE INDEX t_name ON t (name)");
	run("CREATE VIEW v AS SELECT name FROM t");
	run("CREATE PROCEDURE p(IN x INTEGER, OUT y INTEGER) BEGIN ATOMIC SET y = x * 2; END");

	// The first argument picks the kind: 2 gives tables only, 3 views only, 1 both.
	assertEquals(Arrays.asList("T"), column(db.jdbcGetTables(2, "PUBLIC"), "TABLE_NAME"));
	assertEquals(Arrays.asList("V"), column(db.jdbcGetTables(3, "PUBLIC"), "TABLE_NAME"));
	assertEquals(Arrays.asList("T", "V"), column(db.jdbcGetTables(1, "PUBLIC"), "TABLE_NAME"));
	assertEquals(Arrays.asList("ID", "NAME"), column(db.jdbcGetColumns("", "PUBLIC", "T"), "COLUMN_NAME"));
	assertEquals(Arrays.asList("ID"), column(db.jdbcGetPrimaryKeys("", "PUBLIC", "T"), "COLUMN_NAME"));
	assertTrue(column(db.jdbcGetIndexes("", "PUBLIC", "T", false), "INDEX_NAME").contains("T_NAME"));
	// With true the non-unique index T_NAME is left out.
	assertFalse(column(db.jdbcGetIndexes("", "PUBLIC", "T", true), "INDEX_NAME").contains("T_NAME"));
	assertEquals(Arrays.asList("P"), column(db.jdbcGetProcedures("", "PUBLIC"), "PROCEDURE_NAME"));
	assertEquals(Arrays.asList("X", "Y"), column(db.jdbcGetProcedureColumns("", "PUBLIC", "P"), "COLUMN_NAME"));
	assertTrue(column(db.jdbcGetDataTypeMapping(), "TYPE_NAME").containsAll(Arrays.asList("INTEGER", "VARCHAR")));
    }

    @Test
    public void callsAStoredProcedureWithAnOutParameter() {
	run("CREATE PROCEDURE p(IN x INTEGER, OUT y INTEGER) BEGIN ATOMIC SET y = x * 2; END");
	// The IN value is bound as text and the OUT parameter registered before execute; 21 doubled
	// reads back as the string "42".
	int ref = db.jdbcPrepareRPC(0, "{call p(?, ?)}", false);
	assertTrue(db.jdbcBind(ref, Types.INTEGER, 1, "21"));
	assertTrue(db.jdbcRegisterOutParameter(ref, 2, Types.INTEGER));
	assertTrue(db.jdbcGetErrorText(), db.jdbcExecute(ref, 0));
	assertEquals("42", db.jdbcGetOutParamValue(ref, 2, Types.INTEGER));

	// Asking for parameter 3 of a two-parameter call returns null and sets a nonzero error code.
	assertNull(db.jdbcGetOutParamValue(ref, 3, Types.INTEGER));
	assertNotEquals(0, db.jdbcGetErrorCode());
    }

    @Test
    public void reportsAndClearsErrors() {
	// A syntax error makes jdbcPrepare return -1 and keeps the driver's message and code until
	// jdbcClearErrors resets them to empty text and 0.
	assertEquals(-1, db.jdbcPrepare(0, "SELEC 1", false));
	assertTrue(db.jdbcGetErrorText().startsWith("unexpected token: SELEC"));
	assertEquals(-5581, db.jdbcGetErrorCode());
	db.jdbcClearErrors();
	assertEquals("", db.jdbcGetErrorText());
	assertEquals(0, db.jdbcGetErrorCode());
    }

    // A second result set is read with its own columns.
    @Test
    public void readsASecondResultSetOnPostgreSQL() {
	BelneViaObj pg = new BelneViaObj();
	assertTrue(pg.jdbcGetErrorText(), pg.macConnect("org.postgresql.Driver",
		"jdbc:postgresql://127.0.0.1:5432/test", "postgres", "", 5));
	// Two statements in one string give two result sets: values 1 and 2 in column a, then x in
	// column b.
	int ref = pg.jdbcPrepare(0, "SELECT 1 AS a UNION SELECT 2 ORDER BY 1; SELECT 'x' AS b", false);
	assertTrue(pg.jdbcExecute(ref, 0));
	Object[] rows = pg.jdbcFetch(ref, 10);
	assertEquals(Long.valueOf(2), rows[0]);
	// Only two slots are compared, since the column array is sized to the 10 rows asked for.
	assertArrayEquals(new Object[] { 1, 2 }, Arrays.copyOf((Object[]) rows[1], 2));
	// Once the first set is read, more results remain, and describe now reports the second set's
	// single column.
	assertTrue(pg.jdbcIsMoreResults(ref));
	assertEquals(1, pg.jdbcGetColCount(ref));
	assertEquals("b", pg.jdbcDescribe(ref, 1)[0]);
	rows = pg.jdbcFetch(ref, 10);
	assertNotNull(pg.jdbcGetErrorText(), rows);
	assertEquals(Long.valueOf(1), rows[0]);
	assertEquals("x", ((Object[]) rows[1])[0]);
	pg.jdbcDisconnect();
    }
}
