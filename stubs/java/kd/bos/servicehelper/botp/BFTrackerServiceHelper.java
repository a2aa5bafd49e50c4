// Stand-in for the host platform: business-flow (BOTP) tracking, read from the stored links of botp_bflink.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Rows and bills without any upstream link get no node. */
public class BFTrackerServiceHelper {

    private static final String LINK_ENTITY = "botp_bflink";
    private static final String LINK_COLS = "sentity,sbillid,sentryid,tentity,tbillid,tentryid";

    /** One entry-level node per given entry of the entity that has an upstream link. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] entryIds) {
        if (entryIds == null || entryIds.length == 0) {
            return new ArrayList<>();
        }
        return entryNodes(new QFilter("tentity", "=", entity).and("tentryid", "in", Arrays.asList(entryIds)));
    }

    /** Like the 3-argument form, limited to the given bills; no entry ids means every entry of those bills. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds,
                                                        OperateOption option) {
        if (billIds == null || billIds.length == 0) {
            return new ArrayList<>();
        }
        QFilter f = new QFilter("tentity", "=", entity).and("tbillid", "in", Arrays.asList(billIds));
        if (entryIds != null && entryIds.length > 0) {
            f.and("tentryid", "in", Arrays.asList(entryIds));
        }
        return entryNodes(f);
    }

    /** Bill id -> bill-level node, for each given bill that has an upstream link. */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entity, Long[] billIds, boolean onlyDirect) {
        Map<Long, BFRowLinkUpNode> map = new LinkedHashMap<>();
        if (billIds == null || billIds.length == 0) {
            return map;
        }
        QFilter f = new QFilter("tentity", "=", entity).and("tbillid", "in", Arrays.asList(billIds));
        for (DynamicObject link : QueryServiceHelper.query(LINK_ENTITY, LINK_COLS, f.toArray())) {
            long billId = link.getLong("tbillid");
            map.computeIfAbsent(billId, id -> new BFRowLinkUpNode(new BFRowId(entity, id, 0L)));
        }
        return map;
    }

    /** Source form id -> ids of every upstream bill (direct and indirect) of the given bills. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> map = new HashMap<>();
        for (BFRowLinkUpNode node : loadBillLinkUpNodes(entity, billIds, false).values()) {
            for (BFRowLinkUpNode src : node.findAllSourceNodes()) {
                map.computeIfAbsent(src.getRowId().getEntityNumber(), k -> new HashSet<>()).add(src.getRowId().getBillId());
            }
        }
        return map;
    }

    private static List<BFRowLinkUpNode> entryNodes(QFilter f) {
        Set<BFRowId> ids = new LinkedHashSet<>();
        for (DynamicObject link : QueryServiceHelper.query(LINK_ENTITY, LINK_COLS, f.toArray())) {
            ids.add(new BFRowId(link.getString("tentity"), link.getLong("tbillid"), link.getLong("tentryid")));
        }
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (BFRowId id : ids) {
            nodes.add(new BFRowLinkUpNode(id));
        }
        return nodes;
    }
}
