// Stand-in for the host platform: the base of standard tree list plugins.
package kd.bos.list.plugin;

public abstract class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
