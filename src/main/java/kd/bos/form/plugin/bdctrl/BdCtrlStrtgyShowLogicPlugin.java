/*
 * Makes sure the control strategy edit view carries BdCtrlStrategyShowControlPlugin. During
 * initialize it scans the view's plugin list by plugin name and, if no match is found, creates the
 * plugin by class name, names it, binds it to this view and appends it. afterBindData forwards its
 * event to the base class's afterCreateNewData handler.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 管控策略编辑页面的逻辑编辑功能插件
 */
public class BdCtrlStrtgyShowLogicPlugin extends AbstractFormPlugin {

	/**
	 * Fully qualified class name used both to match registered plugins by name and to create the
	 * instance, so both uses must stay identical.
	 */
	private static final String BDSHOWPLUGIN = "kd.bos.form.plugin.bdctrl.BdCtrlStrategyShowControlPlugin";

	@Override
	public void initialize() {
		FormViewPluginProxy pluginProxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
		List<IFormPlugin> plugins = pluginProxy.getPlugIns();
		boolean isAddBdPlugin = false;
		// The scan keeps a second copy from being appended when the plugin is already registered.
		for (IFormPlugin plugin : plugins) {
			if (BDSHOWPLUGIN.equals(plugin.getPluginName())) {
				isAddBdPlugin = true;
				break;
			}
		}
		if(!isAddBdPlugin) {
			IFormPlugin plugin = (IFormPlugin) TypesContainer.createInstance(BDSHOWPLUGIN);
			plugin.setPluginName(BDSHOWPLUGIN);//需要指定，否则取不到
			plugin.setView(this.getView());
			plugins.add(plugin);
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterCreateNewData(e);
	}
}
