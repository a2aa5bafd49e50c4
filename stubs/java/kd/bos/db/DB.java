// Stand-in for the host platform: runs the code's raw SQL on the one H2 database (every route), and hands out ids.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.stub.Host;
import kd.bos.stub.Jdbc;
import kd.bos.stub.Values;

public final class DB {

    private static final Pattern IF_TABLE = Pattern.compile(
        "(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s.*?\\bKSQL_USERTABLES\\b.*?\\)\\s*CREATE\\s+TABLE\\s+(.*)$");
    private static final Pattern IF_INDEX = Pattern.compile(
        "(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s.*?\\bKSQL_INDEXES\\b.*?\\)\\s*CREATE\\s+(UNIQUE\\s+)?INDEX\\s+(.*)$");
    private static final Pattern ALTER_PK = Pattern.compile("(?is)^\\s*EXEC\\s+P_ALTERPK\\s+(.*)$");
    private static final Pattern QUOTED = Pattern.compile("'([^']*)'");

    private DB() {
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Host.start();
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        return Jdbc.batch(sql, params);
    }

    public static int execute(DBRoute route, String sql) {
        return run(sql, null);
    }

    public static int execute(DBRoute route, String sql, SqlParameter[] params) {
        Object[] values = null;
        if (params != null) {
            values = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                values[i] = params[i] == null ? null : params[i].getValue();
            }
        }
        return run(sql, values);
    }

    private static int run(String sql, Object[] params) {
        Host.start();
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        Matcher m = IF_TABLE.matcher(s);
        if (m.matches()) {
            String body = m.group(1).trim();
            String table = body.split("[\\s(]+")[0];
            if (!exists("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)", table)) {
                Jdbc.ddl("CREATE TABLE IF NOT EXISTS " + fixDefaults(body));
            }
            return 0;
        }
        m = IF_INDEX.matcher(s);
        if (m.matches()) {
            String index = m.group(2).trim().split("\\s+")[0];
            if (!exists("SELECT 1 FROM INFORMATION_SCHEMA.INDEXES WHERE UPPER(INDEX_NAME) = UPPER(?)", index)) {
                Jdbc.ddl("CREATE " + (m.group(1) == null ? "" : "UNIQUE ") + "INDEX IF NOT EXISTS " + m.group(2));
            }
            return 0;
        }
        m = ALTER_PK.matcher(s);
        if (m.matches()) {
            List<String> args = new ArrayList<>();
            Matcher q = QUOTED.matcher(m.group(1));
            while (q.find()) {
                args.add(q.group(1));
            }
            if (args.size() >= 3 && !exists("SELECT 1 FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_TYPE = 'PRIMARY KEY'"
                + " AND UPPER(TABLE_NAME) = UPPER(?)", args.get(1))) {
                try {
                    Jdbc.ddl("ALTER TABLE " + args.get(1) + " ADD CONSTRAINT " + args.get(0) + " PRIMARY KEY (" + args.get(2) + ")");
                } catch (RuntimeException alreadyThere) {
                    // the key exists already
                }
            }
            return 0;
        }
        // Any statement other than the three KSQL forms matched above goes to H2 unchanged,
        // whereas the platform translates KSQL into the dialect of the route's database.
        return Jdbc.update(s, params == null ? null : Arrays.asList(params));
    }

    private static boolean exists(String sql, String name) {
        return !Jdbc.query(sql, Arrays.asList(name), null).isEmpty();
    }

    /** "NOT NULL DEFAULT x" is written by the code; H2 wants "DEFAULT x NOT NULL". */
    private static String fixDefaults(String cols) {
        return cols.replaceAll("(?i)NOT\\s+NULL\\s+(DEFAULT\\s+('[^']*'|\\S+?))(?=\\s*[,)])", "$1 NOT NULL");
    }

    /** Rows of a raw SELECT, with lower-case column names. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Host.start();
        List<String> names = new ArrayList<>();
        List<Object[]> rows = Jdbc.query(sql, params == null ? null : Arrays.asList(params), names);
        for (Object[] r : rows) {
            for (int i = 0; i < r.length; i++) {
                if (r[i] instanceof BigDecimal) {
                    r[i] = Values.decimal(r[i]);
                }
            }
        }
        return new MemDataSet(names.toArray(new String[0]), rows);
    }

    public static long[] genLongIds(String table, int count) {
        return genGlobalLongIds(count);
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Host.nextId();
        }
        return ids;
    }
}
