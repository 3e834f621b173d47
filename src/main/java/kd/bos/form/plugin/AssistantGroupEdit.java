/*
 * Edit form for an assistant data group. When a new group is created, it fills in fields from the
 * custom parameters sent by the caller: id, createOrg and operate. On binding it shows or enables
 * buttons and the ctrlview, ctrlstrategy and isgroupcontrol fields, based on the operate value,
 * view status, single-org license mode and whether any entry rows reference the group. Before a
 * save it checks that a control view exists and that the create org lies inside it. The transfer
 * button opens a modal form, and the callback from that form writes the target org back into
 * createorg. A successful save closes the form, and beforeClosed then returns the parent or cloud
 * node id to the caller unless the import button was clicked. The group-control box is enabled
 * only when the control view's root org equals the createOrg parameter and the strategy value is
 * not "7".
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.ILicenseService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 辅助资料分组维护
 *
 */
public class AssistantGroupEdit extends AbstractBasePlugIn {
    /**
     * Prefix that marks a business-cloud tree node id. beforeClosed prepends it to the cloud pk,
     * and afterCreateNewData splits on its underscore.
     */
    private static final String PREFIX_CLOUD = "cloud_";
    // region
    private static final String CREATEORG = "createOrg";

    /**
     * Form id of the modal page opened by showOrgChange for management transfer.
     */
    private static final String ORG_PERM_CHANGE_ENTITYID = "bos_org_change_page";

    /**
     * Entity id passed both to the transfer permission check and to the transfer form.
     */
    private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";

    // endregion

    // region 标识
    // 保存标识
    private static final String BTN_SAVE = "btnsave";

    // 保存并新增
    private static final String BTN_SAVE_NEW = "btnsaveandnew";

    // 控制视图标识
    private static final String CTRLVIEW = "ctrlview";

    // 引入标识
    private static final String IMPORT = "btnimport";

    // 管理权转让标识
    private static final String ORGCHANGE = "btnorgchange";

    // 工具栏标识
    private static final String TOOL_BAR = "toolbarap";

    // 业务云标识
    private static final String FBIZCLOUDID = "fbizcloudid";

    // 控制策略标识
    private static final String CTRLSTRATEGY = "ctrlstrategy";

    // 保存操作
    private static final String OP_SAVE = "save";

    /**
     * Checkbox field toggled and cleared by the control-view and control-strategy rules below.
     */
    private static final String GROUP_CONTROL = "isgroupcontrol";

    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

    // endregion

