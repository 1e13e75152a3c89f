/*
 * Wraps one JDBC connection behind integer handles, so a caller that passes only ints, strings and
 * arrays can connect, read metadata, prepare, bind, execute and fetch. macConnect or jdbcConnect
 * sets con, dbmd, driverName and mIsSQLite, and later calls read these, so a connect must succeed
 * first. Each metadata query or prepared statement is wrapped in an inner BelneViaStat and stored
 * in the statements map under a fresh number from statementIdCount. The caller passes that number
 * back to bind, execute, describe, fetch and release. Public methods catch SQLException, record
 * errorText and errorCode, and return false, -1 or null instead, so callers check those through
 * jdbcGetErrorText and jdbcGetErrorCode.
 */
package belnevia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/* This utility class provides access to JDBC to invoke methods on Connection, Statement and ResultSet objects.
 * Statements and result sets are kept in a map and handed out to callers as integer references.
 */
public class BelneViaObj {

	// Debug flag
    private final boolean DEBUG					= false; 

    // Integer values sent to jdbcGetTables() to indicate the type of tables to retrieve
    private final int TABLE_TYPE_TABLE			= 2; // tables only
    private final int TABLE_TYPE_VIEW			= 3; // views only
    private final int TABLE_TYPE_ALL			= 1; // tables and views
    
    
    // Integer values returned by jdbcGetCommitBehaviourMode & jdbcGetRollbackBehaviourMode to indicate what stays open after a commit or rollback
    private final int BEHAVIOUR_MODE_DELETE		= 0; // open statements do not stay open
    private final int BEHAVIOUR_MODE_CLOSE		= 1; // statements stay open, cursors are closed
    private final int BEHAVIOUR_MODE_PRESERVE	= 2; // statements and cursors stay open
    
    // Integer values returned by jdbcGetIdentifierCase to indicate the case of identifiers
    private final int IDENTIFIER_CASE_UPPER		= 1; // identifiers are stored in uppercase
    private final int IDENTIFIER_CASE_LOWER		= 2; // identifiers are stored in lowercase
    private final int IDENTIFIER_CASE_SENSITIVE	= 3; // identifiers are stored in case sensitive manner
    private final int IDENTIFIER_CASE_MIXED		= 4; // identifiers are stored in mixed case
    
    // for determining the return information to show when executing a statement
    private final String SQL_SELECT	= "SELECT";
    private final String SQL_EXEC	= "EXEC";
    private final String SQL_CALL	= "CALL";

    
    // Factory used to open connections, and the current connection to DBMS
    private static IConnectionFactory connectionFactory = new JDBCConnectionFactory();
    /**
     * Set by macConnect or jdbcConnect and cleared only by a successful jdbcDisconnect. Commit,
     * rollback, isolation and the prepare paths use it without a null check, so they need an open
     * connection.
     */
    private Connection con;
    
    // JDBC metadata
    private DatabaseMetaData dbmd;
    /**
     * Stored before the connection is attempted, so it holds the requested name even when
     * connecting fails. statBindCol reads it to choose how LONGVARCHAR text is bound.
     */
    private String driverName;
    
    // Error text and error codes
    private String errorText;
    /**
     * Holds the last recorded code until jdbcClearErrors or another failure overwrites it.
     * Driver-loading failures in macConnect and IOException in binary binding change only
     * errorText, so the previous code stays.
     */
    private int errorCode;
    
    // Integer reference to next statement
    private int statementIdCount;
    
    
    // Map of statements in a connection
    private Map<Integer,Object> statements;
    
    private Console tConsole;
    
    /**
     * Passed as the last argument to connectionFactory.getConnection in jdbcConnect; macConnect
     * does not use it. The one-argument constructor or setJDBCPath replaces it, and that affects
     * only later jdbcConnect calls.
     */
    private String mJDBCPath = "C:/JDBC";
    
    /**
     * Set on each successful connect by an exact, case-insensitive match of the product name with
     * "sqlite". BelneViaStat reads it while executing and fetching to force result-set handling
     * and to read BLOB columns as bytes.
     */
    private boolean mIsSQLite = false;

    /**
     * Leaves con null, so a connect method must run before anything that touches the database.
     */
    public BelneViaObj()
    {
        // Each new entry increments the counter before use, so the first reference handed out is
        // 100001. References are not reused by this object, and the -1 failure value cannot match
        // one until the int wraps past Integer.MAX_VALUE.
        statementIdCount = 100000;
        // Every value stored here is a BelneViaStat, and the public methods cast to that type.
        statements = new HashMap<Integer,Object>();
    }

    public BelneViaObj(String jdbcPath)
    {
    	// Runs the no-argument constructor first, so the counter and map exist before the path is
    	// replaced.
    	this();
    	
    	mJDBCPath = jdbcPath;
    }

    
    // Establishes a connection to DBMS, returns true on success
    // Params include:
    // - JDBC driver name to use for connection
    // - JDBC URL to connect
    // - Username
    // - Password
    // - Connection time out (seconds)
    public boolean macConnect(String driverName, String URL, String username, String password, int timeout)
    {
    	// Stored before loading, so a failed load still leaves the requested name recorded.
    	this.driverName = driverName;
    	
        // Load the JDBC driver
        try
        {
            // Loading the class lets a driver that registers itself in its static initializer
            // become visible to DriverManager.
            Class.forName(driverName);
        }
        catch (ClassNotFoundException ex)
        {
            errorText = "Unable to load driver - " + ex.getMessage();
            return false;
        }
        catch (Error ex)
        {
            // Errors, such as a failing static initializer of the driver class, are reported like
            // a missing class. errorCode is not touched on either path.
            errorText = "Unable to load driver - " + ex.getMessage();
            return false;
        }

        // DriverManager.setLoginTimeout is a static setting shared by every later DriverManager
        // login in the JVM. A timeout of zero or less leaves whatever value was set before.
        try
        {
            // open connection
            if (timeout > 0)
               DriverManager.setLoginTimeout(timeout);
            
            con = DriverManager.getConnection(URL, username, password);
            // Metadata is fetched once and cached in dbmd, and the query methods and BelneViaStat
            // reuse it.
            dbmd = con.getMetaData();
            
            String dbName = dbmd.getDatabaseProductName();
            mIsSQLite = dbName.compareToIgnoreCase("sqlite") == 0;
            
        }
        catch (SQLException sqle)
        {
            errorText = sqle.getMessage();
            errorCode = sqle.getErrorCode();
            // jdbcDisconnect closes whatever con still holds. When getConnection itself threw, con
            // still refers to any connection this object opened earlier, so that one is closed as
            // well.
            jdbcDisconnect();
            return false;
        }
        
        return true;
    }

    
    // Connects through the static connectionFactory
    public boolean jdbcConnect(String driverName, String url, String username, String password, int timeout)
    {
    	// The driver loading and timeout handling that macConnect does itself are left to
    	// connectionFactory here, which also receives mJDBCPath.
    	this.driverName = driverName;
    	
    	try {
			// connectionFactory is static, so setConnectionFactory on any instance changes the
			// factory every BelneViaObj uses here.
			con = connectionFactory.getConnection( driverName,  url,  username,  password,  timeout, mJDBCPath);
	        dbmd = con.getMetaData();
	        
	        String dbName = dbmd.getDatabaseProductName();
	        mIsSQLite = dbName.compareToIgnoreCase("sqlite") == 0;
	        
		} catch (InstantiationException e) {
			// Each non-SQL failure prints its stack trace to standard error and sets errorCode to
			// -1, which keeps it apart from driver codes. It then calls jdbcDisconnect before
			// returning false.
			e.printStackTrace();
            errorText = "Instantiation Exception: " + e.getMessage();
            errorCode = -1;
            jdbcDisconnect();
            return false;

		} catch (IllegalAccessException e) {
			e.printStackTrace();
            errorText = "Illegal Access Exception: " + e.getMessage();
            errorCode = -1;
            jdbcDisconnect();
            return false;

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
            errorText = "Class Not Found Exception: " + e.getMessage();
            errorCode = -1;
            jdbcDisconnect();
            return false;

		} catch (SQLException e) {
			e.printStackTrace();
            errorText = "SQL Exception: " + e.getMessage();
            // SQL failures keep the driver's own vendor code instead of -1.
            errorCode = e.getErrorCode();
            jdbcDisconnect();
            return false;
		}
		
		return true;
    }

    
    // Disconnects from DBMS
    public boolean jdbcDisconnect()
    {
		try {
			// A null con, as before any connect, counts as a successful disconnect.
			if (con != null)
				con.close();
		} catch ( SQLException sqle ) {
			errorText = sqle.getMessage();
			errorCode = sqle.getErrorCode();
			
            // After a failed close, con and dbmd stay set, so the object still acts as connected.
            return false;
        }
        
        // Entries in statements are not closed or removed here, so their handles stay in the map
        // after the connection is gone.
        con = null;
        dbmd = null;

        return true;
    }

