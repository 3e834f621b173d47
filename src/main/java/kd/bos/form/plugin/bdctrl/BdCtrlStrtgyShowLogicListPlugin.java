/*
 * Extends the list plugin base with an empty initialize override.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 管控策略列表的逻辑编辑功能插件
 */
public class BdCtrlStrtgyShowLogicListPlugin extends AbstractListPlugin {

	@Override
	public void initialize() {
	}
}
