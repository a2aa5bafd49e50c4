// Stand-in for the host platform: a transaction scope; close() commits it (outermost) or keeps it (inner), or undoes it after markRollback().
package kd.bos.db.tx;

import kd.bos.stub.Jdbc;

public class TXHandle implements AutoCloseable {

    private final Jdbc.Scope scope;

    TXHandle(Jdbc.Scope scope) {
        this.scope = scope;
    }

    public void markRollback() {
        scope.markRollback();
    }

    @Override
    public void close() {
        Jdbc.end(scope);
    }
}
