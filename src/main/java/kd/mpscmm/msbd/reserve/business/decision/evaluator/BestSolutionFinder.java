package kd.mpscmm.msbd.reserve.business.decision.evaluator;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.reserve.business.decision.Node;
import kd.mpscmm.msbd.reserve.business.decision.SolutionFinder;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;

/**
 * 最优方案求解器
 * <p>
 * 最优方案：能整单预留时，取用仓库最少的方案，仓库数相同时取仓库在列表中更靠前的方案；
 * 不能整单预留时，取使用全部仓库的方案，它能预留的数量最多。
 * <p>
 * 子节点的范围包含父节点的范围，可预留数量不会减少，因此先试算使用全部仓库的节点：
 * 它不能整单预留时没有更好的方案；能整单预留时再按深度逐层试算，第一个整单预留的节点即最优。
 */
public class BestSolutionFinder implements SolutionFinder {

    private static final Log logger = LogFactory.getLog(BestSolutionFinder.class);

    /** 逐层查找时最多试算的节点数，超出时使用全部仓库的方案 */
    private static final int MAX_EVALUATED_NODES = 64;

    @Override
    public Node find(Node root, Map<Object, Object> args) {
        // The first child of every node adds the next listed warehouse, so following first
        // children ends at the node that holds the whole list.
        Node widest = root;
        while (!widest.getChildren().isEmpty()) {
            widest = widest.getChildren().get(0);
        }
        if (widest == root || !isFullSuccess(widest)) {
            return widest;
        }
        // Breadth first: a shallower node uses fewer warehouses, and within a depth the children
        // come in list order.
        Deque<Node> queue = new ArrayDeque<>(root.getChildren());
        int evaluated = 0;
        while (!queue.isEmpty()) {
            Node node = queue.poll();
            if (node.getDepth() >= widest.getDepth()) {
                break;
            }
            if (!node.isEvaluated()) {
                if (evaluated >= MAX_EVALUATED_NODES) {
                    logger.info("按仓库预留：试算节点数达到上限，使用全部仓库的方案。");
                    break;
                }
                evaluated++;
            }
            if (isFullSuccess(node)) {
                logger.info("按仓库预留：最优方案的仓库为 " + node.getPath());
                return node;
            }
            List<Node> children = node.getChildren();
            queue.addAll(children);
        }
        return widest;
    }

    private static boolean isFullSuccess(Node node) {
        return ReserveResultType.FullSuccess == node.getResult().getReserveResultType();
    }
}
