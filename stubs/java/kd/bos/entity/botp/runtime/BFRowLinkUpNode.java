// Stand-in for the host platform: a row in the business-flow link graph, looking upstream (towards its source rows).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Links are rows of the stand-in entity botp_bflink (sentity, sbillid, sentryid -> tentity,
 * tbillid, tentryid). An entry-level node (entry id not 0) follows the links of its entry; a
 * bill-level node (entry id 0) follows every link of its bill and stays bill-level upstream.
 */
public class BFRowLinkUpNode {

    static final String LINK_ENTITY = "botp_bflink";
    static final String LINK_COLS = "sentity,sbillid,sentryid,tentity,tbillid,tentryid";

    private final BFRowId rowId;

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The direct source rows. */
    public List<BFRowLinkUpNode> getSourceNodes() {
        boolean billLevel = rowId.getEntryId() == null || rowId.getEntryId() == 0L;
        QFilter f = new QFilter("tentity", "=", rowId.getEntityNumber()).and("tbillid", "=", rowId.getBillId());
        if (!billLevel) {
            f.and("tentryid", "=", rowId.getEntryId());
        }
        Set<BFRowId> ids = new LinkedHashSet<>();
        for (DynamicObject link : QueryServiceHelper.query(LINK_ENTITY, LINK_COLS, f.toArray())) {
            ids.add(new BFRowId(link.getString("sentity"), link.getLong("sbillid"),
                    billLevel ? 0L : link.getLong("sentryid")));
        }
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (BFRowId id : ids) {
            nodes.add(new BFRowLinkUpNode(id));
        }
        return nodes;
    }

    /** Every upstream row, direct and indirect, each once, nearest first. */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        Set<BFRowId> seen = new LinkedHashSet<>();
        seen.add(rowId);
        List<BFRowLinkUpNode> result = new ArrayList<>();
        List<BFRowLinkUpNode> level = getSourceNodes();
        while (!level.isEmpty()) {
            List<BFRowLinkUpNode> next = new ArrayList<>();
            for (BFRowLinkUpNode n : level) {
                if (seen.add(n.getRowId())) {
                    result.add(n);
                    next.addAll(n.getSourceNodes());
                }
            }
            level = next;
        }
        return result;
    }
}