    // Gets the last error text returned from DBMS
    public String jdbcGetErrorText()
    {
        // Null until the first failure or jdbcClearErrors, which sets it to an empty string.
        return errorText;
    }
    
    // Gets the last error code returned from DBMS
    public int jdbcGetErrorCode()
    {
        return errorCode;
    }
    
    // Clears any previous JDBC error
    public void jdbcClearErrors()
    {
    	// Resets to an empty string rather than the initial null, so a caller testing for null
    	// sees a difference after clearing.
    	errorCode = 0;
    	errorText = "";
    }

    // Issues a SQL COMMIT request to DBMS
    public boolean jdbcCommit()
    {
    	try {
			// Needs an open connection. In JDBC, calling commit while auto-commit is on is
			// reported as an SQLException, which is recorded below.
			con.commit();
		} catch ( SQLException sqle ) {
			errorText = sqle.getMessage();
			errorCode = sqle.getErrorCode();
            return false;
		}
		
		return true;
    }

    // Issues a SQL ROLLBACK request to DBMS
    public boolean jdbcRollback()
    {
    	try {
    		con.rollback();
    	} catch ( SQLException sqle ) {
    		errorText = sqle.getMessage();
    		errorCode = sqle.getErrorCode();
            return false;
    	}
    	
    	return true;
    }
    
    // Sets the commit mode
    // Params include:
    // - Commit mode (false - manual commits, true - automatic commits)
    public boolean jdbcSetCommitMode(boolean commitMode)
    {
		try {
			// With true, each statement commits as it completes. Under the JDBC contract, changing
			// the mode in the middle of a transaction commits that transaction.
			con.setAutoCommit(commitMode);
		} catch ( SQLException sqle ) {
			errorText = sqle.getMessage();
			errorCode = sqle.getErrorCode();
            return false;
		}
		
		return true;
    }
    
    // Returns the commit behaviour
    public int jdbcGetCommitBehaviourMode()
    {
    	// Starts at DELETE and returns DELETE when a metadata call fails. Because the if has no
    	// braces, cursor support is checked only when statements survive a commit: PRESERVE when
    	// both are supported, CLOSE when only statements are.
    	int behaviour = BEHAVIOUR_MODE_DELETE;
    	
    	try {
			if (dbmd.supportsOpenStatementsAcrossCommit())
			// determine if the cursor is open (or closed) upon a commit
			if (dbmd.supportsOpenCursorsAcrossCommit())
				behaviour = BEHAVIOUR_MODE_PRESERVE;
			else
				behaviour = BEHAVIOUR_MODE_CLOSE;
		} catch ( SQLException sqle ) {
			errorText = sqle.getMessage();
			errorCode = sqle.getErrorCode();
		}
		
		return behaviour;
    }
    
    
    // Returns the roll back behaviour
    public int jdbcGetRollbackBehaviourMode()
    {
    	// Same decision as for commits, applied to rollback: DELETE unless statements survive,
    	// then PRESERVE or CLOSE depending on cursors.
    	int behaviour = BEHAVIOUR_MODE_DELETE;
    	
    	try {
    		// determine if statements stay open upon a rollback
    		if (dbmd.supportsOpenStatementsAcrossRollback())
    			// determine if the cursor is open (or closed) upon a rollback
    			if (dbmd.supportsOpenCursorsAcrossRollback())
    				behaviour = BEHAVIOUR_MODE_PRESERVE;
    			else
    				behaviour = BEHAVIOUR_MODE_CLOSE;
    	} catch ( SQLException sqle ) {
    		errorText = sqle.getMessage();
    		errorCode = sqle.getErrorCode();
    	}
    	
    	return behaviour;
    }

    // Determines if the connected database supports transactions
    public boolean jdbcSupportsTransactions()
    {
    	// False comes back both when the database reports no transaction support and when asking
    	// fails. Only errorText and errorCode tell the two apart.
    	boolean tranSupport = false;
    	
    	try {
			tranSupport = dbmd.supportsTransactions();
		} catch ( SQLException sqle ) {
			errorText = sqle.getMessage();
			errorCode = sqle.getErrorCode();
		}
		
		return tranSupport;
    }
    
    // Returns the product name returned by the connected database
    public String jdbcGetDBMSName()
    {
    	// An empty string comes back when the metadata call fails, with the error recorded.
    	String dbName = "";
    	
    	try {
			dbName = dbmd.getDatabaseProductName();
		} catch ( SQLException sqle ) {
			errorText = sqle.getMessage();
			errorCode = sqle.getErrorCode();
		}
		
		return dbName;
    }

    // Is more results?
    // Params include:
    // - Statement reference
    public boolean jdbcIsMoreResults(int stmtRef)
    {
    		// The reference must be one returned earlier and not yet released. For any other
    		// number get returns null and the call below throws NullPointerException.
    		Integer ref = new Integer(stmtRef);
        
        	BelneViaStat currentStmt = (BelneViaStat)statements.get(ref);
        	
        	// Reports the flag last set by statExecute or statFetch. Metadata entries have no
        	// statement to set it, so they report false.
        	boolean moreResults = currentStmt.statIsMoreResults();
    	
    	return moreResults;
    }
    
    // Returns the version of the connected database
    public String jdbcGetDBMSVersion()
    {
    	String dbVer = "";
    	
    	try {
			dbVer = dbmd.getDatabaseProductVersion();
		} catch (SQLException sqle) {
			errorText = sqle.getMessage();
			errorCode = sqle.getErrorCode();
		}
		
		return dbVer;
    }
   
    // Returns the JDBC driver version
    public String jdbcGetDriverVersion()
    {
    	String driverVer = "";
    	
    	try {
			driverVer = dbmd.getDriverVersion();
		} catch ( SQLException sqle ) {
			errorText = sqle.getMessage();
			errorCode = sqle.getErrorCode();
        }
		
		return driverVer;
    }

