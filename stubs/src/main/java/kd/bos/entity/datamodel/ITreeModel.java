// Stand-in for the host platform: the model of a tree list's tree: its root, current node, group field and node filters.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    Object getCurrentNodeId();

    kd.bos.entity.property.GroupProp getGroupProp();

    void setCurrentNodeId(Object nodeId);

    TreeNode getRoot();

    /** The filters of the tree's nodes, which the tree list's plugins may add to. */
    java.util.List<kd.bos.orm.query.QFilter> getTreeFilter();

    void refreshNode(Object nodeId);

    void setRoot(TreeNode root);
}
