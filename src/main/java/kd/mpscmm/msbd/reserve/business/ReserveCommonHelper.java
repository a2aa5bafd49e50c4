/*
 * Gives thread-cached lookups of supply-chain parameter enable flags. When parameter INV0007 is
 * on, it also prepares the T_RESERVE_ASYNC_INFO table in the bill's database and inserts a
 * generated transaction id. It runs once per thread, and the id is kept in ThreadCache under
 * reserveHighHotTransId.
 */
package kd.mpscmm.msbd.reserve.business;

import java.io.Serializable;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReserveCommonHelper {
	private static final Log logger = LogFactory.getLog(ReserveCommonHelper.class);
    /**
     * Run in this order: create the table if absent, set FID as its primary key, then create the
     * FTRANSID index if absent; the second and third need the table to exist.
     */
    private static String[] highHotCreateSql = new String[] {
            "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_RESERVE_ASYNC_INFO') CREATE TABLE T_RESERVE_ASYNC_INFO ( FID BIGINT NOT NULL DEFAULT '0',FTRANSID BIGINT NOT NULL DEFAULT '0') ",
            "EXEC P_ALTERPK 'PK_T_RESERVE_ASYNC_INFO', 'T_RESERVE_ASYNC_INFO', 'FID', '1' ",
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_RESERVE_ASYNC_TRANSID') CREATE INDEX IDX_RESERVE_ASYNC_TRANSID ON T_RESERVE_ASYNC_INFO ( FTRANSID) " };


   
    /**
     * 获取供应链参数是否启用，结果缓存在当前线程
     * @param paramNumber 参数编码
     * @return 是否启用
     */
    public static boolean getScmParam(String paramNumber) {
        // The result is cached per thread under "Reserve_" plus the code; a missing parameter is
        // cached as false, so later calls in the same thread do not query again.
        String cacheKeyName = "Reserve_"+paramNumber;
        boolean isEnable = false;
        if (ThreadCache.get(cacheKeyName) == null) {
            QFilter qFilter = new QFilter("number", "=", paramNumber);
            DynamicObject scmParam = QueryServiceHelper.queryOne("sbs_scmcapplevelparam", "enable",qFilter.toArray());
            if (scmParam !=null) {
                isEnable = scmParam.getBoolean("enable");
            }
            ThreadCache.put(cacheKeyName, isEnable);
        }else {
            isEnable = (boolean) ThreadCache.get(cacheKeyName);
        }
        return isEnable;
    }
    
    
    /**
     * 高并发支持
     */
    public static void dealHighHotInfo(String billName) {
       // A null bill name does nothing, since the bill's entity type supplies the database route.
       if(billName == null) {
           return;
       }
       boolean isHighHot = getScmParam("INV0007");
        //判断是否开启，并做对应表需要建立
        if (isHighHot && ThreadCache.get("reserveHighHotTransId") == null) {
            // Two ids: the first becomes the row's FID and the second the transaction id that is
            // cached.
            long[] transIds = DB.genLongIds("T_RESERVE_ASYNC_INFO", 2);
            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(billName);
            DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
            // sql准备， 表，表pk, 索引
            for (int i = 0; i < highHotCreateSql.length; i++) {
                executeSql(route, highHotCreateSql[i]);
            }
            // 完成建表后，插入事务id
            String insertSql = StringUtils.join( new Serializable[]{"insert into T_RESERVE_ASYNC_INFO(FID,FTRANSID) values(", transIds[0], ",",transIds[1],")"});
            executeSql(route, insertSql);
            ThreadCache.put("reserveHighHotTransId", transIds[1]);
        }
    }

    private static void executeSql(DBRoute db,String sql) {
        DB.execute(db,sql);
    }
   
}
