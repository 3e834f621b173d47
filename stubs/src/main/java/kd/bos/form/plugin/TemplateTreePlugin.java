// Stand-in for the host platform: the base of the base data tree list template's plugins: a standard tree list plugin.
package kd.bos.form.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateTreePlugin extends StandardTreeListPlugin {
}
