/*
 * Builds a lazy tree of warehouse combinations and trial-reserves the request bill against each
 * one. The root holds the bill, context, warehouse list and compare property. Each child shares
 * these and adds one later list position, so a node's warehouses are rebuilt by walking up the
 * parents. Children and results are computed on first request and kept in the node, so a solver
 * that walks the tree again pays for one trial per visited node. The root's empty path gives an
 * all-failed result without calling the reservation.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;

/**
 * 仓库决策树的节点
 * <p>
 * 树按调用者给出的仓库列表展开：根节点不选仓库，每个子节点在父节点的仓库之后再加一个排在后面的仓库，
 * 所以每个节点对应列表中的一组仓库（组合），组内保持列表顺序。例如列表 [W1, W2, W3]：
 * 根 → W1、W2、W3；W1 → W1+W2、W1+W3；W2 → W2+W3；W1+W2 → W1+W2+W3。
 * <p>
 * 节点的预留结果按预留方案试算，供应只取本节点这组仓库的库存；试算不保存预留记录，也不锁定数量。
 */
public class WarehouseNode implements Node {

    private static final Log logger = LogFactory.getLog(WarehouseNode.class);

    /** 需求单据 */
    private final DynamicObject requestBill;

    /** 预留上下文，试算时作为父上下文 */
    private final ReserveContext context;

    /** 调用者给出的仓库范围（已去重，保持顺序） */
    private final List<Object> warehouseList;

    /** 供应上与仓库比较的属性 */
    private final String compareProperty;

    /**
     * Used only by getPath to rebuild the chosen warehouses; the root has no parent.
     */
    private final WarehouseNode parent;

    /** 本节点仓库在列表中的位置，根节点为 -1 */
    private final int index;

    /**
     * Equals the path length, because each child adds exactly one warehouse.
     */
    private final int depth;

    /**
     * Null until getChildren is first called. After that it holds one unmodifiable list, so
     * callers always get the same child instances and their cached results.
     */
    private List<Node> children;

    /**
     * Null means the node has not been tried yet; isEvaluated turns true once this is set.
     */
    private BillReserveResult result;

    /**
     * 构造根节点
     *
     * @param requestBill     需求单据
     * @param context         预留上下文
     * @param warehouseList   仓库范围
     * @param compareProperty 供应上与仓库比较的属性
     */
    public WarehouseNode(DynamicObject requestBill, ReserveContext context, List<Object> warehouseList,
            String compareProperty) {
        this.requestBill = requestBill;
        this.context = context;
        // The list is copied, so later changes by the caller cannot reshape the tree; every node
        // shares this one copy.
        this.warehouseList = Collections.unmodifiableList(new ArrayList<>(warehouseList));
        this.compareProperty = compareProperty;
        this.parent = null;
        // Index -1 makes getChildren start at list position 0 and makes getPath stop at the root.
        this.index = -1;
        this.depth = 0;
    }

    private WarehouseNode(WarehouseNode parent, int index) {
        this.requestBill = parent.requestBill;
        this.context = parent.context;
        this.warehouseList = parent.warehouseList;
        this.compareProperty = parent.compareProperty;
        this.parent = parent;
        this.index = index;
        this.depth = parent.depth + 1;
    }

    @Override
    public List<Node> getChildren() {
        if (children == null) {
            // Only warehouses after this node's own one are added, so every group of warehouses
            // appears once in the tree and keeps the order of the caller's list.
            List<Node> nodes = new ArrayList<>(Math.max(warehouseList.size() - index - 1, 0));
            for (int i = index + 1; i < warehouseList.size(); i++) {
                nodes.add(new WarehouseNode(this, i));
            }
            children = Collections.unmodifiableList(nodes);
        }
        return children;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public List<Object> getPath() {
        LinkedList<Object> path = new LinkedList<>();
        // Example: node W1+W3 is visited at index 2 and then index 0, and addFirst yields [W1,
        // W3].
        for (WarehouseNode node = this; node != null && node.index >= 0; node = node.parent) {
            path.addFirst(warehouseList.get(node.index));
        }
        return path;
    }

    @Override
    public BillReserveResult getResult() {
        if (result == null) {
            // The trial result is kept, so asking the same node again runs no second reservation.
            result = evaluate();
        }
        return result;
    }

    @Override
    public boolean isEvaluated() {
        return result != null;
    }

    /**
     * 按本节点的仓库试算预留结果
     */
    private BillReserveResult evaluate() {
        List<Object> warehouses = getPath();
        if (warehouses.isEmpty()) {
            // Only the root has an empty path, so with no warehouse chosen no reservation is
            // attempted.
            return createEmptyResult();
        }
        // The warehouse condition becomes the scheme filter of a child context, so every rule of
        // the scheme reads supply from these warehouses only. reserveBill neither saves records
        // nor locks quantities; the chosen node's result is saved by the caller.
        QFilter warehouseFilter = new QFilter(compareProperty, "in", new ArrayList<>(warehouses));
        // Example: compareProperty warehouse with path [W1, W3] limits supply to warehouse in (W1,
        // W3).
        BillReserveResult billResult = ReserveHelper.reserveBill(requestBill, warehouseFilter, context);
        logger.info("按仓库试算预留：" + warehouses + "，结果：" + billResult.getReserveResultType());
        return billResult;
    }

    /**
     * 不选仓库时的结果：没有可预留的供应，每条分录都预留失败
     */
    private BillReserveResult createEmptyResult() {
        BillReserveResult emptyResult = new BillReserveResult();
        emptyResult.setBillId(context.getRequestBillId());
        String errorMsg = ResManager.loadKDString("未指定预留仓库范围，没有可预留的库存。", "WarehouseNode_0",
                "mpscmm-mscommon-reserve");
        for (DynamicObject requestEntry : context.getRequestEntryList()) {
            EntryReserveResult entryResult = new EntryReserveResult();
            // Entries are keyed the same way the context keys them, by its entry id and the
            // request entry's seq.
            entryResult.setEntryId(context.getEntryId(requestEntry));
            entryResult.setSeq(requestEntry.getInt("seq"));
            entryResult.setReserveResultType(ReserveResultType.Failed);
            entryResult.setErrorMsg(errorMsg);
            emptyResult.getEntryResultList().add(entryResult);
        }
        DynamicObject scheme = context.getScheme();
        // The scheme's supply-difference setting and result handler are copied onto the result, as
        // for an evaluated node.
        emptyResult.setSupDiff(scheme.getString("supdiff"));
        emptyResult.setBillResultHandler(scheme.getString("result_handler"));
        // Validation runs after every entry result is added, so it sees all of the failed entries.
        ReserveHelper.validateBillResult(emptyResult);
        emptyResult.setErrorMsg(errorMsg);
        return emptyResult;
    }
}
