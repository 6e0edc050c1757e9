/*
 * Stand-in for the host platform's upstream link node: a bill row and the rows it was made from (its sources),
 * each with their own sources.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BFRowLinkUpNode {

    private final BFRowId rowId;
    private final List<BFRowLinkUpNode> sources = new ArrayList<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public void addSourceNode(BFRowLinkUpNode source) {
        sources.add(source);
    }

    /** Every row upstream of this one (sources, their sources, ...), depth first, each row once. */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        List<BFRowLinkUpNode> all = new ArrayList<>();
        collect(this, all, new LinkedHashSet<BFRowId>());
        return all;
    }

    private static void collect(BFRowLinkUpNode node, List<BFRowLinkUpNode> all, Set<BFRowId> seen) {
        for (BFRowLinkUpNode source : node.sources) {
            if (seen.add(source.rowId)) {
                all.add(source);
                collect(source, all, seen);
            }
        }
    }

    @Override
    public String toString() {
        return rowId + (sources.isEmpty() ? "" : " <- " + sources);
    }
}
