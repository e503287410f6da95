/*
 * Labels a reach target with the tags of the nodes whose address it is; nodes and targets are
 * index-aligned, and a null target (no address in the node config) matches nothing.
 */
package app.tunnel;

import java.util.ArrayList;
import java.util.List;

public final class NodeView implements TargetLabeler {
    public final List nodes;
    public final List targets;

    public NodeView(List nodes, List targets) {
        this.nodes = nodes;
        this.targets = targets;
    }

    @Override
    public final Iterable labels(Target target) {
        ArrayList tags = new ArrayList();
        int size = Math.min(nodes.size(), targets.size());
        for (int index = 0; index < size; index++) {
            Object item = targets.get(index);
            if (item != null && item.equals(target)) {
                tags.add(((TunnelNode) nodes.get(index)).tag);
            }
        }
        return tags;
    }
}
