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
    private final List<kd.bos.form.control.events.TreeNodeCheckListener> treeNodeCheckListeners = new ArrayList<>();

    public void addTreeNodeCheckListener(kd.bos.form.control.events.TreeNodeCheckListener listener) {
        treeNodeCheckListeners.add(listener);
    }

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

    /** Removes a node shown at the top or under another. */
    public void deleteNode(String nodeId) {
        if (getNodes().remove(nodeId) == null) {
            getNodes().values().forEach(n -> removeChild(n, nodeId));
        }
    }

    private static void removeChild(TreeNode node, String nodeId) {
        if (node.getChildren() != null) {
            node.getChildren().removeIf(c -> nodeId.equals(c.getId()));
            node.getChildren().forEach(c -> removeChild(c, nodeId));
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

    /** Ticks nodes, keeping each one's text. */
    @SuppressWarnings("unchecked")
    public void checkNodes(List<TreeNode> nodes) {
        List<String> checked = (List<String>) state().computeIfAbsent("checked", k -> new ArrayList<String>());
        for (TreeNode node : nodes) {
            if (!checked.contains(node.getId())) {
                checked.add(node.getId());
            }
            texts().put(node.getId(), node.getText());
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> texts() {
        return (Map<String, String>) state().computeIfAbsent("checkedText", k -> new LinkedHashMap<String, String>());
    }

    /** Unticks nodes. */
    public void uncheckNodes(List<String> nodeIds) {
        getTreeState().getSelectedNodeId().removeAll(new ArrayList<>(nodeIds));
    }

    /** Shows a node: the stand-in shows every node, so nothing changes. */
    public void showNode(String nodeId) {
    }

    /** A node ticked or unticked: the tree keeps the tick, then the listeners hear it. */
    public void treeNodeCheck(String parentId, String nodeId, Boolean checked) {
        if (Boolean.TRUE.equals(checked)) {
            TreeNode node = findNode(nodeId);
            if (node != null) {
                checkNodes(java.util.Collections.singletonList(node));
            } else {
                checkNode(new TreeNode(parentId, nodeId, nodeId));
            }
        } else {
            uncheckNodes(java.util.Collections.singletonList(nodeId));
        }
        kd.bos.form.control.events.TreeNodeCheckEvent e = new kd.bos.form.control.events.TreeNodeCheckEvent(this, parentId, nodeId, checked);
        for (kd.bos.form.control.events.TreeNodeCheckListener l : new ArrayList<>(treeNodeCheckListeners)) {
            l.treeNodeCheck(e);
        }
    }

    /** A shown node or one of its children, by id. */
    private TreeNode findNode(String nodeId) {
        for (TreeNode n : getNodes().values()) {
            TreeNode found = n.getId().equals(nodeId) ? n : n.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A click selects the node: in a tree without multiple selection it takes the place of the one selected before. */
    @SuppressWarnings("unchecked")
    public void selectNode(String nodeId) {
        List<String> selected = (List<String>) state().computeIfAbsent("checked", k -> new ArrayList<String>());
        if (!Boolean.TRUE.equals(state().get("multi"))) {
            selected.clear();
        }
        if (!selected.contains(nodeId)) {
            selected.add(nodeId);
        }
    }

    public void setRootVisible(boolean visible) {
        state().put("rootVisible", visible);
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

        public List<String> getCheckedNodeIds() {
            return getSelectedNodeId();
        }

        /** The ticked nodes, each as its id, parent id and text. */
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            for (String id : getSelectedNodeId()) {
                TreeNode n = findNode(id);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", id);
                m.put("parentid", n == null ? null : n.getParentid());
                m.put("text", n != null ? n.getText() : texts().get(id));
                nodes.add(m);
            }
            return nodes;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return getCheckedNodes();
        }

        /** The ticked nodes' ids. */
        @SuppressWarnings("unchecked")
        public List<String> getSelectedNodeId() {
            return (List<String>) state().computeIfAbsent("checked", k -> new ArrayList<String>());
        }
    }
}
