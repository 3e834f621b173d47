// Stand-in for the host platform: a tree control; its nodes, expanded and focused node live in the view's control state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> treeNodeQueryListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        treeNodeQueryListeners.add(listener);
    }

    private Map<String, Object> state() {
        return ((FormView) getView()).getControlState(getKey());
    }

    /** The nodes shown, by id. */
    @SuppressWarnings("unchecked")
    public Map<String, TreeNode> getNodes() {
        return (Map<String, TreeNode>) state().computeIfAbsent("nodes", k -> new LinkedHashMap<String, TreeNode>());
    }

    @SuppressWarnings("unchecked")
    public List<String> getExpanded() {
        return (List<String>) state().computeIfAbsent("expanded", k -> new ArrayList<String>());
    }

    public void addNode(TreeNode node) {
        getNodes().put(node.getId(), node);
    }

    public void addNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            addNode(n);
        }
    }

    public void deleteAllNodes() {
        getNodes().clear();
    }

    public void expand(String nodeId) {
        getExpanded().add(nodeId);
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new LinkedHashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        focus.put("isParent", node.getChildren() != null);
        state().put("focus", focus);
    }

    /** The platform asks the listeners for a node's children. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(treeNodeQueryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    /** A click on a node, raised on the listeners. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(e);
        }
    }

    /** Ticks a node: kept in the tree's state as "checked". */
    @SuppressWarnings("unchecked")
    public void checkNode(TreeNode node) {
        ((List<String>) state().computeIfAbsent("checked", k -> new ArrayList<String>())).add(node.getId());
    }

    public void setMulti(boolean multi) {
        state().put("multi", multi);
    }

    /** Puts a changed node in place of the one with its id. */
    public void updateNode(TreeNode node) {
        getNodes().put(node.getId(), node);
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** The tree's state: its focused node. */
    public class TreeState {

        @SuppressWarnings("unchecked")
        public Map<String, Object> getFocusNode() {
            return (Map<String, Object>) state().get("focus");
        }

        public String getFocusNodeId() {
            Map<String, Object> focus = getFocusNode();
            return focus == null ? null : (String) focus.get("id");
        }

        /** The ticked nodes' ids. */
        @SuppressWarnings("unchecked")
        public List<String> getSelectedNodeId() {
            return (List<String>) state().computeIfAbsent("checked", k -> new ArrayList<String>());
        }
    }
}
