/*
 * Form plugin for a single master data log record. After data binding, it adjusts the layout to
 * the operation type number stored in operattypenumber: it hides the fields and tabs that do not
 * apply and, for some types, relabels the organization field or the tab captions. A type number
 * that matches no case leaves the form as designed.
 */
package kd.bos.form.plugin.bdlog;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 *描述：主数据动态表单插件
 *@see AbstractFormPlugin
 */
public class BDLogPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String LOG_ID = "logId";
    private static final String LOG_TYPE = "logType";
    private static final String TAB_DATA = "tabdata";
    private static final String TAB_ORG = "taborg";
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    @Override
    public void afterBindData(EventObject e) {
        // The switch needs operattypenumber to be set, because a Java switch on a null String
        // throws NullPointerException.
        String opType = (String) this.getModel().getValue("operattypenumber");
        switch (opType) {
            // Assign: the operation instruction, new creating org, data status and failure cause
            // fields are hidden, and the org field and both tabs are relabeled with assign
            // wording.
            case "assign":
                getView().setVisible(false, "operatinstruction", "newcreateorg", "datastatus", "datafailurecause"); //分配，隐藏操作说明等字段
                OrgEdit assignOrg = (OrgEdit) getControl("operatorg");
                assignOrg.setCaption(new LocaleString(ResManager.loadKDString("分配组织", "BDLogPlugin_0", SYSTEM_TYPE, new Object[0])));
                TabPage assignDataTab = (TabPage) getControl(TAB_DATA);
                assignDataTab.setText(new LocaleString(ResManager.loadKDString("分配数据列表", "BDLogPlugin_1", SYSTEM_TYPE, new Object[0])));
                TabPage assignOrgTab = (TabPage) getControl(TAB_ORG);
                assignOrgTab.setText(new LocaleString(ResManager.loadKDString("被分配组织列表", "BDLogPlugin_2", SYSTEM_TYPE, new Object[0])));
                break;
            // Unassign hides the same fields as assign and uses cancel-assign wording for the org
            // field and both tab captions.
            case "unassign":
                getView().setVisible(false, "operatinstruction", "newcreateorg", "datastatus", "datafailurecause"); //取消分配，隐藏操作说明等字段
                OrgEdit unassignOrg = (OrgEdit) getControl("operatorg");
                unassignOrg.setCaption(new LocaleString(ResManager.loadKDString("取消分配组织", "BDLogPlugin_3", SYSTEM_TYPE, new Object[0])));
                TabPage unassignDataTab = (TabPage) getControl(TAB_DATA);
                unassignDataTab.setText(new LocaleString(ResManager.loadKDString("取消分配数据列表", "BDLogPlugin_4", SYSTEM_TYPE, new Object[0])));
                TabPage unassignOrgTab = (TabPage) getControl(TAB_ORG);
                unassignOrgTab.setText(new LocaleString(ResManager.loadKDString("被取消分配组织列表", "BDLogPlugin_5", SYSTEM_TYPE, new Object[0])));
                break;
            // Data control change hides the org tab, the new creating org field and the control
            // strategy field, and keeps the default captions.
            case "bdctrlchange":
                getView().setVisible(false, "newcreateorg", "taborg", "ctrlstrategy");//数据管控发生变更，隐藏组织页签、控制策略等字段
                break;
            // Org permission change is the only case that keeps newcreateorg visible; createorg
            // and newcreateorg are relabeled as the creating org before and after transfer.
            case "orgpermchange":
                getView().setVisible(false, "taborg", "ctrlstrategy"); //组织管控发生变更，隐藏组织页签，控制策略字段
                OrgEdit oldOrgColumn = (OrgEdit) getControl("createorg");
                oldOrgColumn.setCaption(new LocaleString(ResManager.loadKDString("转让前创建组织", "BDLogPlugin_6", SYSTEM_TYPE, new Object[0])));
                OrgEdit newOrgColumn = (OrgEdit) getControl("newcreateorg");
                newOrgColumn.setCaption(new LocaleString(ResManager.loadKDString("转让后创建组织", "BDLogPlugin_7", SYSTEM_TYPE, new Object[0])));
                break;
            // Personalized control hides the org tab, the instruction, the new creating org and
            // the control strategy, and keeps the data tab.
            case "individuation":
                getView().setVisible(false, "taborg", "operatinstruction", "newcreateorg", "ctrlstrategy");//个性管控，隐藏组织页签、操作说明等字段
                break;
            // Setting and cancelling a control unit share one branch; here the data tab is hidden
            // and the org tab stays.
            case "setctrlunit":
            case "cancelctrlunit":
                getView().setVisible(false, "operatinstruction", "tabdata", "flexpanelap5", "flexpanelap7"); //设置管控单元日志详情
                break;
            default:
                break;
        }
    }
}
