// Stand-in for the host platform: the model of a tree list's tree: its root and current node.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode getRoot();

    void setRoot(TreeNode root);
}