    // Returns SQL identifier case
    public int jdbcGetIdentifierCase()
    {
    	// SENSITIVE is the fallback when none of the three storage styles is reported and when a
    	// metadata call fails. Upper is checked first, then lower, then mixed, and the first true
    	// wins.
    	int icase = IDENTIFIER_CASE_SENSITIVE;
    	
    	try {
			if ( dbmd.storesUpperCaseIdentifiers() )
				icase = IDENTIFIER_CASE_UPPER;
			else if ( dbmd.storesLowerCaseIdentifiers() )
				icase = IDENTIFIER_CASE_LOWER;
			else if ( dbmd.storesMixedCaseIdentifiers() )
				icase = IDENTIFIER_CASE_MIXED;
		} catch ( SQLException sqle ) {
			errorText = sqle.getMessage();
			errorCode = sqle.getErrorCode();
			
        }
		
		return icase;
    }
    
    
    // Sets TRANSACTION ISOLATION to the requested level
    // Params include:
    // - Isolation level constant
    public boolean jdbcSetIsolation(int isoLevel)
    {
    	try {
    		// isoLevel goes straight to JDBC, so it must be a Connection.TRANSACTION_* value the
    		// driver accepts; any other value is recorded as an SQLException.
    		con.setTransactionIsolation(isoLevel);
		} catch ( SQLException sqle ) {
			errorText = sqle.getMessage();
			errorCode = sqle.getErrorCode();
            return false;
		}
		
		return true;
    }
    
    // Returns the data types supported by the connected database driver
    public int jdbcGetDataTypeMapping()
    {
    	// Registers the driver's type-information rows as a new entry and returns its reference
    	// rather than a mapping. The caller reads the rows with jdbcDescribe and jdbcFetch and
    	// frees them with jdbcReleaseStmt; -1 means the metadata call failed.
    	Integer currentRef;
    	
    	// The counter advances before the try, so a failed call still uses up a number.
    	statementIdCount++;
        currentRef = new Integer(statementIdCount); 

    	try {
    		BelneViaStat currentStmt = new BelneViaStat();

    		statements.put(currentRef,currentStmt);
		} catch ( SQLException sqle ) {
			errorText = sqle.getMessage();
			errorCode = sqle.getErrorCode();
            return -1;
		}
		
        return currentRef.intValue();
    }

    // Returns a list of tables and views from DBMS
    // Params include:
    // - Table type (TABLE_TYPE_TABLE, TABLE_TYPE_VIEW or TABLE_TYPE_ALL)
    // - Schema filter
    public int jdbcGetTables(int type, String owner)
    {
        ResultSet tables;
        Integer currentRef;
        String[] typeArray = null;
        
        // An unknown type value leaves typeArray null, and JDBC getTables treats a null type list
        // as every table type, not just tables and views.
        if (type == TABLE_TYPE_ALL)
            typeArray = new String[] {"TABLE", "VIEW"};
        else if (type == TABLE_TYPE_TABLE)
            typeArray = new String[] {"TABLE"};
        else if (type == TABLE_TYPE_VIEW)
            typeArray = new String[] {"VIEW"};
        // owner must be non-null. An empty one becomes null, which in JDBC means the schema does
        // not narrow the search.
        if (owner.length() == 0)
            owner = null;
        
        statementIdCount++;
        currentRef = new Integer(statementIdCount); 
       
        try {
            // The null catalog and null table-name pattern select all catalogs and all tables of
            // the chosen types.
            tables = dbmd.getTables(null, owner, null, typeArray);
            
            // The result set is owned by the new entry from here on, and releasing the reference
            // closes it.
            BelneViaStat currentStmt = new BelneViaStat(tables);
            statements.put(currentRef,currentStmt);

        } catch ( SQLException sqle ) {
        	errorText = sqle.getMessage();
        	errorCode = sqle.getErrorCode();
            return -1;
        }
        
        return currentRef.intValue();
    }
    
    // Returns a list of columns for a table from DBMS
    // Params include:
    // - Catalog or database
    // - Owner or schema
    // - Name of the table
    public int jdbcGetColumns(String catalog, String schema, String table)
    {
        ResultSet columns;
        Integer currentRef;
        
        // Catalog and schema must be non-null. Empty ones become null so they do not narrow the
        // search, whereas an empty string passed to JDBC would select only objects without a
        // catalog or schema.
        if (catalog.length() == 0)
            catalog = null;
        if (schema.length() == 0)
            schema = null;
        
        statementIdCount++;
        currentRef = new Integer(statementIdCount); 
       
        try {
            // table is passed as a pattern, so _ and % in it act as wildcards. The null column
            // pattern returns every column.
            columns = dbmd.getColumns(catalog, schema, table, null);
            
            BelneViaStat currentStmt = new BelneViaStat(columns);
            statements.put(currentRef,currentStmt);

        } catch ( SQLException sqle ) {
        	errorText = sqle.getMessage();
        	errorCode = sqle.getErrorCode();
            return -1;
        }
        
        return currentRef.intValue();
    }

  

// Returns a list of primary keys for a table from DBMS
    // Params include:
    // - Catalog or database
    // - Owner or schema
    // - Name of the table
    public int jdbcGetPrimaryKeys(String catalog, String schema, String table)
    {
        ResultSet primaryKeys;
        Integer currentRef;
        
        // Same null handling as jdbcGetColumns, but getPrimaryKeys takes an exact table name
        // rather than a pattern.
        if (catalog.length() == 0)
            catalog = null;
        if (schema.length() == 0)
            schema = null;
        
        statementIdCount++;
        currentRef = new Integer(statementIdCount); 
       
        try {
        	primaryKeys = dbmd.getPrimaryKeys(catalog, schema, table);
            
            BelneViaStat currentStmt = new BelneViaStat(primaryKeys);
            statements.put(currentRef,currentStmt);

        } catch ( SQLException sqle ) {
        	errorText = sqle.getMessage();
        	errorCode = sqle.getErrorCode();
            return -1;
        }
        
        return currentRef.intValue();
    }


