/*
 * Stand-in for the host platform's downstream link node: a bill row and the rows of other bills made from it
 * (its children), each with their own children.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BFRowLinkDownNode {

    private final BFRowId rowId;
    private final List<BFRowLinkDownNode> children = new ArrayList<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public void addChildNode(BFRowLinkDownNode child) {
        children.add(child);
    }

    /** Every descendant, depth first, each row once. */
    public List<BFRowLinkDownNode> findAllChildNodes() {
        List<BFRowLinkDownNode> all = new ArrayList<>();
        collect(this, all, new LinkedHashSet<BFRowId>());
        return all;
    }

    private static void collect(BFRowLinkDownNode node, List<BFRowLinkDownNode> all, Set<BFRowId> seen) {
        for (BFRowLinkDownNode child : node.children) {
            if (seen.add(child.rowId)) {
                all.add(child);
                collect(child, all, seen);
            }
        }
    }

    @Override
    public String toString() {
        return rowId + (children.isEmpty() ? "" : " -> " + children);
    }
}
