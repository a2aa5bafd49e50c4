// Stand-in for the host platform: one H2 connection per thread, nested transaction scopes, and plain statement helpers.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Jdbc {

    /**
     * Every table of every entity sits in this one H2 in-memory database, whatever route key its
     * metadata gives, while the platform sends each route key to its own configured database.
     */
    public static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1;MODE=MySQL";

    /** A transaction scope: the outermost one commits or rolls back; inner ones are savepoints. */
    public static final class Scope {
        private Savepoint savepoint;
        private boolean outer;
        private boolean rollback;
        private boolean closed;

        public void markRollback() {
            rollback = true;
        }
    }

    private static final class State {
        Connection conn;
        final Deque<Scope> scopes = new ArrayDeque<>();
    }

    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);
    private static final Set<Connection> OPEN = ConcurrentHashMap.newKeySet();

    private Jdbc() {
    }

    public static Connection open() {
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            OPEN.add(c);
            return c;
        } catch (SQLException e) {
            throw new RuntimeException("stand-in: cannot open H2: " + e.getMessage(), e);
        }
    }

    /** This thread's connection (auto-commit outside a transaction scope). */
    public static Connection conn() {
        State s = STATE.get();
        try {
            if (s.conn == null || s.conn.isClosed()) {
                s.conn = open();
                s.scopes.clear();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return s.conn;
    }

    public static Scope begin() {
        Connection c = conn();
        State s = STATE.get();
        Scope sc = new Scope();
        try {
            if (s.scopes.isEmpty()) {
                c.setAutoCommit(false);
                sc.outer = true;
            } else {
                sc.savepoint = c.setSavepoint();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        s.scopes.push(sc);
        return sc;
    }

    /** Closes the scope (and any scope opened inside it and left open). */
    public static void end(Scope sc) {
        if (sc.closed) {
            return;
        }
        State s = STATE.get();
        if (!s.scopes.contains(sc)) {
            sc.closed = true;
            return;
        }
        while (!s.scopes.isEmpty()) {
            Scope top = s.scopes.pop();
            finish(s.conn, top);
            if (top == sc) {
                break;
            }
        }
    }

    private static void finish(Connection c, Scope sc) {
        sc.closed = true;
        try {
            if (sc.outer) {
                try {
                    if (sc.rollback) {
                        c.rollback();
                    } else {
                        c.commit();
                    }
                } finally {
                    c.setAutoCommit(true);
                }
            } else if (sc.rollback) {
                c.rollback(sc.savepoint);
            } else {
                try {
                    c.releaseSavepoint(sc.savepoint);
                } catch (SQLException ignored) {
                    // a savepoint released by an enclosing rollback
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("stand-in: transaction end failed: " + e.getMessage(), e);
        }
    }

    /** Rolls back this thread's open scopes and closes every connection (used by Host.reset). */
    static void closeAll() {
        State s = STATE.get();
        s.scopes.clear();
        for (Connection c : OPEN) {
            try {
                if (!c.getAutoCommit()) {
                    c.rollback();
                }
                c.close();
            } catch (SQLException ignored) {
                // closing anyway
            }
        }
        OPEN.clear();
        s.conn = null;
    }

    public static int update(String sql, List<?> params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static int[] batch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (Object[] row : rows) {
                bind(ps, row == null ? List.of() : java.util.Arrays.asList(row));
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    /** Runs a statement on a separate auto-commit connection (DDL would otherwise commit this thread's transaction). */
    public static void ddl(String sql) {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    /** Runs statements in order on one separate auto-commit connection. */
    public static void ddl(List<String> sqls) {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
            for (String sql : sqls) {
                try {
                    st.execute(sql);
                } catch (SQLException e) {
                    throw fail(sql, e);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Rows of raw column values; names receives the lower-case column labels when not null. */
    public static List<Object[]> query(String sql, List<?> params, List<String> names) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                if (names != null) {
                    for (int i = 1; i <= n; i++) {
                        names.add(md.getColumnLabel(i).toLowerCase());
                    }
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    private static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, Values.param(params.get(i)));
        }
    }

    private static RuntimeException fail(String sql, SQLException e) {
        return new RuntimeException("stand-in SQL failed: " + e.getMessage() + "\n  SQL: " + sql, e);
    }
}