    // Returns index information for a table from the DBMS
    // Params include:
    // - Catalog or database
    // - Owner or schema
    // - Name of the table
    // - Only indexes on unique columns, false to get all indexes
    public int jdbcGetIndexes(String catalog, String schema, String table, boolean unique)
    {
        ResultSet indexes;
        Integer currentRef;
        
        if (catalog.length() == 0)
            catalog = null;
        if (schema.length() == 0)
            schema = null;
        
        statementIdCount++;
        currentRef = new Integer(statementIdCount); 
       
        try {
            // unique false returns all indexes, and the last false asks the driver for exact
            // rather than approximate statistics.
            indexes = dbmd.getIndexInfo(catalog, schema, table, unique, false);
            
            BelneViaStat currentStmt = new BelneViaStat(indexes);
            statements.put(currentRef,currentStmt);

        } catch ( SQLException sqle ) {
        	errorText = sqle.getMessage();
        	errorCode = sqle.getErrorCode();
            return -1;
        }
        
        return currentRef.intValue();
    }

    
    // Returns a list of stored procedures from DBMS
    // Params include:
    // - Catalog or database
    // - Schema owner
    public int jdbcGetProcedures(String catalog, String schema)
    {
        ResultSet procedures;
        Integer currentRef;
        
        if (catalog.length() == 0)
            catalog = null;
        if (schema.length() == 0)
            schema = null;
        
        statementIdCount++;
        currentRef = new Integer(statementIdCount); 
       
        try {
            // The null procedure pattern lists every procedure in the chosen catalog and schema.
            procedures = dbmd.getProcedures(catalog, schema, null);
            
            BelneViaStat currentStmt = new BelneViaStat(procedures);
            statements.put(currentRef,currentStmt);

        } catch ( SQLException sqle ) {
        	errorText = sqle.getMessage();
        	errorCode = sqle.getErrorCode();
            return -1;
        }
        
        return currentRef.intValue();
    }

    
    // Returns list of columns for stored procedure from DBMS
    // Params include:
    // - Catalog or database
    // - Schema name
    // - Stored procedure name
    public int jdbcGetProcedureColumns(String catalog, String schema, String procedure)
    {
        ResultSet columns;
        Integer currentRef;
        
        if (catalog.length() == 0)
            catalog = null;
        if (schema.length() == 0)
            schema = null;
        
        statementIdCount++;
        currentRef = new Integer(statementIdCount); 
       
        try {
            // procedure is used as a name pattern, and the null column pattern returns every
            // parameter and result column.
            columns = dbmd.getProcedureColumns(catalog, schema,procedure, null);
            
            BelneViaStat currentStmt = new BelneViaStat(columns);
            statements.put(currentRef,currentStmt);
        } catch ( SQLException sqle ) {
        	errorText = sqle.getMessage();
        	errorCode = sqle.getErrorCode();
            return -1;
        }
        
        return currentRef.intValue();
    }

    
    // Creates a Prepared JDBC Statement object with the passed SQL statement
    // Params include:
    // - Reference of a previous statement to release first (ignored if not positive)
    // - SQL string to execute
    // - Use scrollable, updatable ResultSet cursor
    public int jdbcPrepare(int stmtRef, String sqlText, boolean useCursor)
    {
        Integer currentRef;
        
        // A positive stmtRef is released first, so a caller can swap the SQL behind one handle.
        // Close errors are ignored, the entry is removed anyway, and an unknown reference is
        // skipped.
        if (stmtRef > 0)
        {
            currentRef = new Integer(stmtRef);
        
            BelneViaStat currentStmt = (BelneViaStat)statements.get(currentRef);
            
            if (currentStmt != null)
            {
                try { currentStmt.statClose(); } 
                catch ( SQLException sqle ) {}
                
                statements.remove(currentRef);
            }
        }
        
        // The new statement always gets a fresh reference. For example, preparing again with
        // 100005 closes that entry and returns 100006 or higher.
        statementIdCount++;
        currentRef = new Integer(statementIdCount); 
        
        try {
            // false selects a plain prepareStatement. useCursor only chooses between a scrollable,
            // updatable result set and the default kind.
            BelneViaStat currentStmt = new BelneViaStat(sqlText, false, useCursor);
            statements.put(currentRef,currentStmt);
        } catch ( SQLException sqle ) {
        	errorText = sqle.getMessage();
        	errorCode = sqle.getErrorCode();
            return -1;
        }
        
        return currentRef.intValue();
    }
    
    // Creates a Prepared JDBC Call Statement object with the passed SQL statement
    // Params include:
    // - Reference of a previous statement to release first (ignored if not positive)
    // - SQL string to execute
    // - Use scrollable, updatable ResultSet cursor
    public int jdbcPrepareRPC(int stmtRef, String sqlText, boolean useCursor)
    {
        Integer currentRef;
        
        // Same release-then-create order as jdbcPrepare.
        if (stmtRef > 0)
        {
            currentRef = new Integer(stmtRef);
        
            BelneViaStat currentStmt = (BelneViaStat)statements.get(currentRef);
            
            if (currentStmt != null)
            {
                try { currentStmt.statClose(); } 
                catch ( SQLException sqle ) {}
                
                statements.remove(currentRef);
            }
        }
        
        statementIdCount++;
        currentRef = new Integer(statementIdCount); 
        
        try {
            // true makes BelneViaStat use prepareCall, which gives the CallableStatement that
            // jdbcRegisterOutParameter and jdbcGetOutParamValue cast to. useCursor has no effect
            // on this path.
            BelneViaStat currentStmt = new BelneViaStat(sqlText, true, useCursor);
            statements.put(currentRef,currentStmt);
        } catch ( SQLException sqle ) {
        	errorText = sqle.getMessage();
        	errorCode = sqle.getErrorCode();
            return -1;
        }
        
        return currentRef.intValue();
    }
    
    
    // Binds string or numeric type to a prepared statement
    // Params include:
    // - Statement reference
    // - JDBC type
    // - Parameter position
    // - Numeric and string data
    public boolean jdbcBind(int stmtRef, int jdbcType, int position, String data)
    {
        // data is parsed by the String overload of statBindCol according to jdbcType, and null
        // data binds SQL NULL. Text that fails to parse throws NumberFormatException, which is not
        // an SQLException, so it passes through this method uncaught.
        Integer ref = new Integer(stmtRef);
        
        BelneViaStat currentStmt = (BelneViaStat)statements.get(ref);
        
        try {
            currentStmt.statBindCol(jdbcType, position, data);
        } catch ( SQLException sqle ) {
        	errorText = sqle.getMessage();
        	errorCode = sqle.getErrorCode();
            return false;
        }
        
        return true;
    }
    
    // Binds Double type to a prepared statement
    public boolean jdbcBind(int stmtRef, int jdbcType, int position, Double data)
    {
        String strData = null;
        
        if (data != null)
            strData = data.toString();
   
        // The number is forwarded as its toString text. 5.0 becomes "5.0", which binds as DOUBLE
        // or NUMERIC but does not parse for INTEGER or BIGINT. 1.0E10 stays in exponent form,
        // which BigDecimal and Double accept.
        return jdbcBind(stmtRef, jdbcType, position, strData);
    }
    
    // Binds Boolean type to a prepared statement
    public boolean jdbcBind(int stmtRef, int jdbcType, int position, Boolean data)
    {
        String strData = null;
        
        if (data != null)
            strData = data.toString();
        
        // For BIT the text "true" or "false" parses back to the same value. For a numeric jdbcType
        // the word does not parse.
        return jdbcBind(stmtRef, jdbcType, position, strData);
    }
    
    // Binds Long type to a prepared statement
    public boolean jdbcBind(int stmtRef, int jdbcType, int position, Long data)
    {
        String strData = null;
        
        if (data != null)
            strData = data.toString();
        
        // Long text parses for BIGINT, NUMERIC, DECIMAL and DOUBLE. For INTEGER or SMALLINT it
        // must fit the narrower range, so 3000000000 fails for INTEGER.
        return jdbcBind(stmtRef, jdbcType, position, strData);
    }
    
    // Binds date data to a prepared statement
    public boolean jdbcBind(int stmtRef, int jdbcType, int position, Date data)
    {
        Integer ref = new Integer(stmtRef);
        
        BelneViaStat currentStmt = (BelneViaStat)statements.get(ref);
        
        Calendar cal = null;
        
        try {
            
            if (data != null)
            {
                // The Date is wrapped in a Calendar and turned back into milliseconds in
                // statBindCol. A null Date leaves cal null, which binds SQL NULL.
                cal = Calendar.getInstance();
                cal.setTime(data);
            }
            
            currentStmt.statBindCol(jdbcType, position, cal);
        } catch ( SQLException sqle ) {
        	errorText = sqle.getMessage();
        	errorCode = sqle.getErrorCode();
            return false;
        }
        
        return true;
    }
    
