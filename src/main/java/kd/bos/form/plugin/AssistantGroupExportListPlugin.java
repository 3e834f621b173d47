/*
 * Turns a tree list of assistant-data groups into an export picker, but only when it is opened as
 * form bos_treelistf7 with custom parameter exportGroup set to the string "true". In that mode it
 * relabels the OK button, builds the group tree under a root node "0", and filters the list by the
 * selected node. Clicking OK runs a chain of modal forms: a template selector whose close callback
 * opens an export progress form, and that form's close callback closes this list. The callback
 * keys CALL_BACK_SELECT_TEMP and CALL_BACK_PROGRESS link each step to the next in closedCallBack.
 */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.imp.ImportPluginUtils;
import kd.bos.imp.events.TemplateFilterArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class AssistantGroupExportListPlugin extends StandardTreeListPlugin {
    private static final String PROP_ID                 = "id";
    private static final String PROP_BIZ_CLOUD          = "fbizcloudid";
    private static final String PARAM_EXPORT_GROUP      = "exportGroup";
    private static final String BTN_EXPORT              = "btnok";
    private static final String TEMP_TREELIST_F7        = "bos_treelistf7";
    private static final String ENTITY_ASSISTANT_GROUP  = "bos_assistantdatagroup";
    static final String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";
    private static final String PREFIX_CLOUD = "cloud_";
    private static final String CALL_BACK_PROGRESS = "callBackProgress";
    private static final String CALL_BACK_SELECT_TEMP = "callBackSelectTemp";
    private static final String BOS_FORM_BUSINESS = "bos-bd-formplugin";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration beforeClick would never see the OK button, so the export chain
        // could not start.
        this.addClickListeners(BTN_EXPORT);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The flag is compared with the string "true", so a caller must pass it as that string;
        // any other value leaves the default caption and behaviour in place.
        Object exportGroup = listShowParameter.getCustomParam(PARAM_EXPORT_GROUP);
        //TreeListView参数
        if ("true".equals(exportGroup) && TEMP_TREELIST_F7.equals(listShowParameter.getFormId())) {
            Map<String, Object> param = new HashMap<>(1);
            param.put("text", new LocaleString(ResManager.loadKDString("导出", "AssistantGroupExportListPlugin_2", BOS_FORM_BUSINESS)));
            // Replaces only the button's text metadata with a localized caption loaded through
            // ResManager.
            getView().updateControlMetadata(BTN_EXPORT, param);
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        ListShowParameter lsp = (ListShowParameter) this.getView().getFormShowParameter();
        String formId = lsp.getFormId();
        long useOrgId = lsp.getUseOrgId();
        Object exportGroup = lsp.getCustomParam("exportGroup");
        //TreeListView参数
        if ("true".equals(exportGroup) && "bos_treelistf7".equals(formId)) {
            String rootNodeText = ResManager.loadKDString("全部", "AssistantGroupExportListPlugin_0", "bos-bd-formplugin");
            // The root id "0" is the value setFilter treats as "no filter", so selecting the root
            // lists every group.
            TreeNode root = new TreeNode("", "0", rootNodeText);
            // The helper fills the children for the list's use org; setFilter expects each child
            // id either to contain "cloud_" or to parse as a long.
            AssistantTreeUtils.buildAssistantTree(root, useOrgId);
            root.setIsOpened(true);
            this.getTreeModel().setRoot(root);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // A blank id (nothing selected) or the root "0" adds no condition, so all rows show.
        String currentNodeId = (String)this.getTreeModel().getCurrentNodeId();
        if (StringUtils.isBlank(currentNodeId) || "0".equals(currentNodeId)) {
            return;
        }
        QFilter filter;
        if (currentNodeId.contains(PREFIX_CLOUD)) {
            // The text after the first underscore is compared as a string with fbizcloudid, e.g.
            // node "cloud_ABC" filters fbizcloudid = "ABC".
            filter = new QFilter(PROP_BIZ_CLOUD, "=", currentNodeId.split("_")[1]);
            e.getQFilters().add(filter);
        } else {
            // Any other node id is treated as a numeric group id; a non-numeric id makes
            // Long.valueOf throw NumberFormatException.
            filter = new QFilter(PROP_ID, "=", Long.valueOf(currentNodeId));
            e.getQFilters().add(filter);
        }
    }
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control) evt.getSource();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Object exportGroup = listShowParameter.getCustomParam(PARAM_EXPORT_GROUP);
        // Other buttons, or this list outside export mode, fall through to the default click
        // handling.
        if (BTN_EXPORT.equals(control.getKey()) && "true".equals(exportGroup)
                && TEMP_TREELIST_F7.equals(listShowParameter.getFormId())) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的数据。",
                        "AssistantGroupExportListPlugin_1", BOS_FORM_BUSINESS));
                // Cancelling with a tip stops the default OK action while nothing is chosen.
                evt.setCancel(true);
                return;
            }

            //打开选择模板动态表单
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_selectexporttemplate"); //动态表单标识
            showParameter.setCustomParam("TemplateType", "IMPT");
            showParameter.setCustomParam("BillFormId", ENTITY_ASSISTANT_GROUP);

            //获取单据模板的查询条件
            QFilter filter = new QFilter("applylayout", "=", ASSISTANT_DATA_ENTITYID).or("applylayout", "=", "");
            // 获取导出对象设置的过滤条件。
            TemplateFilterArgs tmpArgs = new TemplateFilterArgs(ENTITY_ASSISTANT_GROUP, ASSISTANT_DATA_ENTITYID);
            // Template rows must have applylayout equal to the detail entity or empty; an
            // extension-supplied filter, if any, is ANDed on, and null means no extra condition.
            QFilter customFilter = ImportPluginUtils.fireGetTemplateCustomFilter(tmpArgs, ENTITY_ASSISTANT_GROUP);
            if (null != customFilter) {
                filter.and(customFilter);
            }
            // The filter travels to the selector form as a serialized string custom parameter.
            showParameter.setCustomParam("TemplateListAddFilter", filter.toSerializedString());
            showParameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_SELECT_TEMP));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
            // The click is always consumed here; the export continues only through closedCallBack.
            evt.setCancel(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        if (CALL_BACK_SELECT_TEMP.equals(key)) {
            // Null means the selector closed without a template, so nothing further happens.
            Object templateIds = evt.getReturnData();
            if (null == templateIds) {
                return;
            }
            // The return data must be an Object[] whose first element's text is a long, e.g.
            // ["1024"] gives 1024; extra elements are ignored.
            long templateId = Long.parseLong(((Object[]) templateIds)[0].toString());
            this.showProgressForm(templateId);
        } else if (CALL_BACK_PROGRESS.equals(key)) {
            // The progress form closing ends the chain by closing this list view as well.
            this.getView().close();
        }
    }

    private void showProgressForm(long templateId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_exportdataprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        Map<String, Object> customParams = showParameter.getCustomParams();
        customParams.put("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        customParams.put("entitynumber", ENTITY_ASSISTANT_GROUP);
        // Uses the caption passed in the show parameter, falling back to the form configuration's
        // localized caption when that is blank.
        customParams.put("entityname", StringUtils.isBlank(this.getView().getFormShowParameter().getCaption()) ? this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue() : this.getView().getFormShowParameter().getCaption());
        customParams.put("templateId", String.valueOf(templateId));
        customParams.put("fillparent", "false");
        customParams.put("EXPORT_LIST_TYPE", "IMPT");

        IListView listview = (IListView) this.getView();
        BillList billList = listview.getControl("billlistap");
        // The archive and route keys come from the billlistap list control's model, so the export
        // reads from the same data partition as this list.
        String achiveKey = billList.getListModel().getAchiveKey();
        customParams.put("achieveKey", achiveKey);
        String routeKey = billList.getListModel().getRouteKey();
        customParams.put("routeKey", routeKey);
        customParams.put("billViewExport", false);
        customParams.put("hasDownloadAttachmentPerm", "true");
        customParams.put("concurrentID", "");

        // Registering CALL_BACK_PROGRESS makes closedCallBack close this view once the export form
        // closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_PROGRESS));
        this.getView().showForm(showParameter);
    }
}
