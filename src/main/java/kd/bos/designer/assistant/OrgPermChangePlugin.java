/*
 * Drives a dialog that moves either selected assistant data details or a whole assistant data
 * group to a target org. When the page is created, it reads the original org and group id from the
 * show parameters and ties the target-org picker to the group's control view. Before the org F7
 * opens, it narrows the candidate orgs. On save, it validates through OrgPermChangeService, then
 * performs the change, logs it and refreshes or closes the parent views. The detail path may stop
 * at a confirm box, and confirmCallBack resumes it only after the user answers Yes. Every step
 * reads the same page custom params (groupId, entityId, ids, allIds, createOrg) and the oriorg and
 * targetorg model fields.
 */
package kd.bos.designer.assistant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * <p>转让或调整组织
 * <ol>
 *     <li>当调整对象为辅助资料明细：校验参数，按组织关系确认后，转让或调整所选明细的组织；
 *     </li>
 *     <li>当调整对象为辅助资料类别：校验参数及类别适用范围后，转让或调整类别的组织；
 *     </li>
 * </ol>
 *
 */
public class OrgPermChangePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
    /**
     * The two entity keys are compared with the entityId custom param; the detail key selects the
     * per-item path, and anything else selects the group path.
     */
    private static final String ENTITY_ASSISTANT_DATA = "bos_assistantdata_detail";
    private static final String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";
    private static final String TARGET_ORG = "targetorg";
    private static final String GROUP_ID = "groupId";
    private static final String ENTITY_ID = "entityId";
    private static final String CTRL_VIEW = "ctrlview";
    /**
     * Dotted property paths into the group's referenced control view, read through DynamicObject
     * getters.
     */
    private static final String CTRL_VIEW_NUMBER = "ctrlview.number";
    private static final String CTRL_VIEW_ID = "ctrlview.id";
    private static final String BOS_DESIGNER_PLUGIN = "bos-bd-formplugin";
    private static final String CONFIRM_ORGCHANGE = "confirmOrgChange";
    private static final String ORIORG = "oriorg";

    @Override
    public void initialize() {
        // Registers the save button so that click is invoked for it.
        this.addClickListeners(new String[]{"save"});

        //注册组织F7选择事件的监听器
        OrgEdit org = (OrgEdit) this.getView().getControl(TARGET_ORG);
        // Makes this plugin the listener, so beforeF7Select runs whenever the targetorg picker is
        // about to open.
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // After the base setup, createOrg is copied into oriorg; beforeF7Select later removes it
        // from the candidates, and click passes it to the org-relation check.
        super.afterCreateNewData(e);

        //获取原始组织
        this.getModel().setValue(ORIORG,this.getView().getFormShowParameter().getCustomParam("createOrg"));

        //完成类别过滤
        String groupId = (String)this.getView().getFormShowParameter().getCustomParam(GROUP_ID);
        // Without a group id, both targetorg and save are disabled, so no org can be picked and
        // click cannot reach the service calls.
        if (StringUtils.isBlank(groupId)) {
            this.getView().setEnable(false,new String[] {TARGET_ORG,"save"});
            this.getView().showTipNotification(ResManager.loadKDString("无法获取类别信息，请联系管理员。", "OrgPermChangePlugin_assistant_10", BOS_DESIGNER_PLUGIN));
            return;
        }

        // The group id must be numeric text, because Long.parseLong throws NumberFormatException
        // otherwise.
        DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(groupId), ENTITY_ASSISTANT_GROUP);

        // A missing group, or a group with no control view, disables the same two controls,
        // because the picker cannot be scoped.
        if (null == group || null == group.get(CTRL_VIEW)) {
            this.getView().setEnable(false,new String[] {TARGET_ORG,"save"});
            this.getView().showTipNotification(ResManager.loadKDString("无法获取类别信息，或者类别视图不存在，请联系管理员。", "OrgPermChangePlugin_assistant_11", BOS_DESIGNER_PLUGIN));
            return;
        }

        String view = group.getString(CTRL_VIEW_NUMBER);
        OrgEdit orgEdit = (OrgEdit) this.getControl(TARGET_ORG);
        // Passes the control-view number to the org field, so the picker works within that view.
        orgEdit.setOrgFunc(view);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the targetorg field is handled, and the group is reloaded from the cache with the
        // same groupId custom param.
        if (TARGET_ORG.equals(event.getProperty().getName())) {
            String groupId = (String) this.getView().getFormShowParameter().getCustomParam(GROUP_ID);
            DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(groupId), ENTITY_ASSISTANT_GROUP);
            String view = group.getString(CTRL_VIEW_NUMBER);

            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            // The view number is also handed to the list form through orgViewSchemeNumber.
            param.setCustomParam("orgViewSchemeNumber", view);

            // 组织切换
            Object entityId = this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
            // For a group transfer, only the view scoping applies; the org restrictions below are
            // for details only.
            if (!ENTITY_ASSISTANT_DATA.equals(entityId)) {
                return;
            }

            // 选择组织切换的范围
            long groupCreatorId = (long) group.getDynamicObject("createorg").getPkValue();
            // 如果类型是全集团全局的，则不能进行组织转让
            if(groupCreatorId == 0){
                // A createorg primary key of 0 marks a group-wide global group; the filter 1 != 1
                // matches no row, so the tree shows nothing and no target can be chosen.
                param.getTreeFilterParameter().getQFilters().add(new QFilter("1","!=","1"));
                return;
            }
            // Wrapped in an ArrayList because the subordinate lookup takes a list of root orgs.
            List<Long> orgIds = new ArrayList<>(Collections.singletonList(groupCreatorId));

            // Collects the creator's subordinate orgs within the control view into a HashSet,
            // which collapses duplicates and allows removal below.
            Set<Long> allOrgIds = new HashSet<>(OrgUnitServiceHelper.getAllSubordinateOrgs(group.getLong(CTRL_VIEW_ID), orgIds, true));
            // 组织切换时，目标组织排除原组织
            Object srcOrg = this.getModel().getValue(ORIORG);
            // Excludes the current org; for example, with creator 100, subordinates {100, 101,
            // 102} and original org 101, the list filter becomes id in {100, 102}.
            if (null != srcOrg) {
                allOrgIds.remove((Long) ((DynamicObject) srcOrg).getPkValue());
            }

            param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", allOrgIds));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();

        // Other clickable controls are ignored.
        if(!"save".equals(control.getKey()))
            return;

        DynamicObject originalOrg = (DynamicObject) this.getModel().getValue(ORIORG);
        DynamicObject org = (DynamicObject) this.getModel().getValue(TARGET_ORG);
        String groupId = (String) this.getView().getFormShowParameter().getCustomParam(GROUP_ID);
        // ids holds the rows explicitly selected by the caller; it may be null or empty.
        List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");

        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);

        // The detail entity uses the per-item path with an optional confirm; every other entityId
        // is treated as a group change.
        if(ENTITY_ASSISTANT_DATA.equals(entityId)) {
            // 参数校验
            String msg = OrgPermChangeService.paramValidate(org, ids, groupId);
            // The service returns a non-blank message on failure, which is shown as a tip, and
            // nothing is changed.
            if (StringUtils.isNotBlank(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }

            // 获取辅助资料明细的组织关系规则
            msg = OrgPermChangeService.getConfirmMsgByOrgRelation(originalOrg, org, groupId);
            // A non-blank message means the org relation needs the user's consent; the change is
            // deferred to confirmCallBack under the CONFIRM_ORGCHANGE id.
            if (StringUtils.isNotBlank(msg)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_ORGCHANGE, this);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
                return;
            }
            // 辅助资料明细转让或调整组织
            OrgPermChangeService.assistantDetailOrgChange(org, ids);

            // 成功后回调处理
            doAfterOrgChange();
        } else {
            // 更新类别对应的明细所需组织
            // 如果传入了id集合，则要通过id来处理
            List<Long> allIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("allIds");
            // Explicit selections take priority over the whole group; for example, ids [5, 6] with
            // allIds [1..9] processes only 5 and 6.
            if (!CollectionUtils.isEmpty(ids)) {
               allIds = ids;
            }
            // 参数校验
            String msg = OrgPermChangeService.paramValidate(org, allIds, groupId);
            if (StringUtils.isNotBlank(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            // 类别适用范围校验
            msg = OrgPermChangeService.overRangValidate(Long.valueOf(groupId), org);
            // Rejects a target org that falls outside the group's applicable range before anything
            // is written.
            if (StringUtils.isNotBlank(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            // The change runs only after both checks return blank messages.
            OrgPermChangeService.assistantGroupOrgChange(org, allIds, groupId);

            // 成功后回调处理
            doAfterOrgGroupChange();
        }
    }

    // 转让或调整组织成功后，对涉及的界面进行刷新
    private void doAfterOrgGroupChange() {
        // The parent page is the group editor; its own parent page is the tree list, so two levels
        // are walked up.
        String pageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(pageId);
        // With no parent view, the method returns early and this dialog stays open.
        if (parentView == null) {
            return;
        }
        // 树型分组父界面
        String listPageId = parentView.getFormShowParameter().getParentPageId();
        // The list view may be absent, in which case the notification, root focus and log are
        // skipped.
        AbstractListView listView = (AbstractListView) parentView.getViewNoPlugin(listPageId);

        if (null != listView) {
            listView.showSuccessNotification(ResManager.loadKDString("操作成功。", "OrgPermChangePlugin_assistant_2", BOS_DESIGNER_PLUGIN));
            ITreeListView treeView = listView.getTreeListView();
            // Refocuses the root node so the tree is redisplayed from the top after the change.
            treeView.focusRootNode();

            // 日志记录，对更新成功的编码记录日志
            String groupNumber = (String) parentView.getModel().getValue("number");
            // A log entry is written only when the group editor has a non-empty number.
            if (StringUtils.isNotEmpty(groupNumber)) {
                String opName = ResManager.loadKDString("管理权转让", "OrgPermChangePlugin_assistant_8", BOS_DESIGNER_PLUGIN);
                String description = String.format(ResManager.loadKDString("编码%s，管理权转让成功", "OrgPermChangePlugin_assistant_9", BOS_DESIGNER_PLUGIN), groupNumber);
                String appId = this.getView().getFormShowParameter().getAppId();
                // The current request org id is recorded as the acting org.
                BDCtrlLogServiceHelper.saveLog(appId, ENTITY_ASSISTANT_GROUP, opName, RequestContext.get().getOrgId(), description);
            }
        }

        // The parent is closed first, then the queued actions of the parent and list views are
        // sent through this view, and this dialog closes last.
        parentView.close();
        this.getView().sendFormAction(parentView);
        this.getView().sendFormAction(listView);
        this.getView().close();

    }

    // 转让或调整组织成功后，对涉及的界面进行刷新
    private void doAfterOrgChange() {
        // 获取界面层级
        String pageId = this.getView().getFormShowParameter().getParentPageId();
        // With no parent view, nothing is notified or logged, and this dialog simply closes.
        if (null == this.getView().getViewNoPlugin(pageId)) {
            this.getView().close();
            return;
        }
        IFormView view = this.getView().getViewNoPlugin(pageId);
        view.showSuccessNotification(ResManager.loadKDString("操作成功。", "OrgPermChangePlugin_assistant_2", BOS_DESIGNER_PLUGIN));
        // Sends the parent's success notification through this view's response.
        this.getView().sendFormAction(view);

        // 日志记录，对更新成功的编码记录日志
        List<BaseDataCtrlLog> logList = new ArrayList<>(1);

        // 从父界面获取缓存的日志所需编码
        String logNumberStr = view.getPageCache().get("logNumbers");
        // logNumbers is a JSON list cached by the parent page; each number gives one log entry,
        // and all entries are saved in one batch, so an absent cache writes no log.
        if (StringUtils.isNotEmpty(logNumberStr)) {
            List<String> logNumbers = (List<String>) SerializationUtils.fromJsonString(logNumberStr, List.class);

            for (String logNumber : logNumbers) {
                String description = String.format(ResManager.loadKDString("编码%s，管理权转让成功", "OrgPermChangePlugin_assistant_9", BOS_DESIGNER_PLUGIN), logNumber);
                BaseDataCtrlLog log = new BaseDataCtrlLog("basedata", ENTITY_ASSISTANT_DATA, "orgchange", RequestContext.get().getOrgId(), description);
                logList.add(log);
            }
            BDCtrlLogServiceHelper.saveLogBatch(logList);
        }

        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        if(ENTITY_ASSISTANT_GROUP.equals(entityId)) {
            // 返回选中的组织
            Map<String, Object> returnData = new HashMap<>(1);
            // For a group change, the chosen org's primary key is returned under targetorg, or an
            // empty map if none was chosen, and the list refresh below is skipped.
            DynamicObject org = (DynamicObject) this.getModel().getValue(TARGET_ORG);
            if (org != null)
                returnData.put(TARGET_ORG, org.getPkValue());

            this.getView().returnDataToParent(returnData);
            return;
        }

        // A ListView parent refreshes its billlistap list; any other parent is redrawn with
        // updateView.
        if (this.getView().getParentView() instanceof ListView) {
            ListView listView = (ListView) this.getView().getParentView();
            BillList billList = (BillList) listView.getControl("billlistap");
            billList.refresh();
        } else {

            this.getView().getParentView().updateView();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String key = event.getCallBackId();
        // 确认框选择确定时的操作
        if (CONFIRM_ORGCHANGE.equals(key) && event.getResult() == MessageBoxResult.Yes) {
            // Resumes the detail change that click deferred, but only for this callback id and a
            // Yes result; any other answer leaves the data unchanged.
            List<Long> allIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("allIds");
            DynamicObject org = (DynamicObject) this.getModel().getValue(TARGET_ORG);

            // 辅助资料明细转让或调整组织
            OrgPermChangeService.assistantDetailOrgChange(org, allIds);

            // 成功后回调处理
            doAfterOrgChange();
        }
    }
}