    // Binds binary data to a prepared statement
    public boolean jdbcBind(int stmtRef, int jdbcType, int position, byte[] data)
    {
        Integer ref = new Integer(stmtRef);
        
        BelneViaStat currentStmt = (BelneViaStat)statements.get(ref);
        
        try {
            // An IOException sets only errorText, so errorCode keeps its previous value.
            currentStmt.statBindCol(jdbcType, position, data);
        } catch ( IOException ioe ) {
            errorText = ioe.getMessage();
            return false;
        } catch ( SQLException sqle ) {
            errorText = sqle.getMessage();
            errorCode = sqle.getErrorCode();
            return false;
        }
        
        return true;
    }
    
    
    // Executes currently opened and parsed SQL statement
    // Params include:
    // - Statement reference
    // - Query timeout (seconds)
    public boolean jdbcExecute(int stmtRef, int timeout)
    {
        Integer ref = new Integer(stmtRef);
        
        BelneViaStat currentStmt = (BelneViaStat)statements.get(ref);
        
        try
        {
            // After execution the entry holds either an update count or its first result set.
            // jdbcGetRowsAffected reads the count; jdbcDescribe and jdbcFetch read the result set.
            currentStmt.statExecute(timeout);
        } catch ( SQLException sqle ) {
            errorText = sqle.getMessage();
            errorCode = sqle.getErrorCode();
            return false;
        }
        
        return true;
    }
    
    // Returns columns description
    // Params include:
    // - Statement reference
    // - Column number in result set
    public Object[] jdbcDescribe(int stmtRef, int colNum)
    {
        Object[] metaData = null;
    
      
        // colNum counts from 1. A failing metadata call returns null with the error recorded.
        BelneViaStat currentStmt = (BelneViaStat)statements.get(new Integer(stmtRef));
        
        try
        {
            metaData = currentStmt.statDescribe(colNum);
        } catch ( SQLException sqle ) {
            errorText = sqle.getMessage();
            errorCode = sqle.getErrorCode();
        }

        return metaData;
    }
    
    
    // Moves to the next row of the statement's result set and returns true if there is one
    // Params include:
    // - Statement reference
    public boolean jdbcFetchNextRow(int stmtRef)
    {
        boolean fetchStatus = false;
        
        BelneViaStat currentStmt = (BelneViaStat)statements.get(new Integer(stmtRef));
        
        try
        {
            // Advances the same cursor jdbcFetch reads, so mixing the two skips rows. False comes
            // back both after the last row and on failure.
            fetchStatus = currentStmt.statFetchNextRow();        
        } catch ( SQLException sqle ) {
            errorText = sqle.getMessage();
            errorCode = sqle.getErrorCode();
        }

        return fetchStatus;
    }

    
    // Returns value of specified OUT parameter
    // Params include:
    // - Statement reference
    // - Parameter position
    // - JDBC type of the return value
    public Object jdbcGetOutParamValue( int stmtRef, int colNum, int jdbcType)
    {
        Object value = null;
        
        Integer ref = new Integer(stmtRef);
        
        BelneViaStat currentStmt = (BelneViaStat)statements.get(ref);
        
        try {
            // The entry must come from jdbcPrepareRPC, with the parameter registered and the
            // statement executed. Other entries fail the CallableStatement cast.
            value = currentStmt.statGetOutParamValue(colNum, jdbcType);
        } catch ( SQLException sqle ) {
            errorText = sqle.getMessage();
            errorCode = sqle.getErrorCode();
            return null;
        }
        
        return value;
    }

    // Fetches and returns data from result set; element 0 holds the number of rows read,
    // the following elements hold one array per column
    // Params include:
    // - Statement reference
    // - Row counter
    public Object[] jdbcFetch(int stmtRef, int rowCount)
    {
        Object[] resultSet = null;
            
        Integer ref = new Integer(stmtRef);
        
        BelneViaStat currentStmt = (BelneViaStat)statements.get(ref);
        
        try {
            // rows is column-major: rows[c][r] is column c of row r.
            Object[][] rows = currentStmt.statFetch(rowCount);
            // Reports how many rows this statFetch call read, not a running total.
            long actualRows = currentStmt.statGetRowCount();
            
            // Example: with 3 columns, rowCount 10 and 4 rows left, resultSet has 4 elements.
            // Element 0 is 4L, and elements 1 to 3 are column arrays of length 10 whose slots 4 to
            // 9 stay null.
            resultSet = new Object[rows.length+1];
            
            resultSet[0] = new Long(actualRows);
                
            for (int i = 1; i <= rows.length; i++)
            {
                resultSet[i] = rows[i-1];
            }
            
        } catch ( SQLException sqle ) {
            errorText = sqle.getMessage();
            errorCode = sqle.getErrorCode();
            return null;
        }

        return resultSet;
    }
    
    // Returns column count
    // Params include:
    // - Statement reference
    public int jdbcGetColCount(int stmtRef)
    {
        int count = 0;
        
        Integer ref = new Integer(stmtRef);
                
        BelneViaStat currentStmt = (BelneViaStat)statements.get(ref);
            
        try {
            // 0 means the entry has no result-set metadata, as after an update statement; -1 means
            // failure.
            count = currentStmt.statGetColCount();
        } catch ( SQLException sqle ) {
            errorText = sqle.getMessage();
            errorCode = sqle.getErrorCode();
            return -1;
        }
            
        return count;
    }
    
    // Returns amount of rows affected by an update
    // Params include:
    // - Statement reference    
    public int jdbcGetRowsAffected( int stmtRef)
    {
        int count = 0;
        
        Integer ref = new Integer(stmtRef);
        
        BelneViaStat currentStmt = (BelneViaStat)statements.get(ref);
        
        // Statements classed as selects or calls, and metadata entries, report 0 even when the
        // driver gave an update count.
        count = currentStmt.statGetRowsAffected();
        
        return count;
    }
    
    
    // Closes a statement with its result set and removes it from the map
    // Params include:
    // - Statement reference
    public boolean jdbcReleaseStmt(int stmtRef)
    {
        boolean status = true;
            
        Integer ref = new Integer(stmtRef);
                
        BelneViaStat currentStmt = (BelneViaStat)statements.get(ref);
    
        // An unknown reference is treated as already released and returns true.
        if (currentStmt != null)
        {
            try {
                currentStmt.statClose();
                // Removal happens only after a successful close, so a failed close leaves the
                // entry in the map for another attempt.
                statements.remove(ref);
            } catch ( SQLException sqle ) {
                errorText = sqle.getMessage();
                errorCode = sqle.getErrorCode();
                status = false;
            }
        }
    
        return status;
    }
    
    // Registers the OUT parameter in ordinal position paramNum 
    // to the JDBC type paramType
    // Params include:
    // - Statement reference
    // - Parameter position
    // - JDBC type
    public boolean jdbcRegisterOutParameter(int stmtRef, int paramNum, int paramType)
    {
        boolean status = true;
        
        Integer ref = new Integer(stmtRef);
        
        BelneViaStat currentStmt = (BelneViaStat)statements.get(ref);

        // An unknown reference is skipped and still returns true. A statement from jdbcPrepare
        // fails the CallableStatement cast with ClassCastException, which is not caught here.
        if (currentStmt != null)
        {
            try {
                currentStmt.statRegisterOutParameter(paramNum, paramType);
            } catch ( SQLException sqle ) {
                errorText = sqle.getMessage();
                errorCode = sqle.getErrorCode();
                status = false;
            }
        }
        
        return status;
    }    
    

    public void setJDBCPath(String jdbcPath)
    {
    	// Takes effect on the next jdbcConnect; an open connection stays as it is.
    	mJDBCPath = jdbcPath;
    }
    
