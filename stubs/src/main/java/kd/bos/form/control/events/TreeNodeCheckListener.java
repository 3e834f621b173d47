// Stand-in for the host platform: hears a tree node being ticked.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent event);
}
