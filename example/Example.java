import belnevia.BelneViaObj;

/* Runs SQL statements the way a host program does, through a driver JAR taken from a JDBC folder.
 * Arguments: JDBC folder, driver class, JDBC URL, user, password, then the SQL statements.
 */
public class Example
{
    public static void main(String[] args)
    {
        BelneViaObj db = new BelneViaObj(args[0]);

        if (!db.jdbcConnect(args[1], args[2], args[3], args[4], 5))
        {
            System.out.println("Error: " + db.jdbcGetErrorText());
            return;
        }

        for (int a = 5; a < args.length; a++)
        {
            System.out.println("> " + args[a]);
            int ref = db.jdbcPrepare(0, args[a], false);

            if (ref < 0 || !db.jdbcExecute(ref, 0))
                System.out.println("Error: " + db.jdbcGetErrorText());
            else if (db.jdbcGetColCount(ref) == 0)
                System.out.println(db.jdbcGetRowsAffected(ref) + " row(s) affected");
            else
            {
                int colCount = db.jdbcGetColCount(ref);
                String line = "";
                for (int c = 1; c <= colCount; c++)
                    line += (c > 1 ? " | " : "") + db.jdbcDescribe(ref, c)[0];
                System.out.println(line);

                // Each fetch returns the rows read in element 0, then one array per column
                while (db.jdbcIsMoreResults(ref))
                {
                    Object[] rows = db.jdbcFetch(ref, 100);
                    if (rows == null)
                    {
                        System.out.println("Error: " + db.jdbcGetErrorText());
                        break;
                    }
                    long rowCount = ((Long)rows[0]).longValue();
                    for (int r = 0; r < rowCount; r++)
                    {
                        line = "";
                        for (int c = 1; c < rows.length; c++)
                            line += (c > 1 ? " | " : "") + ((Object[])rows[c])[r];
                        System.out.println(line);
                    }
                }
            }

            if (ref > 0)
                db.jdbcReleaseStmt(ref);
        }

        db.jdbcDisconnect();
    }
}