    /**
     * Each instance owns one statement or metadata result set, its column metadata and the
     * counters from its last execute or fetch. As an inner class it uses the outer con when
     * constructed, and reads dbmd, driverName and mIsSQLite each time it binds, executes or
     * fetches, so those calls see the outer object's state at that moment.
     */
    class BelneViaStat
    {
        private PreparedStatement currStatement;
        private ResultSet results;        
        /**
         * Rows read by the last statFetch call; reset at the start of each call.
         */
        private long rowCounter;
        private ResultSetMetaData rsmd;
        /**
         * Update count from the last execute, forced to -1 when a result set is expected.
         */
        private int updateRows;
        /**
         * Marks statements expected to yield rows. It hides updateRows from statGetRowsAffected
         * and, when mIsSQLite is set, forces the result-set branch in statExecute.
         */
        private boolean isSelect;
        /**
         * Stays false until statExecute or statFetch sets it.
         */
        private boolean moreResults;
        
        //build PreparedStatement from SQL
        public BelneViaStat (String sqlText, boolean isRPC, boolean useCursor) throws SQLException
        {
            // we are issuing a SQL statement
            if (isRPC)
            {
                // Every RPC statement is classed as a select without looking at its text.
                currStatement = con.prepareCall(sqlText); 
                isSelect = true;
            }
            else
            {
                if (useCursor)
                    currStatement = con.prepareStatement(sqlText, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                else
                    currStatement = con.prepareStatement(sqlText);
                
                // The prefixes are checked on upper-cased text, so "select" and "Execute" both
                // match. Text that starts with a space, a comment or a parenthesis does not match
                // and leaves isSelect false. toUpperCase without a locale uses the default locale.
                if ((sqlText.toUpperCase()).startsWith(SQL_SELECT) || 
                    (sqlText.toUpperCase()).startsWith(SQL_EXEC) ||
                	(sqlText.toUpperCase()).startsWith(SQL_CALL))
                    isSelect = true;
            }
            // results stays null until statExecute fills it.
            updateRows = 0;
            results = null;
            rsmd = null;
        }
        
        //build statement holding the driver's type information
        public BelneViaStat() throws SQLException
        {
            // There is no statement here, only the type-information result set from the outer
            // dbmd.
            currStatement = null;
            isSelect = true;
            updateRows = 0;
            results = dbmd.getTypeInfo();
            rsmd = results.getMetaData();
        }
        
        public BelneViaStat(ResultSet rs) throws SQLException
        {
            // Wraps a metadata result set. With currStatement null, statFetch never looks for
            // further results, and statExecute cannot be used on this entry.
            currStatement = null;
            isSelect = true;
            updateRows = 0;
            results = rs;
            rsmd = results.getMetaData();
        }
        
        public boolean statIsMoreResults() 
        {
        	return moreResults;
        }
        
        public void statClose () throws SQLException
        {
            // State is reset before anything is closed, so even a failing close leaves isSelect
            // false and the metadata dropped.
            isSelect = false;
            updateRows = 0;
            
            rsmd = null;
            
            // The result set is closed before its statement. If that close throws, the statement
            // stays open and set.
            if (results != null)
            {
                results.close();
                results = null;
            }

            if (currStatement != null)
            {
                currStatement.close();
                currStatement = null;
            }
        }        
        
        // Binds string data to a prepared statement
        public void statBindCol(int jdbcType, int position, String data) throws SQLException
        {
            // null data binds SQL NULL for any jdbcType, including types the switch would reject.
            if (data != null)
            {
                switch(jdbcType)
                {
                    case java.sql.Types.BIT:
                        // Boolean.valueOf gives true only for "true" in any case, so "1" or "yes"
                        // bind false.
                        boolean boolData = Boolean.valueOf(data).booleanValue();
                        currStatement.setBoolean(position, boolData);
                        break;
    
                    case java.sql.Types.TINYINT:                 
                    case java.sql.Types.SMALLINT:
                        // TINYINT is bound with setShort, and values outside -32768..32767 fail
                        // with NumberFormatException.
                        short shData = Short.valueOf(data).shortValue();
                        currStatement.setShort(position, shData);
                        break;
                    
                    case java.sql.Types.BIGINT:
                        long longData = Long.valueOf(data).longValue();
                        currStatement.setLong(position, longData);
                        break;
                        
                    case java.sql.Types.LONGVARCHAR:
                        // getBytes and InputStreamReader both use the platform default charset, so
                        // characters it can encode come back unchanged and the reader yields
                        // clobLen characters.
                        int clobLen = data.length();
                        
                        try {
                            // For the one driver class name compared below, the text is bound with
                            // setObject instead of a character stream.
                            ByteArrayInputStream dataReader = new ByteArrayInputStream(data.getBytes());
                            
                            // driverName is set by macConnect and jdbcConnect alike.
                            if ("COM.ibm.db2.jdbc.net.DB2Driver".equals(driverName))
                                currStatement.setObject(position, data, jdbcType);
                            else
                                currStatement.setCharacterStream(position, new InputStreamReader(dataReader), clobLen);
                        } catch (Exception ex)
                        {
                            // Any failure in this block, checked or not, is rethrown as an
                            // SQLException that keeps only the message.
                            throw new SQLException(ex.getMessage());
                        }
                        break;
                
                    case  java.sql.Types.CHAR:
                    case  java.sql.Types.VARCHAR:
                        currStatement.setString(position, data);
                        break;

                    case java.sql.Types.NUMERIC:
                    case java.sql.Types.DECIMAL:
                        // NUMERIC and DECIMAL keep the exact text, so "12.50" binds with scale 2,
                        // and exponent forms such as "1E3" are accepted.
                        BigDecimal bigdData = new BigDecimal(data);
                        currStatement.setBigDecimal(position, bigdData);
                        break;
                        
                    case java.sql.Types.INTEGER:
                        // INTEGER text must be a whole number in int range; "12.0" fails to parse.
                        int intData = Integer.valueOf(data).intValue();
                        currStatement.setInt(position, intData);
                        break;
                    case java.sql.Types.DOUBLE:
                    case java.sql.Types.FLOAT:
                        double doubData = Double.valueOf(data).doubleValue();
                        currStatement.setDouble(position, doubData);
                        break;
                    case java.sql.Types.REAL:
                        // REAL is bound as a float, so a value like "0.1" is rounded to single
                        // precision.
                        float flData = Float.valueOf(data).floatValue();
                        currStatement.setFloat(position, flData);
                        break;
                    case java.sql.Types.CLOB:
                        // try to set this as a generic object,
                    	// may not work depending on underlying
                    	// driver, which then reports the failure
                        currStatement.setObject(position, data);
                        break;
    
                    default:
                        // Types outside the list, such as DATE with String data, are rejected, and
                        // the caller sees this message in errorText.
                        throw new SQLException("Invalid type for binding String or Numeric data");
                }                
            }
            else
                currStatement.setNull(position, jdbcType);
        }

        // Binds Calendar data to a prepared statement
        public void statBindCol(int jdbcType, int position, Calendar data) throws SQLException
        {
            if (data != null)
            {
                switch(jdbcType)
                {                
                    case  java.sql.Types.DATE:
                        // All three cases take the Calendar's milliseconds without normalising
                        // them, so a DATE value still carries the time of day and a TIME value its
                        // date.
                        java.sql.Date dateData = new java.sql.Date(data.getTime().getTime());
                        currStatement.setDate(position, dateData);
                        break;
                    case java.sql.Types.TIME:
                        Time timeData = new Time(data.getTime().getTime());
                        currStatement.setTime(position, timeData);
                        break;
                    case  java.sql.Types.TIMESTAMP:
                        Timestamp tsData = new Timestamp(data.getTime().getTime());
                        currStatement.setTimestamp(position, tsData);
                        break;
                    default:
                        throw new SQLException("Invalid type for binding Date data");
                }                 
            }
            else
                currStatement.setNull(position, jdbcType);
        }

        // Binds binary data to a prepared statement
        public void statBindCol(int jdbcType, int position, byte[] data) throws SQLException, IOException
        {
            if (data != null)
            {
                switch(jdbcType)
                {                
                    case java.sql.Types.LONGVARBINARY:
                        int length = data.length;
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);

                        // The stream is read when the statement executes. Closing a
                        // ByteArrayInputStream has no effect, so the close below does not stop
                        // that read.
                        currStatement.setBinaryStream(position, bais, length);
                        
                        bais.close();
                        break;
                    
                    case java.sql.Types.BINARY:                
                    case java.sql.Types.VARBINARY:
                        // BINARY and VARBINARY pass the array straight to setBytes.
                        currStatement.setBytes(position, data);
                        break;
                    
                    case java.sql.Types.BLOB:
                 // try to set this as a generic object,
                    	// may not work depending on underlying
                    	// driver, which then reports the failure
                        currStatement.setObject(position, data);
                        break;
    
                    default:
                        throw new SQLException("Invalid type for binding binary data");
                }             
            }
            else
                currStatement.setNull(position, jdbcType);
        }

