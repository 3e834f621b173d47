/*
 * List plugin for operation types: when the list is opened for lookup (F7) selection, it hides the
 * "show disabled data" control once data binding finishes.
 */
package kd.bos.form.plugin.bdlog;

import java.util.EventObject;

import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 描述：数据日志-操作类型列表插件<br>
 *
 * @see AbstractListPlugin
 */
public class BDCtrlLogTypeListPlugin extends AbstractListPlugin {

    private static final String IS_SHOW_DISABLED = "isshowdisabled";

    @Override
    public void afterBindData(EventObject e) {
        ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
        //如果是F7查看,则隐藏 显示停用数据 查询条件
        if (lsp.isLookUp()) {
            getView().setVisible(false, IS_SHOW_DISABLED);
        }
    }

}
