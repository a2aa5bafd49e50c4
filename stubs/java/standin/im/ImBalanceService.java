// Stand-in for the host platform: the inventory application's ImBalanceService, reached through DispatchServiceHelper.invokeBizService.
package standin.im;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ImBalanceService {

    /**
     * Deletes every row: the balance rows of a key-driven balance entity (here the reserve aggregate
     * msmod_reserveaggre) exist only for their balance keys, so clearing the keys deletes every row
     * of that entity (main table and its split table).
     */
    public void clearRealBalanceKey(String balanceEntity) {
        DeleteServiceHelper.delete(balanceEntity, new QFilter[] {new QFilter("1", "=", 1)});
    }

    /**
     * Does nothing: the keys would be rebuilt from the stock bills posted since startTime, and the
     * stand-in keeps no journal of posted stock bills, so there is nothing to compute.
     */
    public void reCalRealBalanceKey(Date startTime, String balanceEntity) {
    }
}