        /**
         * Needs currStatement, so only entries from jdbcPrepare or jdbcPrepareRPC can be executed.
         */
        public void statExecute(int timeout) throws SQLException
        {
            
            // Drivers without query-timeout support throw here, and that is ignored so execution
            // still goes ahead. In JDBC a timeout of 0 means no limit.
            try { currStatement.setQueryTimeout(timeout); } catch (SQLException sqle){}
            
            currStatement.execute();
            
            // JDBC reports -1 when the first result is a result set or there are no results.
            updateRows = currStatement.getUpdateCount();
            
            // on SQLite, treat select statements as returning a result set
            // regardless of the reported update count
            if (mIsSQLite && isSelect)
            	updateRows = -1;
            
            // A positive count and zero are handled alike: both step to the next result. Any
            // negative count, including the forced -1, takes the result-set branch.
            if (updateRows > 0)
                moreResults = currStatement.getMoreResults();
            else if (updateRows == 0)
                moreResults = currStatement.getMoreResults();
            else
            {
                // The first result set is kept and its metadata cached for describe and fetch. If
                // getResultSet returns null, results stays null and moreResults keeps its earlier
                // value.
                results = currStatement.getResultSet();
                if (results != null)
                {
                    moreResults = true;
                    rsmd=results.getMetaData();
                }
            }
        }
        
        // Attempt to move cursor to the next row in the result set
        public boolean statFetchNextRow() throws SQLException
        {
            // Needs a result set; for a statement that produced only an update count, results is
            // null.
            return results.next();
        }
        
        // Reads up to rowCount rows from the result set, stored column by column
        public Object[][] statFetch(int rowCount) throws SQLException
        {
            rowCounter = 0;
            // rsmd must be set, meaning a result set must exist before fetching.
            int colCount = rsmd.getColumnCount();
            Object[][] rows = null;
            
            // Each column array has rowCount slots even when fewer rows remain. A negative
            // rowCount throws NegativeArraySizeException. A rowCount of 0 reads nothing and, since
            // 0 < 0 is false, does not move on to the next result.
            rows = new Object[colCount][rowCount];
            
            // The product name is read once per call through the outer dbmd, so the connection
            // must still be open.
            String dbName = dbmd.getDatabaseProductName();
            
            // results.next() comes second in the condition, so once rowCount rows are read no
            // extra row is taken from the cursor.
            for (int i = 0; i < rowCount && results.next(); i++)
            {
                for (int j = 0; j < colCount; j++)
                {   
                    String colName = rsmd.getColumnName(j+1);
                    // Flags the is_autoincrement column only under the product name compared here;
                    // the check runs for every cell.
                    boolean sqlSvrAutoInc = (dbName.compareToIgnoreCase("microsoft sql server") == 0) &&
                    						(colName.compareToIgnoreCase("is_autoincrement") == 0);
                    
                    // The reported type is remapped before the switch. BLOB columns under
                    // mIsSQLite become BINARY and are read with getBytes; the flagged column
                    // becomes NVARCHAR and is read with getString.
                    int jdbcType = rsmd.getColumnType(j+1);
                    
                    // SQLite BLOB columns are read as bytes, SQL Server's is_autoincrement as a string
                    if (mIsSQLite && jdbcType == java.sql.Types.BLOB)
                    	jdbcType = java.sql.Types.BINARY;
                    else if (sqlSvrAutoInc)
                    	jdbcType = java.sql.Types.NVARCHAR;
                    
                    // NVARCHAR matches none of the cases below, so such columns are read by the default
                    // branch with getString.
                    switch(jdbcType)
                    {
                        case java.sql.Types.BIT:
                            boolean bool = results.getBoolean(j+1);
                            // Primitive getters return false or 0 for SQL NULL, so each case
                            // checks wasNull right after its read and replaces the boxed value
                            // with null.
                            rows[j][i] = new Boolean(bool);
                            if (results.wasNull())
                            {
                                rows[j][i] = null;
                            }
                            break;
                        case java.sql.Types.TINYINT:                 
                        case java.sql.Types.SMALLINT:    
                            rows[j][i] = new Short(results.getShort(j+1));
                            if (results.wasNull())
                            {
                                rows[j][i] = null;
                            }
                            break;
                            
                        case java.sql.Types.BIGINT:                 
                            rows[j][i] = new Long(results.getLong(j+1));
                            if (results.wasNull())
                            {
                                rows[j][i] = null;
                            }
                            break;
                        case java.sql.Types.LONGVARBINARY:
                        case java.sql.Types.BINARY:                
                        case java.sql.Types.VARBINARY:
                            rows[j][i] = results.getBytes(j+1);
                            if (results.wasNull())
                            {
                                rows[j][i] = null;
                            }
                            break;                             						
                        case java.sql.Types.DATE:
                            java.sql.Date d = results.getDate(j+1);
                            // Date types are rebuilt as plain java.util.Date with the same
                            // milliseconds. Either a null object or wasNull gives null.
                            if (d != null)
                                rows[j][i] = new Date(d.getTime());
                            
                            if (results.wasNull() || d == null)
                            {
                                rows[j][i] = null;
                            }
                            break;
                        case java.sql.Types.TIME:
                            Time t = results.getTime(j+1);
                            if (t != null)
                                rows[j][i] = new Date(t.getTime());

                            if (results.wasNull() || t == null)
                            {
                                rows[j][i] = null;
                            }
                            break;
                        case java.sql.Types.TIMESTAMP:                    
                            Timestamp ts = results.getTimestamp(j+1);
                            if (ts != null)
                                rows[j][i] = new Date(ts.getTime());

                            if (results.wasNull() || ts == null)
                            {
                                rows[j][i] = null;
                            }
                            break;
                            
                        case java.sql.Types.NUMERIC:
                        case java.sql.Types.DECIMAL:                       
                        case java.sql.Types.DOUBLE:
                        case java.sql.Types.FLOAT:
                            // NUMERIC and DECIMAL are read as Double, so values needing more than
                            // about 15 to 17 significant digits are rounded; 12345678901234567890
                            // loses its last digits.
                            rows[j][i] = new Double(results.getDouble(j+1));
                            if (results.wasNull())
                            {
                                rows[j][i] = null;
                            }
                            break;
                            
                        case java.sql.Types.INTEGER:
                            rows[j][i] = new Integer(results.getInt(j+1));
                            if (results.wasNull())
                            {
                                rows[j][i] = null;
                            }
                            break;
                            
                        case java.sql.Types.REAL:
                            rows[j][i] = new Float(results.getFloat(j+1));
                            if (results.wasNull())
                            {
                                rows[j][i] = null;
                            }
                            break;
                            
                        case java.sql.Types.BLOB:
                            // BLOB and CLOB contents are copied out whole, starting at position 1
                            // as JDBC counts, with the length cast to int.
                            Blob blobData = results.getBlob(j+1);
                            if (results.wasNull())
                            {
                                rows[j][i] = null;
                            }
                            else
                                rows[j][i] = blobData.getBytes(1, (int)blobData.length());
                            break;
                        case java.sql.Types.CLOB:
                            Clob clobData = results.getClob(j+1);
                            if (results.wasNull())
                            {
                                rows[j][i] = null;
                            }
                            else
                                rows[j][i] = clobData.getSubString(1, (int)clobData.length());
                            break;
                            
                        default:
                            // Every other type, including NVARCHAR, CHAR and VARCHAR, is read as a
                            // string.
                            rows[j][i] = results.getString(j+1);
                            if (results.wasNull())
                            {
                                rows[j][i] = null;
                            }
                            break;
                    }
                }
                
                // Counts only complete rows, and becomes the count jdbcFetch returns in element 0.
                rowCounter++;
            }
            
            // if we reached eof of result set, and there are more results, 
            // attempt to fetch those results.
            if (currStatement != null && rowCounter < rowCount)
            {
                // The statement moves on only when this call read fewer rows than asked, which
                // means the cursor ran out. Example: 25 rows read 10 at a time give 10, 10 and
                // then 5, and the third call moves on. getMoreResults closes the current result
                // set.
                moreResults = currStatement.getMoreResults();
                if (moreResults)
                {
                    // The new set replaces results and rsmd, so the next fetch can have a
                    // different column count and types.
                    results = currStatement.getResultSet();
                    rsmd = results.getMetaData();
                }
            }
            
            return rows;
        }
        