    @Override
    public void initialize() {
        // Registers toolbar item clicks plus plain clicks for the four buttons handled in
        // beforeClick and click.
        addItemClickListeners(TOOL_BAR);
        addClickListeners(BTN_SAVE, BTN_SAVE_NEW, IMPORT, ORGCHANGE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Without an id parameter no defaults are applied, and the createOrg parameter is ignored
        // as well.
        String currentId = (String) parameter.getCustomParam("id");
        if (currentId == null) {
            return;
        }
        // 传入了创建组织参数时赋值创建组织
        String createOrg = (String) parameter.getCustomParam(CREATEORG);
        // The parameter arrives as a string, so it is parsed to a long before it is assigned; a
        // non-numeric value would throw here.
        if (StringUtils.isNotBlank(createOrg)) {
            this.getModel().setValue("createorg", Long.parseLong(createOrg));
        }

        String operate = (String) parameter.getCustomParam("operate");
        // 赋默认值
        if ("addnew".equals(operate) && !"myroot".equals(currentId)) {

            // 若选择的是业务云节点，把业务云id赋值到分组上
            if (currentId.contains(PREFIX_CLOUD)) {
                // For an id such as "cloud_12", split gives ["cloud", "12"], and element 1, "12",
                // becomes the business-cloud id. The contains check is what keeps plain ids from
                // reaching this indexing.
                Object[] currNodeArr = currentId.split("_");
                this.getModel().setValue(FBIZCLOUDID, currNodeArr[1]);
            }

        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();

        String operate = (String) parameter.getCustomParam("operate");
        // A new group hides the transfer button, while an edited group hides save-and-new. Any
        // other operate value leaves both visible.
        if ("addnew".equals(operate)) {
            this.getView().setVisible(false, ORGCHANGE);
        }
        if ("edit".equals(operate)) {
            this.getView().setVisible(false, BTN_SAVE_NEW);
        }

        // 控制视图、控制策略 改变控制：只要该分组下有资料使用，就不能修改控制视图及控制策略。
        if (enableChangeStrategy()) {
            // enableChangeStrategy returns true when at least one entry row references this group,
            // so in that case the view and strategy fields are locked.
            this.getView().setEnable(false, CTRLVIEW);
            this.getView().setEnable(false, CTRLSTRATEGY);
        } else {
            this.getView().setEnable(true, CTRLVIEW);
            this.getView().setEnable(true, CTRLSTRATEGY);
        }

        // Only bill-style parameters carry an operation status. In VIEW status all four action
        // buttons are disabled on top of the rules above.
        if (parameter instanceof BillShowParameter) {
            OperationStatus status = ((BillShowParameter) parameter).getStatus();
            if (status == OperationStatus.VIEW) {
                // 查看状态下按钮设为不可用
                this.getView().setEnable(false, ORGCHANGE, BTN_SAVE, BTN_SAVE_NEW, IMPORT);
            }
        }
        // 单组织管理模式下隐藏组织相关控件
        ILicenseService service = (ILicenseService) ServiceFactory.getService("ILicenseService");
        // In single-org license mode the org-related buttons and fields are hidden, and the same
        // flag also forces the group-control box off below.
        boolean isSingleOrgManageMode = service.isSingleOrgManageMode();
        if (isSingleOrgManageMode) {
            this.getView().setVisible(false, ORGCHANGE, CTRLVIEW, GROUP_CONTROL, CTRLSTRATEGY);
        }
        // 当控制策略为私有或控制视图为空时，集团管控框不可设置
        boolean isPrivate = "7".equals(this.getModel().getValue(CTRLSTRATEGY));
        // The value is a DynamicObject when it is set, and the cast further down depends on the
        // null check first.
        Object view = this.getModel().getValue(CTRLVIEW);
        // Each of the three conditions disables the box and ends binding early, so the root-org
        // lookup only runs for a non-private strategy with a view.
        if (isSingleOrgManageMode || isPrivate || Objects.isNull(view)) {
            this.getView().setEnable(Boolean.FALSE, GROUP_CONTROL);
            return;
        }

        // 当分组的控制组织不等于创建组织，集团管控框不可设置
        DynamicObject viewObj = (DynamicObject) view;
        Long rootOrgId = AssistantLisUtil.getRootOrgIdByView(viewObj.getLong("id"));
        String createOrg = (String) parameter.getCustomParam("createOrg");
        // The box is enabled only when the view's root org id, as a string, matches the createOrg
        // parameter. A missing parameter therefore leaves it disabled.
        this.getView().setEnable(rootOrgId.toString().equals(createOrg), GROUP_CONTROL);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {

        super.beforeClick(evt);
        Control c = (Control)evt.getSource();
        // Keys are lowercased so they compare equal to the lowercase button constants.
        String key = c.getKey().toLowerCase();
        DynamicObject createOrg = (DynamicObject)getModel().getValue(CREATEORG);
        // region 保存并新增保存 判断是否可以新增，控制视图是否存在，主组织是否在控制视图内
        if (BTN_SAVE.equals(key) || BTN_SAVE_NEW.equals(key)) {
            // The save checks run in a fixed order: control view, then create org, then
            // membership. Each failure cancels the click, and the first two also stop further
            // checks.
            DynamicObject ctrlView = (DynamicObject)getModel().getValue("ctrlview");
            if (null == ctrlView) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("控制视图为空，不能保存数据。", "AssistantGroupEdit_12", BOS_BD_FORMPLUGIN));
                evt.setCancel(true);
                return;
            }

            if (null == createOrg) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("创建组织不存在，不能保存数据。", "AssistantGroupEdit_11", BOS_BD_FORMPLUGIN));
                evt.setCancel(true);
                return;
            }

            // The membership test loads every org of the chosen view, including its sub-orgs, and
            // looks for the create org's pk.
            if (!this.isCreateOrgInCtrlView((Long)createOrg.getPkValue(), (Long)ctrlView.getPkValue())) {
                this.getView().showErrorNotification(ResManager.loadKDString("创建组织不在控制视图内，保存失败。",
                    "AssistantGroupEdit_0", BOS_BD_FORMPLUGIN));

                evt.setCancel(true);
            }
        }
        // endregion
        else if (ORGCHANGE.equals(key)) {
            // A transfer needs a create org on the model, because showOrgChange later reads its pk
            // without a null check.
            if (StringUtils.isBlank(createOrg)) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("待转让数据的创建组织不存在，请联系管理员。", "AssistantGroupEdit_10", BOS_BD_FORMPLUGIN));
                evt.setCancel(true);
                return;
            }


            // region 管理权转让权限判断
            String opOrg = (String)this.getView().getFormShowParameter().getCustomParam(CREATEORG);
            // Permission is checked against the createOrg form parameter, not the model value. A
            // blank parameter counts as no permission and cancels the click.
            if (StringUtils.isBlank(opOrg)
                || !AssistantLisUtil.validateUserPerm(this, "4730fc9f000000ac", Long.parseLong(opOrg),
                    ASSISTANT_GROUP_ENTITYID)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“辅助资料分类”的“管理权转让”权限，请联系管理员。",
                    "AssistantGroupEdit_1", BOS_BD_FORMPLUGIN));
                evt.setCancel(true);
                return;
            }
            // endregion

        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        // The page-cache flag set here stops beforeClosed from returning a node id to the parent.
        if (IMPORT.equals(key)) {
            // 代表点击了引入按钮
            this.getPageCache().put("isbatchinput", "true");
        } else if (ORGCHANGE.equals(key)) {
            showOrgChange();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Changing the business cloud clears parent, so a parent from another cloud cannot stay on
        // the group.
        String property = e.getProperty().getName();
        if (FBIZCLOUDID.equals(property)) {
            // 切换业务云时清空上级
            this.getModel().setValue("parent", null);
        }

        if (CTRLVIEW.equals(property)) {
            // region 控制视图及策略的关联改变
            // 当控制视图赋空值，集团管控框不可设置
            Object view = this.getModel().getValue(CTRLVIEW);
            // Clearing the control view both disables and unchecks the group-control box, so no
            // stale true value is saved.
            if (Objects.isNull(view)) {
                this.getView().setEnable(Boolean.FALSE, GROUP_CONTROL);
                this.getModel().setValue(GROUP_CONTROL, Boolean.FALSE);
                return;
            }
            // 当控制策略为私有，集团管控框不可设置
            boolean isPrivate = "7".equals(this.getModel().getValue(CTRLSTRATEGY));
            DynamicObject viewObj = (DynamicObject) view;
            Long rootOrgId = AssistantLisUtil.getRootOrgIdByView(viewObj.getLong("id"));
            String createOrgId = (String) this.getView().getFormShowParameter().getCustomParam(CREATEORG);
            // Group control stays possible only when the createOrg parameter equals the view's
            // root org. A "7" strategy, or a different org, forces the box off and unchecks it.
            if (StringUtils.isNotEmpty(createOrgId) && rootOrgId.toString().equals(createOrgId)) {
                if (isPrivate) {
                    this.getView().setEnable(Boolean.FALSE, GROUP_CONTROL);
                    this.getModel().setValue(GROUP_CONTROL, Boolean.FALSE);
                } else {
                    this.getView().setEnable(Boolean.TRUE, GROUP_CONTROL);
                }
            } else {
                // 当分组的控制组织不等于创建组织，集团管控框不可设置
                this.getModel().setValue(GROUP_CONTROL, Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, GROUP_CONTROL);
            }
            // endregion
        } else if (CTRLSTRATEGY.equals(property)) {
            
            // region 关联改变判断
            // 当分组的控制组织等于创建组织，集团管控可启用
            boolean isRootOrg = false;

            Object view = this.getModel().getValue(CTRLVIEW);
            if (!Objects.isNull(view)) {
                DynamicObject viewObj = (DynamicObject) view;
                Long rootOrgId = AssistantLisUtil.getRootOrgIdByView(viewObj.getLong("id"));
                String createOrgId = (String) this.getView().getFormShowParameter().getCustomParam(CREATEORG);
                isRootOrg = StringUtils.isNotEmpty(createOrgId) && rootOrgId.toString().equals(createOrgId);
            }

            // The new strategy comes from the first change-set entry, because the model may not
            // yet reflect it when this rule is evaluated.
            ChangeData changeData = e.getChangeSet()[0];
            // For example, when the createOrg parameter equals the root org and the new strategy
            // is "1", the box is enabled. With "7", or with no view, it is disabled and set to
            // false.
            if (isRootOrg && !"7".equals(changeData.getNewValue())) {
                this.getView().setEnable(Boolean.TRUE, GROUP_CONTROL);
            } else {
                this.getView().setEnable(Boolean.FALSE, GROUP_CONTROL);
                // 清空集团管控框
                this.getModel().setValue(GROUP_CONTROL, Boolean.FALSE);
            }
            // endregion
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate)args.getSource();
            // The original operation key is preferred when the option carries one, so a save
            // reached through another operation key still closes the form.
            String opKey = operate.getOption().getVariableValue("oriOperationKey", operate.getOperateKey());
            // 当操作的是保存且操作成功时，关闭单据
            if (StringUtils.equalsIgnoreCase(opKey, OP_SAVE)) {
                if (args.getOperationResult().isSuccess()) {
                    this.getView().close();

                }
            }
        }
    }



    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        // When import was clicked the flag is non-empty, and no node id is sent back.
        Object isbatchinput = this.getPageCache().get("isbatchinput");
        if (ObjectUtils.isEmpty(isbatchinput)) {
            String nodeId = "";
            Object parentObj = this.getModel().getDataEntity().get("parent");
            // A parent group takes priority. Without one, the business cloud gives a node id such
            // as "cloud_12"; with neither, nodeId stays empty and nothing is returned.
            if (ObjectUtils.isEmpty(parentObj)) {
                parentObj = this.getModel().getDataEntity().get(FBIZCLOUDID);
                if (parentObj != null) {
                    nodeId = PREFIX_CLOUD + ((DynamicObject)parentObj).getPkValue();
                }
            } else {
                nodeId = ((DynamicObject)parentObj).getPkValue().toString();
            }

            if (StringUtils.isNotBlank(nodeId)) {
                this.getView().returnDataToParent(nodeId);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Return data may be absent or may lack targetorg, and in either case createorg is left
        // unchanged.
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
        Object targetOrg = returnData == null ? null : returnData.get("targetorg");
        if (targetOrg == null || StringUtils.isBlank(targetOrg)) {
            return;
        }

        // 管理权转让返回后回填创建组织

        this.getModel().setValue("createorg", Long.parseLong(targetOrg.toString()));

        // The view is refreshed so the reassigned create org shows on the form at once.
        this.getView().updateView();

    }

    /**
     * 验证主组织是否在控制视图内
     */
    private boolean isCreateOrgInCtrlView(long orgId, long viewId) {
        // region 控制视图组织内容判断
        List<Long> ids = OrgUnitServiceHelper.getAllOrgByViewId(viewId, true);
        // The true argument includes the view's sub-orgs in the list that is searched.
        return ids.contains(orgId);
        // endregion
    }

    /**
     * 只要该分组下有资料使用，就不能修改控制视图及控制策略
     *
     * @return 返回结果
     *
     */
    private boolean enableChangeStrategy() {
        // An unsaved group has no pk and so cannot be referenced, which leaves the view and
        // strategy fields editable.
        Object pkId = this.getModel().getDataEntity().getPkValue();
        if (pkId == null) {
            return false;
        }

        SqlBuilder builder = new SqlBuilder();
        // At most one row is read, because only the existence of any entry with this fgroupid
        // matters.
        builder.append("select top 1 fgroupid from t_bas_assistantdataentry where ");
        builder.append("fgroupid = ?", pkId);

        // The data set is opened in try-with-resources so that it is closed after hasNext is read.
        try (DataSet ds = DB.queryDataSet(AssistantTreeListEdit.class.getName(), DBRoute.basedata, builder)) {
            return ds.hasNext();
        }
    }

    // region 管理权转让
    private void showOrgChange() {
        // 弹出管理权转让界面，传入创建组织参数
        Object groupPk = this.getView().getModel().getDataEntity().getPkValue();
        // Without a pk there is no saved group to transfer, so the popup is not opened.
        if (StringUtils.isBlank(groupPk)) {
            return;
        }

        long groupId = Long.parseLong(groupPk.toString());

        // 当资料被集团管控时，不能管理权转让
        boolean isGroupControl = AssistantLisUtil.isGroupControl(groupId);
        // Group-controlled data must have that box unchecked before a transfer; otherwise only a
        // tip is shown.
        if (isGroupControl) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("“集团管控”的资料不能进行管理权转让，如需转让，请先去除集团管控的勾选。",
                            "AssistantGroupEdit_2", BOS_BD_FORMPLUGIN));
            return;
        }

        DynamicObject createOrg = (DynamicObject)this.getModel().getValue(CREATEORG);
        // The current create org's pk is sent to the transfer form as the source org.
        Long sourceOrg = (Long)createOrg.getPkValue();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ORG_PERM_CHANGE_ENTITYID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("groupId", groupPk.toString());
        showParameter.setCustomParam(CREATEORG, sourceOrg);
        // The single group id is wrapped in a mutable ArrayList before it is passed as the ids
        // parameter.
        showParameter.setCustomParam("ids", new ArrayList<>(Collections.singletonList(groupId)));
        showParameter.setCustomParam("entityId", ASSISTANT_GROUP_ENTITYID);
        showParameter.setCustomParam("fromAssistantGroup", "true");

        // The callback is keyed by the transfer button id, and closedCallBack reads the chosen
        // target org from the return data.
        showParameter.setCloseCallBack(new CloseCallBack(this, ORGCHANGE));

        this.getView().showForm(showParameter);
    }

    // endregion
}
