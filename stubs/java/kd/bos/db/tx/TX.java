// Stand-in for the host platform: opens transaction scopes on this thread's connection (an inner scope is a savepoint).
package kd.bos.db.tx;

import kd.bos.stub.Host;
import kd.bos.stub.Jdbc;

public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew(String name) {
        Host.start();
        return new TXHandle(Jdbc.begin());
    }

    public static TXHandle required(String name) {
        Host.start();
        return new TXHandle(Jdbc.begin());
    }

    public static TXHandle beginRequired() {
        return required(null);
    }
}