        /**
         * paramNum counts from 1, and registration must happen before the statement executes for
         * the value to be readable afterwards.
         */
        public void statRegisterOutParameter(int paramNum, int paramType) throws SQLException
        {            
            ((CallableStatement)currStatement).registerOutParameter(paramNum, paramType);
        }
        
        public long statGetRowCount()
        {
            return rowCounter;
        }
        
        // Returns data type for out value
        public Object statGetOutParamValue( int colNum, int jdbcType) throws SQLException
        {
            Calendar cal = null;
            Object value = null;
             
            // Numeric and boolean values come back as text. A SQL NULL read through a primitive
            // getter becomes "0" or "false" because wasNull is not checked; NUMERIC, DECIMAL and
            // date types give null instead.
            switch(jdbcType)
            {
                case java.sql.Types.BIT:
                    Boolean boolData = new Boolean(((CallableStatement)currStatement).getBoolean(colNum));
                    value = boolData.toString();
                    break;
                                            
                case java.sql.Types.TINYINT:                    
                    Byte byteData = new Byte(((CallableStatement)currStatement).getByte(colNum));
                    value = byteData.toString();
                    break;
                case java.sql.Types.SMALLINT:
                    Short shData = new Short(((CallableStatement)currStatement).getShort(colNum));
                    value = shData.toString();
                    break;
                
                case java.sql.Types.BIGINT:
                    Long longData = new Long(((CallableStatement)currStatement).getLong(colNum));
                    value = longData.toString();
                    break;
                // The bytes are read and dropped, so binary OUT values come back as null.
                case java.sql.Types.LONGVARBINARY:
                case java.sql.Types.BINARY:                
                case java.sql.Types.VARBINARY:
                    ((CallableStatement)currStatement).getBytes(colNum);
                    // binary values are not returned
                    value = null;
                    break;
            
                case  java.sql.Types.CHAR:
                case  java.sql.Types.VARCHAR:
                case  java.sql.Types.LONGVARCHAR:
                    value = ((CallableStatement)currStatement).getString(colNum);
                    break;
                    
                case java.sql.Types.NUMERIC:
                case java.sql.Types.DECIMAL:
                    BigDecimal bigdData = ((CallableStatement)currStatement).getBigDecimal(colNum);
                    if (bigdData != null)
                        value = bigdData.toString();
                    break;
                case java.sql.Types.INTEGER:
                    Integer intData = new Integer(((CallableStatement)currStatement).getInt(colNum));
                    value = intData.toString();
                    break;
                case java.sql.Types.FLOAT:
                case java.sql.Types.DOUBLE:
                    Double doubData = new Double(((CallableStatement)currStatement).getDouble(colNum));
                    value = doubData.toString();
                    break;
                case java.sql.Types.REAL:
                    Float flData = new Float(((CallableStatement)currStatement).getFloat(colNum));
                    value = flData.toString();
                    break;
                case  java.sql.Types.DATE:
                	
                    // Date types come back as java.util.Date objects from a Calendar set to the
                    // same instant, not as strings.
                    java.sql.Date date = ((CallableStatement)currStatement).getDate(colNum);
                    
                    if (date != null)
                    {
                        cal = Calendar.getInstance();
                        cal.setTime(date);
                        value = cal.getTime();
                    }
                    
                    break;
                case  java.sql.Types.TIME:
                    Time time = ((CallableStatement)currStatement).getTime(colNum);
                    if (time != null)
                    {
                        cal = Calendar.getInstance();
                        cal.setTime(time);
                        value = cal.getTime();
                    }
                    break;
                case  java.sql.Types.TIMESTAMP:
                    Timestamp ts = ((CallableStatement)currStatement).getTimestamp(colNum);
                    if (ts != null)
                    {
                        cal = Calendar.getInstance();
                        cal.setTime(ts);
                        value = cal.getTime();
                    }
                    break;
                default:
                      // Any other type is fetched as a string.
                      value = ((CallableStatement)currStatement).getString(colNum);
            }

            return value;
        }
        
        public int statGetColCount() throws SQLException
        {
            int count = 0;
            
            // rsmd is null before execution, after statClose and when execution produced no result
            // set, so those cases report 0 columns.
            if (rsmd != null)
                count = rsmd.getColumnCount();
            
            return count;
        }
        
        public int statGetRowsAffected() 
        {
            int count = 0;
            
            // Only statements not classed as selects report a count; updateRows is 0 until
            // execute.
            if (!isSelect)
                count = updateRows;
            
            return count;
        }        
    
        public Object[] statDescribe(int colNum) throws SQLException
        {
            // Array order is name, JDBC type code, precision, scale, then nullability as
            // ResultSetMetaData's columnNoNulls, columnNullable or columnNullableUnknown. colNum
            // counts from 1.
            Object[] metaData = new Object[5];
            
            // extract column name
            metaData[0] = rsmd.getColumnName(colNum);
            metaData[1] = new Integer(rsmd.getColumnType(colNum));
            metaData[2] = new Integer(rsmd.getPrecision(colNum));
            metaData[3] = new Integer(rsmd.getScale(colNum));
            metaData[4] = new Integer(rsmd.isNullable(colNum));
            
            return metaData;
        }
    }
    
    /**
     * The field is static, so this replaces the factory for every instance's later jdbcConnect
     * calls; connections already open are unaffected.
     */
    public static void setConnectionFactory(IConnectionFactory factory)
    {
    	connectionFactory = factory;
    }
}
