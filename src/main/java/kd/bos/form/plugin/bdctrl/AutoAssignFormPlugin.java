/*
 * Drives the edit form of an automatic assignment plan for base data: the header takes its entity
 * and app from the form's show parameters, and the plandetail entry grid holds, per row, an assign
 * org, use orgs, a data filter scheme and a use-org filter scheme. beforeBindData fills the plan
 * number and the hyperlink texts; hyperlink clicks open child forms whose close callbacks write
 * the chosen scheme back into the clicked row. Toolbar clicks are gated in beforeItemClick before
 * itemClick acts. Saving needs save and audit event definitions plus subscriptions that run
 * kd.bos.bd.subscribe.BaseDataAutoAssignPlugin; when any are missing a confirm dialog creates them
 * and then saves the plan in confirmCallBack. The page cache carries the clicked row index between
 * hyperLinkClick and closedCallBack, and a flag that stops propertyChanged from asking again when
 * the ctrlstrategy change is rolled back.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.pojo.CtrlStrategyEnum;
import kd.bos.bd.service.AutoAssignService;
import kd.bos.bd.validator.AutoAssignValidator;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 基础资料自动分配方案插件
 *
 */
public class AutoAssignFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, EntryGridBindDataListener, BeforeF7SelectListener
{
    private static final Log LOGGER = LogFactory.getLog(AutoAssignFormPlugin.class);
    /**
     * Resource project key passed to every ResManager.loadKDString call in this class, so the
     * localized texts resolve from one resource bundle.
     */
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    private static final String USE_ORG_ID = "useOrgId";
    private static final String USE_ORG = "useorg";
    private static final String ENTITY_NUMBER = "entityNumber";
    /**
     * First plan number given out when the entity has no stored plan number starting with the
     * prefix below; the prefix is cut off before the rest is parsed as an integer.
     */
    private static final String DEFAULT_NUMBER = "Auto-000001";
    private static final String DEFAULT_NUMBER_PREFIX = "Auto-";
    private static final String ASSIGN_ORG_ID = "assignOrgId";
    private static final String ITEM_BATCH_ADD = "batchadd";
    private static final String ADD_ROW = "addrow";
    private static final String DEL_ROW = "delrow";
    private static final String PLAN_DETAIL = "plandetail";
    private static final String FILTER_CONDITION = "filterCondition";
    private static final String FILTER_SELECT = "filterselect";
    private static final String FILTER_SELECT_ORG = "useorgfilter";
    private static final String PREVIEW = "preview";
    private static final String ORG_PREVIEW = "orgpreview";
    private static final String ORG_FILTER_SCHEME = "orgfilterscheme";
    private static final String ORG_FILTER_SCHEME_ID = "orgfilterscheme.id";
    private static final String RETURN_CALLBACK_ID = "returnFilterConditionId";
    private static final String RETURN_ORG_CALLBACK_ID = "returnOrgFilterSchemeId";
    private static final String ENTITY_ID = "entityId";
    private static final String APP_ID = "appId";
    private static final String BAR_ASSIGN = "bar_assign";
    private static final String BAR_SAVE = "bar_save";
    private static final String ENTITY_FILTER_CONDITION = "bd_filtercondition";
    private static final String ENTITY_ORG_FILTER_SCHEME = "bd_org_filterscheme";
    private static final String ENTITY_ORG = "bos_org";
    private static final String ENABLE = "enable";
    private static final String DISABLE = "disable";
    /**
     * Permission item passed to getAllPermOrgs when collecting the orgs the current user may pick
     * as assign org.
     */
    private static final String QUERY_PERM = "47150e89000000ac";
    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
    private static final String VIEW_ID = "view.id";
    private static final String FIELD_ORG = "org";
    private static final String FIELD_ORG_ID = "org.id";
    private static final String FIELD_IS_CTRL_UNIT = "isCtrlUnit";
    private static final String REMARK = "remark";
    private static final String IS_CONCLUDE = "isconclude";
    private static final String BILL_STATUS = "bill_status";
    private static final String TASK_CLOSE_CALL_BACK = "taskCloseCallBack";
    private static final String AUTO_ASSIGN_PLAN_ID = "autoAssignPlanId";
    private static final String ORG_ENTITY = "bos_org";
    private static final String ADD_SUBSCRIBE_CONFIRM = "add_subscribe_confirm";
    private static final String ENTITY = "entity";
    private static final String OPERATION = "operation";
    private static final String DOT = ".";
    private static final String SAVE = "save";
    private static final String AUDIT = "audit";
    private static final String EVT_EVENT = "evt_event";
    private static final String EVT_SUBSCRIPTION = "evt_subscription";
    /**
     * Stored in the subscription's service field, next to the servicenumber executePlugin, when
     * subscriptions are generated.
     */
    private static final Long SERVICE_EXECUTE_PLUGIN = 904236026388547584L;
    private static final String EXECUTE_PLUGIN_NUMBER = "executePlugin";
    private static final String EVENT = "event";
    private static final String OPERATE_NUMBER = "opernumber";
    private static final String BASE_DATA_ID = "fbasedataid";
    private static final String STATUS = "status";
    private static final String TRUE_VALUE = "1";
    private static final String FALSE_VALUE = "0";
    private static final String ROW_INDEX = "rowIndex";
    /**
     * Permission items checked with checkPermission before generated event definitions and
     * subscriptions are saved.
     */
    private static final String EVT_EVENT_MODIFY_PERM_ITERM = "4715a0df000000ac";
    private static final String EVT_SUBSCRIPTION_PERM_ITERM = "0=KX5+QVF5+R";
    private static final String ORG_VIEW_NUMBER = "orgViewSchemeNumber";
    private static final String FBASEDATAID_ID = "fbasedataid_id";
    private static final String PK_ID = "pkid";
    /**
     * Used both as the confirm callback id for clearing use orgs and as a page cache key;
     * repealSetCtrlStrategy sets it so that the next ctrlstrategy change event skips the confirm.
     */
    private static final String CLEAN_USE_ORG_CONFIRM = "clean_use_org_confirm";
    /**
     * 查看分配结果按钮
     */
    private static final String BAR_VIEW_RESULT = "bar_viewresult";
    private static final String NEW_ENTRY = "newentry";
    private static final String PROP_NAME = "name";
    /**
     * Page cache key holding the row index whose use-org filter scheme form is open;
     * closedCallBack reads it because that form returns only the scheme.
     */
    private static final String CACHE_CLICK_INDEX = "clickIndex";
    private static final String PARAM_CTRL_STRATEGY = "ctrlStrtgy";
    private static final String PARAM_ORG_VIEW_NUMBER = "orgViewSchemeNumber";

    /**
     * The two toolbar keys and the batchadd and bar_assign keys all route to beforeItemClick and
     * itemClick; the grid gets hyperlink and bind listeners, and both org fields route their F7
     * lookups to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e)
    {
        this.addItemClickListeners("advcontoolbarap", "tbmain", ITEM_BATCH_ADD, BAR_ASSIGN);
        this.addClickListeners(FILTER_SELECT, FILTER_SELECT_ORG, PREVIEW, ORG_PREVIEW);
        EntryGrid planDetail = this.getView().getControl(PLAN_DETAIL);
        planDetail.addHyperClickListener(this);
        planDetail.addDataBindListener(this);
        BasedataEdit assignOrg = this.getView().getControl(ASSIGN_ORG_ID);
        BasedataEdit useOrg = this.getView().getControl(USE_ORG);
        assignOrg.addBeforeF7SelectListener(this);
        useOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);
        // The entityNumber custom parameter is copied into the entityId field, so the plan always
        // targets the entity the form was opened for, even when a stored plan is reloaded.
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        String appId = (String) this.getView().getFormShowParameter().getCustomParam(APP_ID);
        this.getModel().setValue(ENTITY_ID, entityId);
        this.getModel().setValue(APP_ID, appId);
        // Only a missing or empty number gets a generated one, so existing plans keep their
        // number.
        if (null == this.getModel().getValue("number") || StringUtils.isEmpty(String.valueOf(this.getModel().getValue("number"))))
        {
            String number = getAutoIncrementNumber(entityId);
            this.getModel().setValue("number", number);
        }
        EntryGrid planDetail = this.getView().getControl(PLAN_DETAIL);
        DynamicObject[] rowDataArr = planDetail.getEntryData().getDataEntitys();
        // An empty grid returns early, which also avoids an "in" query with an empty id list.
        if (rowDataArr.length == 0)
        {
            return;
        }
        List<Long> filterConditionIds = new ArrayList<>(rowDataArr.length);
        for (DynamicObject rowData : rowDataArr)
        {
            filterConditionIds.add(rowData.getLong(FILTER_CONDITION));
        }
        // One query resolves the names of all referenced filter schemes; rows whose scheme id
        // finds no record fall back to the prompt text below.
        DynamicObjectCollection filterConditions = QueryServiceHelper.query(ENTITY_FILTER_CONDITION, getSelectField("id", PROP_NAME), new QFilter[]{new QFilter("id", "in", filterConditionIds)});
        Map<Long, String> filterConditionNameMap = new HashMap<>(rowDataArr.length);
        filterConditions.forEach(filterCondition -> filterConditionNameMap.put(filterCondition.getLong("id"), filterCondition.getString(PROP_NAME)));
        DynamicObjectCollection doc = this.getModel().getEntryEntity(PLAN_DETAIL);
        // The grid rows and the model entry collection are walked with one index, so both must
        // hold the same rows in the same order.
        for (int i = 0; i < rowDataArr.length; i++)
        {
            String selectCondition = filterConditionNameMap.get(rowDataArr[i].getLong(FILTER_CONDITION));
            if (null != selectCondition)
            {
                doc.get(i).set(FILTER_SELECT, selectCondition);
            }
            else
            {
                doc.get(i).set(FILTER_SELECT, getSelectPlanMsg());
            }
            // Presence is tested on the grid row but the name is read from the model row at the
            // same index.
            if (null != rowDataArr[i].get(ORG_FILTER_SCHEME))
            {
                DynamicObject orgFilterScheme = doc.get(i).getDynamicObject(ORG_FILTER_SCHEME);
                doc.get(i).set(FILTER_SELECT_ORG, orgFilterScheme.getString("name"));
            }
            else
            {
                doc.get(i).set(FILTER_SELECT_ORG, getSelectPlanMsg());
            }
            // The two preview columns are display text for the hyperlinks, so they are refilled on
            // every bind.
            doc.get(i).set(PREVIEW, getPreviewMsg());
            doc.get(i).set(ORG_PREVIEW, getPreviewMsg());
        }
    }

    /**
     * Takes the textually highest number that starts with Auto- for this entity, parses the digits
     * after the prefix, adds one and left-pads to six digits. Example: stored Auto-000041 parses
     * to 41, becomes 42 and yields Auto-000042; a value of 1000000 or more is used unpadded, as in
     * Auto-1000000.
     */
    private String getAutoIncrementNumber(String entityId)
    {
        String sql = "select top 1 fNumber from t_bd_autoAssign where fEntityId = ? and fNumber like 'Auto-%' order by fNumber desc;";
        String number = DB.query(DBRoute.base, sql, new Object[]{entityId}, resultSet -> {
            if (resultSet.next())
            {
                return resultSet.getString(1);
            }
            return null;
        });
        // No stored number, or an empty one, yields Auto-000001.
        if (StringUtils.isEmpty(number))
        {
            return DEFAULT_NUMBER;
        }
        int oldNum = 0;
        try
        {
            // The prefix is five characters, so Auto-000041 leaves "000041" for parsing; a tail
            // such as letters throws and the fallback scan below is used.
            oldNum = Integer.parseInt(number.substring(DEFAULT_NUMBER_PREFIX.length()));
        }
        catch (NumberFormatException e)
        {
            LOGGER.error(ResManager.loadKDString("AutoAssignFormPlugin，编码不是整型，重新获取", "AutoAssignFormPlugin_2", SYSTEM_TYPE), e);
            oldNum = getOldNum(entityId);
        }
        catch (StringIndexOutOfBoundsException e)
        {
            LOGGER.error("AutoAssignFormPlugin.getAutoIncrementNumber:number is StringIndexOutOfBounds, try get again.", e);
            // getOldNum returns 0 when nothing parses, and the increment below then turns that
            // into Auto-000001.
            oldNum = getOldNum(entityId);
        }
        oldNum++;
        String newNumStr;
        // Padding example: 7 has one digit, so five zeros are added, giving 000007.
        if (String.valueOf(oldNum).length() < 6)
        {
            int zeroNum = 6 - String.valueOf(oldNum).length();
            StringBuilder sbd = new StringBuilder();
            for (int i = 0; i < zeroNum; i++)
            {
                sbd.append('0');
            }
            newNumStr = sbd.append(oldNum).toString();
        }
        else
        {
            newNumStr = String.valueOf(oldNum);
        }
        return DEFAULT_NUMBER_PREFIX + newNumStr;
    }

    /**
     * 最大编码解析失败时，取第一个可解析的编码序号
     *
     * @param entityId 实体标识
     * @return int
     */
    private static int getOldNum(String entityId)
    {
        // Reads every Auto- number for the entity in textual descending order and keeps the first
        // whose tail parses; unparsable entries are only logged. Example: rows Auto-X9 then
        // Auto-000012 give 12. No rows, or no parsable row, give 0.
        int oldNum = 0;
        String sql = "select fNumber from t_bd_autoAssign where fEntityId = ? and fNumber like 'Auto-%' order by fNumber desc;";
        List<String> numberList = DB.query(DBRoute.base, sql, new Object[]{entityId}, resultSet -> {
            List<String> tempNumberList = new ArrayList<>(10);
            while (resultSet.next())
            {
                tempNumberList.add(resultSet.getString(1));
            }
            return tempNumberList;
        });
        if (CollectionUtils.isEmpty(numberList))
        {
            return oldNum;
        }
        for (String number : numberList)
        {
            try
            {
                oldNum = Integer.parseInt(number.substring(DEFAULT_NUMBER_PREFIX.length()));
                break;
            }
            catch (NumberFormatException e)
            {
                LOGGER.error(ResManager.loadKDString("AutoAssignFormPlugin.getOldNum，编码不是整型，重新获取", "AutoAssignFormPlugin_3", SYSTEM_TYPE), e);
            }
            catch (StringIndexOutOfBoundsException e)
            {
                LOGGER.error("AutoAssignFormPlugin.getOldNum:number is StringIndexOutOfBounds, get last one.", e);
            }
        }
        return oldNum;
    }

    private Long getUseOrgId()
    {
        Long useOrgId = null;
        Object orgId = this.getView().getFormShowParameter().getCustomParam(USE_ORG_ID);
        // Only an Integer or Long custom parameter is accepted; any other type, or no parameter,
        // gives null, which is passed on as the useOrgId of the filter scheme form.
        if (orgId instanceof Integer || orgId instanceof Long)
        {
            useOrgId = Long.valueOf(orgId.toString());
        }
        return useOrgId;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt)
    {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        EntryGrid planDetail = this.getView().getControl(PLAN_DETAIL);
        switch (key)
        {
            case ADD_ROW:
                // Adding a row is cancelled once the grid's end index has reached 20, with a tip
                // naming that limit.
                int maxRow = 20;
                if (planDetail.getEntryData().getEndIndex() >= maxRow)
                {
                    evt.setCancel(true);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("最多只能添加%s行数据。", "AutoAssignFormPlugin_4", SYSTEM_TYPE), maxRow));
                }
                break;
            // Batch add needs exactly one selected row; zero or several cancel the click with a
            // tip, and itemClick checks the count again before copying.
            case ITEM_BATCH_ADD:
                // 检查是否选中某一行
                int[] selectRows = planDetail.getSelectRows();
                if (selectRows.length == 0)
                {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "AutoAssignFormPlugin_5", SYSTEM_TYPE));
                    return;
                }
                if (selectRows.length > 1)
                {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择其中一行。", "AutoAssignFormPlugin_6", SYSTEM_TYPE));
                }
                break;
            case BAR_ASSIGN:
                // Assigning is refused while the plan's enable value is "0"; after that the
                // validator checks the plan's data against its maximum assign count and cancels
                // with its error message.
                if (FALSE_VALUE.equals(this.getModel().getValue(ENABLE)))
                {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先启用再分配。", "AutoAssignFormPlugin_7", SYSTEM_TYPE));
                    return;
                }
                // The plan's primary key is read as Long; it identifies the plan to the validator.
                Long autoAssignPlanId = (Long) this.getModel().getDataEntity().getPkValue();
                boolean isAssignDataBeyondMaxNum = new AutoAssignValidator().isAssignDataBeyondMaxNum(entityId, autoAssignPlanId);
                if (isAssignDataBeyondMaxNum)
                {
                    this.getView().showErrorNotification(AutoAssignValidator.getErrorMsgOfBeyondMaxAssignNum());
                    evt.setCancel(true);
                }
                break;
            case BAR_SAVE:
                beforeSave(evt, entityId);
                break;
            default:
                break;
        }
    }

    /**
     * Three gates run in order before the save button acts: an enabled plan ("1") cannot be saved;
     * every stored assign org must be within the user's orgs; and the save and audit event
     * definitions and their subscriptions must exist. If the last gate fails, a confirm is shown
     * and the click is cancelled; the save then happens in confirmCallBack.
     */
    private void beforeSave(BeforeItemClickEvent evt, String entityId)
    {
        // 校验是否是启用状态
        if (TRUE_VALUE.equals(this.getModel().getValue(ENABLE)))
        {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先禁用再修改。", "AutoAssignFormPlugin_8", SYSTEM_TYPE));
            return;
        }
        // 校验对应用户是否有操作权限
        if (!hasPerm())
        {
            // hasPerm already shows its own error naming the org, so only the cancel is needed
            // here.
            evt.setCancel(true);
            return;
        }
        // 校验是否录入保存、审核定义事件及订阅事件
        DynamicObjectCollection eventDoc = getDefineEvent();
        DynamicObjectCollection subscribeDoc = getSubscribeEvent(eventDoc);
        // A count of exactly two, for definitions and for subscriptions, is taken to mean both the
        // save and the audit side exist.
        if (eventDoc.size() != 2 || subscribeDoc.size() != 2)
        {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityId);
            String title = met.getDisplayName().getLocaleValue();
            String noticeMsg = String.format(ResManager.loadKDString("自动分配需要生成”%s“的保存、审核定义事件和订阅事件。是否自动生成？", "AutoAssignFormPlugin_9", SYSTEM_TYPE), title);
            this.getView().showConfirm(noticeMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ADD_SUBSCRIBE_CONFIRM, this));
            evt.setCancel(true);
        }
    }

    /**
     * Handles the callback ids this form raises: creating missing events and then saving the plan,
     * clearing use orgs after a ctrlstrategy switch, or undoing that switch when the user cancels.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event)
    {
        //校验保存事件及订阅
        String callBackId = event.getCallBackId();
        if (ADD_SUBSCRIBE_CONFIRM.equals(callBackId) && event.getResult().equals(MessageBoxResult.Yes))
        {
            boolean isDefineEventSave = true;
            boolean isSubscribeEventSave = true;
            // Definitions and subscriptions are queried again because they may have changed since
            // the prompt; only the missing side of each is created.
            DynamicObjectCollection eventDoc = getDefineEvent();
            DynamicObjectCollection subscribeDoc = getSubscribeEvent(eventDoc);
            if (eventDoc.size() != 2)
            {
                // Definitions are saved before subscriptions because saveSubscribeEvent reads both
                // definition ids back from the store and refuses to run unless two exist.
                isDefineEventSave = saveDefineEvent(eventDoc);
            }
            if (subscribeDoc.size() != 2)
            {
                isSubscribeEventSave = saveSubscribeEvent(subscribeDoc);
            }
            //录入完成后直接保存单据
            if (isDefineEventSave && isSubscribeEventSave)
            {
                // The success tip is shown once both sides report success, before the plan itself
                // is saved.
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。您可以在“流程服务云-业务事件中心-事件定义|事件订阅”查看。", "AutoAssignFormPlugin_10", SYSTEM_TYPE));
                String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
                DynamicObject data = this.getModel().getDataEntity();
                DynamicObjectCollection planDetailCol = this.getModel().getEntryEntity(PLAN_DETAIL);
                // The current entry rows are put on the data entity and the save operation of
                // bd_autoassign is run directly, so the toolbar gates in beforeSave are not run
                // again for this save.
                data.set(PLAN_DETAIL, planDetailCol);
                DynamicObject[] dataList = new DynamicObject[]{data};
                OperationResult result = OperationServiceHelper.executeOperate(SAVE, "bd_autoassign", dataList, OperateOption.create());
                if (!result.isSuccess())
                {
                    // All error and validation messages are joined with line breaks into one
                    // message box.
                    StringJoiner stringJoiner = new StringJoiner("\r\n");
                    result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).forEach(stringJoiner::add);
                    this.getView().showMessage(stringJoiner.toString());
                }
            }
            return;
        }
        else if (CLEAN_USE_ORG_CONFIRM.equals(callBackId) && event.getResult().equals(MessageBoxResult.Yes))
        {
            // Every row loses its org filter scheme and use orgs and gets the prompt text again;
            // the new ctrlstrategy value stays.
            DynamicObjectCollection doc = this.getModel().getEntryEntity(PLAN_DETAIL);
            if (doc.isEmpty())
            {
                return;
            }
            for (DynamicObject detail : doc)
            {
                // 清空过滤方案信息
                detail.set(ORG_FILTER_SCHEME, null);
                detail.set(FILTER_SELECT_ORG, getSelectPlanMsg());
                detail.set(USE_ORG, null);
            }
            this.getModel().updateEntryCache(doc);
            this.getView().updateView(PLAN_DETAIL);
            // 主动触发监听分录变更属性事件，修复同步数据状态
            this.getView().sendFormAction(this.getView());
        }
        else if (CLEAN_USE_ORG_CONFIRM.equals(callBackId) && event.getResult().equals(MessageBoxResult.Cancel))
        {
            // Cancelling rolls ctrlstrategy back to the other strategy value.
            Object ctrlStrategy = this.getModel().getValue("ctrlstrategy");
            Optional.ofNullable(ctrlStrategy).ifPresent(this::repealSetCtrlStrategy);
        }

    }

    /**
     * 取消分配类型，返回原来的值
     *
     * @param newCtrlStrategy 切换后的分配类型
     */
    private void repealSetCtrlStrategy(Object newCtrlStrategy)
    {
        // Swaps between the two known strategies: a new value of CU_ASSIGN sets FREE_ASSIGN back
        // and the reverse. The flag is written before setValue because setValue raises
        // propertyChanged, which consumes the flag and returns without a new confirm. Any other
        // value changes nothing.
        if (CtrlStrategyEnum.CU_ASSIGN.getCtrlStrategy().equals(newCtrlStrategy))
        {
            this.getPageCache().put(CLEAN_USE_ORG_CONFIRM, "1");
            this.getModel().setValue("ctrlstrategy", CtrlStrategyEnum.FREE_ASSIGN.getCtrlStrategy());
        }
        if (CtrlStrategyEnum.FREE_ASSIGN.getCtrlStrategy().equals(newCtrlStrategy))
        {
            this.getPageCache().put(CLEAN_USE_ORG_CONFIRM, "1");
            this.getModel().setValue("ctrlstrategy", CtrlStrategyEnum.CU_ASSIGN.getCtrlStrategy());
        }
    }

    private boolean saveDefineEvent(DynamicObjectCollection eventDoc)
    {
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityId);
        String entityName = met.getDisplayName().getLocaleValue();
        // Builds only what is missing: none found gives both save and audit definitions; one found
        // gives the other one; two or more return true without saving.
        DynamicObject[] defineEvents;
        if (eventDoc.isEmpty())
        {
            defineEvents = new DynamicObject[2];
            DynamicObject saveEvent = getDefineEvent(entityId, entityName, SAVE, getSaveMsg());
            DynamicObject auditEvent = getDefineEvent(entityId, entityName, AUDIT, getAuditMsg());
            defineEvents[0] = saveEvent;
            defineEvents[1] = auditEvent;
        }
        else if (eventDoc.size() == 1)
        {
            defineEvents = new DynamicObject[1];
            String operation = eventDoc.get(0).getString(OPERATE_NUMBER);
            DynamicObject event;
            // 缺少保存事件
            if (AUDIT.equals(operation))
            {
                event = getDefineEvent(entityId, entityName, SAVE, getSaveMsg());
            }
            // 缺少审核事件
            else
            {
                event = getDefineEvent(entityId, entityName, AUDIT, getAuditMsg());
            }
            defineEvents[0] = event;
        }
        else
        {
            return true;
        }
        // 校验是否有“修改”操作权限
        long userId = RequestContext.get().getCurrUserId();
        // The modify permission is checked on the app that owns evt_event, resolved from that
        // entity's business app number; without it an error names the form and nothing is saved.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(EVT_EVENT);
        String appNumber = mainEntityType.getBizAppNumber();
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        boolean hasPermitAddEdit = PermissionServiceHelper.checkPermission(userId, appId, EVT_EVENT, EVT_EVENT_MODIFY_PERM_ITERM);
        if (!hasPermitAddEdit)
        {
            String caption = FormMetadataCache.getFormConfig(EVT_EVENT).getCaption().getLocaleValue();
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有“%s”的“修改”操作的功能权限。", "AutoAssignFormPlugin_20", SYSTEM_TYPE), caption));
            return false;
        }
        // Saving goes through the evt_event save operation, so its own validators run; any failure
        // is shown in one message and false stops the plan save in confirmCallBack.
        OperationResult operationResult = OperationServiceHelper.executeOperate(SAVE, EVT_EVENT, defineEvents, OperateOption.create());
        if (!operationResult.isSuccess())
        {
            List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
            StringJoiner sj = new StringJoiner("\r\n");
            for (IOperateInfo errorInfo : errorInfoList)
            {
                sj.add(errorInfo.getMessage());
            }
            this.getView().showMessage(sj.toString());
            return false;
        }
        return true;
    }

    /**
     * Builds an unsaved evt_event record for one operation of the entity: the number and number
     * view are entityId.operateKey, the name is the entity's display name plus the localized
     * operation name, and the source is the bizappid of the entity's bos_formmeta record, left
     * unset if that record is not found. It is marked enabled, not preset, modified, and set to
     * pass operation parameters on to subscribers.
     */
    @NotNull
    private DynamicObject getDefineEvent(String entityId, String entityName, String operateKey, String operateName)
    {
        DynamicObject defineEvent = BusinessDataServiceHelper.newDynamicObject(EVT_EVENT);
        defineEvent.set("number", entityId + DOT + operateKey);
        defineEvent.set("name", entityName + DOT + operateName);
        defineEvent.set(OPERATION, operateName);
        defineEvent.set("type", "cosmic");
        defineEvent.set(ENTITY, entityId);
        QFilter qFilter = new QFilter("number", "=", entityId);
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_formmeta", "bizappid", new QFilter[]{qFilter});
        if (app != null)
        {
            defineEvent.set("source", app.get("bizappid"));
        }
        defineEvent.set(OPERATE_NUMBER, operateKey);
        // 事件场景：单据操作
        defineEvent.set("scene", "operate");
        // 事件状态：启用
        defineEvent.set("status", TRUE_VALUE);
        // 非预置数据
        defineEvent.set("ispreinsdata", FALSE_VALUE);
        defineEvent.set("ismodified", TRUE_VALUE);
        // 事件号视图（和单据操作对应）如：bd_supplier.save
        defineEvent.set("numberview", entityId + DOT + operateKey);
        // 将操作参数传递给订阅
        defineEvent.set("passoperparam", TRUE_VALUE);
        defineEvent.set("creater", RequestContext.get().getCurrUserId());
        return defineEvent;
    }

    private boolean saveSubscribeEvent(DynamicObjectCollection subscribeDoc)
    {
        // Subscriptions point at definition ids, so nothing is built unless both definitions
        // exist; false here also makes confirmCallBack skip the plan save.
        DynamicObjectCollection defineEventDoc = getDefineEvent();
        if (defineEventDoc.size() != 2)
        {
            return false;
        }
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityId);
        String entityName = met.getDisplayName().getLocaleValue();
        DynamicObject[] subscribeEvents;
        if (subscribeDoc.isEmpty())
        {
            subscribeEvents = new DynamicObject[2];
            DynamicObject saveDefineEvent;
            DynamicObject auditDefineEvent;
            // The query does not fix row order, so the save definition is picked by its opernumber
            // and the other row is taken as audit.
            if (SAVE.equals(defineEventDoc.get(0).getString(OPERATE_NUMBER)))
            {
                saveDefineEvent = defineEventDoc.get(0);
                auditDefineEvent = defineEventDoc.get(1);
            }
            else
            {
                saveDefineEvent = defineEventDoc.get(1);
                auditDefineEvent = defineEventDoc.get(0);
            }
            DynamicObject saveEvent = getSubscribeEvent(entityId, entityName, saveDefineEvent.getLong("id"), SAVE, getSaveMsg());
            DynamicObject auditEvent = getSubscribeEvent(entityId, entityName, auditDefineEvent.getLong("id"), AUDIT, getAuditMsg());
            subscribeEvents[0] = saveEvent;
            subscribeEvents[1] = auditEvent;
        }
        else if (subscribeDoc.size() == 1)
        {
            subscribeEvents = new DynamicObject[1];
            // With one subscription present, the new one targets the definition it does not
            // reference, with the opposite operation. Example: definitions save id 10 and audit id
            // 11, subscription event 10: isSaveSubscribeEvent is true, eventId becomes 11 and the
            // operation is audit.
            Long subscribeEventId = subscribeDoc.get(0).getLong(EVENT);
            boolean isSaveSubscribeEvent = isSaveSubscribeEvent(defineEventDoc, subscribeEventId);
            Long defineEventId = defineEventDoc.get(0).getLong("id");
            Long eventId = subscribeEventId.equals(defineEventId) ? defineEventDoc.get(1).getLong("id") : defineEventId;
            String operateNumber = isSaveSubscribeEvent ? AUDIT : SAVE;
            String operateName = isSaveSubscribeEvent ? getAuditMsg() : getSaveMsg();
            DynamicObject event = getSubscribeEvent(entityId, entityName, eventId, operateNumber, operateName);
            subscribeEvents[0] = event;
        }
        else
        {
            return true;
        }
        // 校验是否有“保存”操作权限
        long userId = RequestContext.get().getCurrUserId();
        // Same permission pattern as for definitions, here on the app that owns evt_subscription;
        // a missing permission shows an error and returns false.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(EVT_SUBSCRIPTION);
        String appNumber = mainEntityType.getBizAppNumber();
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        boolean hasPermitAddEdit = PermissionServiceHelper.checkPermission(userId, appId, EVT_SUBSCRIPTION, EVT_SUBSCRIPTION_PERM_ITERM);
        if (!hasPermitAddEdit)
        {
            String caption = FormMetadataCache.getFormConfig(EVT_SUBSCRIPTION).getCaption().getLocaleValue();
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有“%s”的“保存”操作的功能权限。", "AutoAssignFormPlugin_21", SYSTEM_TYPE), caption));
            return false;
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate(SAVE, EVT_SUBSCRIPTION, subscribeEvents, OperateOption.create());
        if (!operationResult.isSuccess())
        {
            List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
            StringJoiner sj = new StringJoiner("\r\n");
            for (IOperateInfo errorInfo : errorInfoList)
            {
                sj.add(errorInfo.getMessage());
            }
            this.getView().showMessage(sj.toString());
            return false;
        }
        return true;
    }

    /**
     * True only when the subscription's event id matches a definition whose opernumber is save; an
     * id matching no definition gives false, which makes the caller build a save subscription.
     */
    private static boolean isSaveSubscribeEvent(DynamicObjectCollection defineEventDoc, Long subscribeEventId)
    {
        boolean isSave = false;
        for (DynamicObject defineEvent : defineEventDoc)
        {
            Long defineEventId = defineEvent.getLong("id");
            if (defineEventId.equals(subscribeEventId))
            {
                isSave = SAVE.equals(defineEvent.getString(OPERATE_NUMBER));
            }
        }
        return isSave;
    }


    private DynamicObject getSubscribeEvent(String entityId, String entityName, Long defineEvent, String operateNumber, String operateName)
    {
        // Builds an unsaved evt_subscription for one definition: number
        // entityId.operation.autoassign.executePlugin, concurrent, enabled, retried on error,
        // sequence 0, not preset and marked modified.
        DynamicObject subscribeEvent = BusinessDataServiceHelper.newDynamicObject(EVT_SUBSCRIPTION);
        subscribeEvent.set("number", entityId + DOT + operateNumber + DOT + "autoassign" + DOT + EXECUTE_PLUGIN_NUMBER);
        subscribeEvent.set("name", String.format(ResManager.loadKDString("%1$s.%2$s.执行插件", "AutoAssignFormPlugin_13", SYSTEM_TYPE, new Object[]{}), entityName, operateName));
        subscribeEvent.set(EVENT, defineEvent);
        subscribeEvent.set("service", SERVICE_EXECUTE_PLUGIN);
        subscribeEvent.set("isconcurrent", TRUE_VALUE);
        subscribeEvent.set(STATUS, TRUE_VALUE);
        subscribeEvent.set("errorstrategy", "retry");
        subscribeEvent.set("sequence", 0);
        subscribeEvent.set("eventnumber", entityId + DOT + operateNumber);
        subscribeEvent.set("servicenumber", EXECUTE_PLUGIN_NUMBER);
        subscribeEvent.set("creater", RequestContext.get().getCurrUserId());
        subscribeEvent.set("ispreinsdata", FALSE_VALUE);
        subscribeEvent.set("ismodified", TRUE_VALUE);
        // 订阅服务配置：执行自动分配插件
        String serviceConfig = "{\"scriptid\":\"\",\"type\":\"class\",\"value\":\"{\\\"appid\\\":\\\"\\\",\\\"class\\\":\\\"kd.bos.bd.subscribe.BaseDataAutoAssignPlugin\\\",\\\"operateparamsconf\\\":\\\"\\\"}\"}";
        // The service config is JSON whose value field is itself a JSON string naming
        // kd.bos.bd.subscribe.BaseDataAutoAssignPlugin; the lookup in
        // getSubscribeEvent(DynamicObjectCollection) finds subscriptions by a like match on that
        // class name, so the two must stay in step.
        subscribeEvent.set("serviceconfig", serviceConfig);
        return subscribeEvent;
    }

    private DynamicObjectCollection getDefineEvent()
    {
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        // Matches definitions of this entity whose opernumber is save or audit; duplicates are not
        // removed, so the callers' count checks see every match.
        QFilter qFilter1 = new QFilter(ENTITY, "=", entityId);
        QFilter qFilter2 = new QFilter(OPERATE_NUMBER, "in", Arrays.asList(SAVE, AUDIT));
        QFilter[] qFilters = {qFilter1, qFilter2};
        return QueryServiceHelper.query(EVT_EVENT, "id,number,entity,opernumber", qFilters);
    }

    private DynamicObjectCollection getSubscribeEvent(DynamicObjectCollection eventDoc)
    {
        // No definitions means no subscriptions can point at them, so an empty collection is
        // returned without a query.
        if (eventDoc.isEmpty())
        {
            return new DynamicObjectCollection();
        }
        List<Long> defineEventIds = new ArrayList<>(eventDoc.size());
        for (DynamicObject defineEvent : eventDoc)
        {
            defineEventIds.add(defineEvent.getLong("id"));
        }
        QFilter qFilter1 = new QFilter(EVENT, "in", defineEventIds);
        // Subscriptions count only when they point at one of the given definitions and their
        // service config mentions the auto-assign plugin class.
        QFilter qFilter2 = new QFilter("serviceconfig", "like", "%kd.bos.bd.subscribe.BaseDataAutoAssignPlugin%");
        QFilter[] qFilters = {qFilter1, qFilter2};
        return QueryServiceHelper.query(EVT_SUBSCRIPTION, "id,number,event", qFilters);
    }

    /**
     * 校验当前方案是否有分配组织的操作权限
     *
     * @return true：有权限；false：没权限
     */
    private boolean hasPerm()
    {
        // Works on the plan details stored for this plan id, not on unsaved grid edits: it
        // collects their assign org ids, compares them with the orgs the current user may view,
        // and fails on the first one outside that set. No stored details gives true.
        Long autoAssignPlanId = (Long) this.getModel().getDataEntity().getPkValue();
        AutoAssignService service = new AutoAssignService();
        List<Long> autoAssignPlanIds = new ArrayList<>(1);
        autoAssignPlanIds.add(autoAssignPlanId);
        Map<Long, List<AutoAssignPlanDetail>> planDetailMap = service.getPlanDetailMap(autoAssignPlanIds);
        if (!CollectionUtils.isEmpty(planDetailMap))
        {
            Collection<List<AutoAssignPlanDetail>> planDetails = planDetailMap.values();
            List<Long> assignOrgIds = new ArrayList<>(planDetailMap.size());
            for (List<AutoAssignPlanDetail> autoAssignPlanDetails : planDetails)
            {
                autoAssignPlanDetails.forEach(autoAssignPlanDetail -> assignOrgIds.add(autoAssignPlanDetail.getAssignOrgId()));
            }
            // 获取当前用户有权限的组织过滤条件
            List<QFilter> qFilters = getBaseDataViewPermOrgFilters();
            // 查询当前用户组织权限内组织信息
            DynamicObjectCollection orgList = QueryServiceHelper.query(ORG_ENTITY, "id", qFilters.toArray(new QFilter[0]));
            // Permitted org ids go into a set, so each membership test below is a hash lookup.
            Set<Long> orgIds = new HashSet<>(orgList.size());
            orgList.forEach(org -> orgIds.add(org.getLong("id")));
            // 查询方案中的组织信息
            QFilter[] assignOrgFilters = {new QFilter("id", "in", assignOrgIds)};
            // Names are loaded only to build the error text; an org with no record leaves a null
            // name in the message.
            DynamicObjectCollection assignOrgList = QueryServiceHelper.query(ORG_ENTITY, "id,number,name", assignOrgFilters);
            Map<Long, String> assignOrgNameMap = new HashMap<>(assignOrgList.size());
            for (DynamicObject assignOrg : assignOrgList)
            {
                assignOrgNameMap.put(assignOrg.getLong("id"), assignOrg.getString("name"));
            }
            for (Long assignOrgId : assignOrgIds)
            {
                // Assign org id 0 is skipped, so rows without an assign org never block the save.
                if (!orgIds.contains(assignOrgId) && !assignOrgId.equals(0L))
                {
                    String orgName = assignOrgNameMap.get(assignOrgId);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("用户没有组织“%s”的操作权限，不允许修改当前方案。", "AutoAssignFormPlugin_14", SYSTEM_TYPE), orgName));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        String key = evt.getItemKey();
        switch (key)
        {
            // Batch add acts only on exactly one selected row, the same rule beforeItemClick
            // enforces.
            case ITEM_BATCH_ADD:
                EntryGrid planDetail = this.getView().getControl(PLAN_DETAIL);
                int[] selectRows = planDetail.getSelectRows();
                if (selectRows.length == 1)
                {
                    batchAddRow(planDetail, selectRows);
                }
                break;
            case BAR_ASSIGN:
                String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
                // The plan's primary key is what is sent to the job as the plan id.
                Long filterConditionId = (Long) this.getModel().getDataEntity().getPkValue();
                // 发起自动分配任务并显示执行进度
                sendAutoAssignTask(entityId, filterConditionId);
                break;
            case BAR_VIEW_RESULT:
                viewAssignResult();
                break;
            default:
                break;
        }
    }

    /**
     * 打开分配结果列表
     */
    private void viewAssignResult()
    {
        // The detail ids come from the stored plan, so rows added since the last save are not part
        // of the result list; the list opens modal as a lookup with FilterConditionListPlugin
        // attached.
        AutoAssignService autoAssignService = new AutoAssignService();
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        Long autoAssignPlanId = (Long) this.getModel().getDataEntity().getPkValue();
        List<Long> autoAssignPlanIdList = new ArrayList<>(10);
        autoAssignPlanIdList.add(autoAssignPlanId);
        Map<Long, List<AutoAssignPlanDetail>> planDetailMap = autoAssignService.getPlanDetailMap(autoAssignPlanIdList);
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bd_autoassign_result", false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setLookUp(true);
        parameter.setCustomParam(ENTITY_ID, entityId);
        // The ids of the plan's details are passed. An empty list is passed when the plan has no
        // stored details.
        parameter.setCustomParam("plandetail", planDetailMap.values().stream().flatMap(List::stream).map(AutoAssignPlanDetail::getId).collect(Collectors.toList()));
        parameter.setCaption(ResManager.loadKDString("查看分配结果", "AutoAssignFormPlugin_19", SYSTEM_TYPE));
        parameter.addCustPlugin("kd.bos.form.plugin.bdctrl.FilterConditionListPlugin");
        this.getView().showForm(parameter);
    }

    /**
     * 批量添加行：选中行及其后各行按选中行数据填充
     *
     * @param planDetail 方案明细分录
     * @param selectRows 选中行
     */
    private void batchAddRow(EntryGrid planDetail, int[] selectRows)
    {
        // The grid rows are read before the entry is rebuilt and serve as the source values.
        // Example: four rows with index 1 selected leave row 0 as it was, while rows 1, 2 and 3
        // all get row 1's assign org, use orgs, schemes and remark.
        DynamicObject[] rowDataArr = planDetail.getEntryData().getDataEntitys();
        int selectRowIndex = selectRows[0];
        DynamicObject rowData = rowDataArr[selectRowIndex];
        // 分配组织
        DynamicObject assignOrg = rowData.getDynamicObject(ASSIGN_ORG_ID);
        // 使用组织
        MulBasedataDynamicObjectCollection useOrgCol = (MulBasedataDynamicObjectCollection) rowData.get(USE_ORG);
        // 去除空行数据
        MulBasedataDynamicObjectCollection useOrgList = new MulBasedataDynamicObjectCollection();
        // Use-org entries whose fbasedataid is null are dropped from the selected row before it is
        // copied.
        for (DynamicObject tempOrg : useOrgCol)
        {
            Object tempOrgId = tempOrg.get(BASE_DATA_ID);
            if (null != tempOrgId)
            {
                useOrgList.add(tempOrg);
            }
        }
        // 是否含下级
        String isConclude = rowData.getString(IS_CONCLUDE);
        // 分配过滤方案
        String filterCondition = rowData.getString(FILTER_CONDITION);
        String filterSelect = rowData.getString(FILTER_SELECT);
        // 使用组织过滤方案
        String useOrgFilter = rowData.getString(FILTER_SELECT_ORG);
        DynamicObject orgFilterScheme = rowData.getDynamicObject(ORG_FILTER_SCHEME);
        String remark = rowData.getString(REMARK);
        // 批量添加行
        DynamicObjectCollection doc = this.getModel().getEntryEntity(PLAN_DETAIL);
        // The entry is deleted and recreated with the same row count, then each row is filled from
        // the saved source data.
        this.getModel().deleteEntryData(PLAN_DETAIL);
        this.getModel().batchCreateNewEntryRow(PLAN_DETAIL, rowDataArr.length);
        // Each use-org entry is cloned and takes the next id from one shared pool through the
        // counter j, so no two rows share a multi-select entry key.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // The pool size comes from getUseOrgListSize, computed from the same source rows before
        // any ids are consumed.
        int useOrgListSize = getUseOrgListSize(rowDataArr, selectRowIndex, useOrgList.size());
        long[] useOrgPKIds = DB.genGlobalLongIds(useOrgListSize);
        // Every rebuilt row gets a new entry id rather than reusing the old one.
        long[] ids = DB.genGlobalLongIds(rowDataArr.length);
        for (int i = 0, j = 0; i < rowDataArr.length; i++)
        {
            doc.get(i).set("id", ids[i]);
            if (i < selectRowIndex)
            {
                doc.get(i).set(ASSIGN_ORG_ID, rowDataArr[i].get(ASSIGN_ORG_ID));
                MulBasedataDynamicObjectCollection useOrgOldCol = (MulBasedataDynamicObjectCollection) rowDataArr[i].get(USE_ORG);
                MulBasedataDynamicObjectCollection tempUseOrg = new MulBasedataDynamicObjectCollection();
                for (DynamicObject useOrg : useOrgOldCol)
                {
                    DynamicObject tempOrg = (DynamicObject) cloneUtils.clone(useOrg);
                    tempOrg.set(PK_ID, useOrgPKIds[j]);
                    tempOrg.set(BASE_DATA_ID, tempOrg.get(BASE_DATA_ID));
                    tempOrg.set(FBASEDATAID_ID, tempOrg.get(FBASEDATAID_ID));
                    tempUseOrg.add(tempOrg);
                    j++;
                }
                doc.get(i).set(USE_ORG, tempUseOrg);
                doc.get(i).set(IS_CONCLUDE, rowDataArr[i].get(IS_CONCLUDE));
                doc.get(i).set(FILTER_CONDITION, rowDataArr[i].get(FILTER_CONDITION));
                doc.get(i).set(FILTER_SELECT, rowDataArr[i].get(FILTER_SELECT));
                doc.get(i).set(ORG_FILTER_SCHEME, rowDataArr[i].get(ORG_FILTER_SCHEME));
                doc.get(i).set(FILTER_SELECT_ORG, rowDataArr[i].get(FILTER_SELECT_ORG));
                // Preview texts are rebuilt because they are display-only link labels.
                doc.get(i).set(PREVIEW, getPreviewMsg());
                doc.get(i).set(ORG_PREVIEW, getPreviewMsg());
                doc.get(i).set(REMARK, rowDataArr[i].get(REMARK));
            }
            else
            {
                doc.get(i).set(ASSIGN_ORG_ID, assignOrg);
                MulBasedataDynamicObjectCollection tempUseOrg = new MulBasedataDynamicObjectCollection();
                for (DynamicObject useOrg : useOrgList)
                {
                    DynamicObject tempOrg = (DynamicObject) cloneUtils.clone(useOrg);
                    tempOrg.set(PK_ID, useOrgPKIds[j]);
                    tempOrg.set(BASE_DATA_ID, tempOrg.get(BASE_DATA_ID));
                    tempOrg.set(FBASEDATAID_ID, tempOrg.get(FBASEDATAID_ID));
                    j++;
                    tempUseOrg.add(tempOrg);
                }
                doc.get(i).set(USE_ORG, tempUseOrg);
                doc.get(i).set(IS_CONCLUDE, isConclude);
                doc.get(i).set(FILTER_CONDITION, filterCondition);
                doc.get(i).set(FILTER_SELECT, filterSelect);
                doc.get(i).set(ORG_FILTER_SCHEME, orgFilterScheme);
                doc.get(i).set(FILTER_SELECT_ORG, useOrgFilter);
                doc.get(i).set(PREVIEW, getPreviewMsg());
                doc.get(i).set(ORG_PREVIEW, getPreviewMsg());
                doc.get(i).set(REMARK, remark);
            }
        }
        // The rebuilt rows are pushed to the entry cache and the grid is redrawn; sendFormAction
        // then makes the client pick up the change.
        this.getModel().updateEntryCache(doc);
        this.getView().updateView(PLAN_DETAIL);
        // 主动触发监听分录变更属性事件，修复同步数据状态
        this.getView().sendFormAction(this.getView());
    }

    /**
     * 获取需要生成主键的使用组织数量
     *
     * @param rowDataArr       分录
     * @param selectRowIndex   选中行号
     * @param selectRowUseOrgSize 选中行的使用组织数量
     * @return int
     */
    private int getUseOrgListSize(DynamicObject[] rowDataArr, int selectRowIndex, int selectRowUseOrgSize)
    {
        // Rows up to and including the selected one add their own use-org count; each later row
        // adds the selected row's filtered count. Example: counts 2 and 3 for rows 0 and 1, row 1
        // selected with 2 filtered orgs, and one more row gives 2 + 3 + 2 = 7. A total of 0
        // becomes 1, so at least one id is always requested.
        int size = 0;
        for (int i = 0; i < rowDataArr.length; i++)
        {
            if (i > selectRowIndex)
            {
                size += selectRowUseOrgSize;
            }
            else
            {
                MulBasedataDynamicObjectCollection useOrgOldCol = (MulBasedataDynamicObjectCollection) rowDataArr[i].get(USE_ORG);
                size += useOrgOldCol.size();
            }
        }
        return size == 0 ? 1 : size;
    }

    /**
     * 发起自动分配任务
     *
     * @param entityId 实体标识
     * @param autoAssignPlanId 自动分配方案ID
     */
    private void sendAutoAssignTask(String entityId, Long autoAssignPlanId)
    {
        // 创建作业
        JobInfo jobInfo = new JobInfo();
        // A realtime job under the current user and language, with a fresh random UUID as its id
        // on every dispatch.
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName("autoAssign job");
        jobInfo.setId(UUID.randomUUID().toString());
        //设置自动分配时要执行的作业类名
        jobInfo.setTaskClassname("kd.bos.bd.task.AutoAssignJobTask");
        // The job receives the entity id and the plan id wrapped in a one-element array.
        jobInfo.setRunByLang(Lang.get());
        Map<String, Object> params = new HashMap<>(16);
        params.put(ENTITY_ID, entityId);
        params.put(AUTO_ASSIGN_PLAN_ID, new Object[]{autoAssignPlanId});
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskCloseCallBack");
        // 任务进度表单信息
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // The progress form can run in the background and be stopped; its close callback id
        // taskCloseCallBack is handled in closedCallBack, and AutoAssignTaskClick handles clicks
        // in it.
        jobFormInfo.setCaption(ResManager.loadKDString("任务执行进度", "AutoAssignFormPlugin_15", SYSTEM_TYPE));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.bos.bd.task.AutoAssignTaskClick");
        jobFormInfo.setParentPageId(getView().getPageId());
        // 分发任务
        JobForm.dispatch(jobFormInfo, getView());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt)
    {
        // The clicked row is read from the grid by the event's row index, and the field name picks
        // one of four actions: choose the data filter scheme, preview matching data, choose the
        // use-org scheme, or preview matching orgs.
        int clickIndex = evt.getRowIndex();
        EntryGrid planDetail = (EntryGrid) evt.getSource();
        DynamicObject[] rowDataArr = planDetail.getEntryData().getDataEntitys();
        DynamicObject rowData = rowDataArr[clickIndex];
        Long filterCondition = rowData.getLong(FILTER_CONDITION);
        DynamicObject orgFilterScheme = rowData.getDynamicObject(ORG_FILTER_SCHEME);
        Long assignOrgId = getAssignOrgId(rowData);
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        if (FILTER_SELECT.equalsIgnoreCase(evt.getFieldName()))
        {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityId);
            String title = met.getDisplayName().getLocaleValue();
            // 显示过滤条件方案
            FormShowParameter parameter = new FormShowParameter();
            // 设置表单标识
            parameter.setFormId("bd_filtercondition_set");
            // 参数传递（客户扩展参数）
            parameter.setCustomParam("useOrgId", getUseOrgId());
            // The row index and current scheme id go to the child form; closedCallBack reads them
            // back from the returned show parameter to update that row.
            parameter.setCustomParam(ROW_INDEX, clickIndex);
            parameter.setCustomParam(FILTER_CONDITION, filterCondition);
            parameter.setCustomParam(ENTITY_NUMBER, entityId);
            // 模态打开
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(String.format(ResManager.loadKDString("分配过滤方案(%s)", "AutoAssignFormPlugin_16", SYSTEM_TYPE), title));
            // 打开表单，设置关闭回调
            parameter.setCloseCallBack(new CloseCallBack(this, RETURN_CALLBACK_ID));
            // 方案已启用时只能查看不能编辑
            Object enable = this.getModel().getValue(ENABLE);
            // When the plan is enabled ("1"), the child form opens in view status, so schemes can
            // be seen but not changed.
            if (TRUE_VALUE.equals(enable))
            {
                parameter.setCustomParam(BILL_STATUS, "view");
            }
            this.getView().showForm(parameter);
        }
        else if (PREVIEW.equalsIgnoreCase(evt.getFieldName()))
        {
            // 预览面板
            ListShowParameter parameter = ShowFormHelper.createShowListForm(entityId, true);
            // A scheme id of 0 means the row has no scheme yet, so the preview stops with a tip
            // before any filter is built.
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setLookUp(true);
            if (filterCondition == 0L)
            {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个方案。", "AutoAssignFormPlugin_17", SYSTEM_TYPE));
                return;
            }
            // 获取过滤条件
            List<QFilter> qFilters = getConditionQFilters(entityId, filterCondition, assignOrgId);
            // The preview is a single-select lookup list of the entity, filtered by
            // getConditionQFilters and opened for the row's assign org.
            parameter.getListFilterParameter().setQFilters(qFilters);
            parameter.setMultiSelect(false);
            parameter.addCustPlugin("kd.bos.form.plugin.bdctrl.FilterConditionListPlugin");
            parameter.setUseOrgId(assignOrgId);
            this.getView().showForm(parameter);
        }
        else if (FILTER_SELECT_ORG.equals(evt.getFieldName()))
        {
            // getAssignOrgId returns 0 for an empty assign org, which blocks opening the use-org
            // scheme form.
            if (0L == assignOrgId.longValue())
            {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分配组织。", "AutoAssignFormPlugin_24", SYSTEM_TYPE));
                return;
            }
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityId);
            String title = met.getDisplayName().getLocaleValue();
            // 显示使用组织方案
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setBillStatus(BillOperationStatus.EDIT);
            parameter.setFormId(ENTITY_ORG_FILTER_SCHEME);
            // 分配组织
            parameter.setCustomParam(ASSIGN_ORG_ID, assignOrgId);
            // "-1" is sent as the scheme id when the row has no org filter scheme yet; the current
            // ctrlstrategy goes along too.
            parameter.setCustomParam(ENTITY_NUMBER, entityId);
            parameter.setCustomParam(ORG_FILTER_SCHEME, null == orgFilterScheme ? "-1" : orgFilterScheme.getPkValue().toString());
            // 分配类型
            Object ctrlStrtgy = this.getModel().getValue("ctrlstrategy");
            parameter.setCustomParam(PARAM_CTRL_STRATEGY, ctrlStrtgy);
            // 记录点击行号
            this.getPageCache().put(CACHE_CLICK_INDEX, String.valueOf(clickIndex));
            // 模态打开
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The row index was cached just before, because the close callback gets only the
            // chosen scheme back.
            parameter.setCaption(String.format(ResManager.loadKDString("使用组织（%s）", "AutoAssignFormPlugin_23", SYSTEM_TYPE), title));
            // 打开表单，设置关闭回调
            parameter.setCloseCallBack(new CloseCallBack(this, RETURN_ORG_CALLBACK_ID));
            // 方案已启用时只能查看不能编辑
            Object enable = this.getModel().getValue(ENABLE);
            if (TRUE_VALUE.equals(enable))
            {
                parameter.setCustomParam(BILL_STATUS, "view");
            }
            this.getView().showForm(parameter);
        }
        else if (ORG_PREVIEW.equals(evt.getFieldName()))
        {
            if (null == orgFilterScheme)
            {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个方案。", "AutoAssignFormPlugin_17", SYSTEM_TYPE));
                return;
            }
            // 预览面板
            ListShowParameter parameter = ShowFormHelper.createShowListForm(ENTITY_ORG, false);
            // The org preview needs the entity's control view; without one a tip is shown and no
            // list opens.
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setLookUp(true);
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
            if (null == ctrlView)
            {
                this.getView().showTipNotification(ResManager.loadKDString("查询基础资料控制视图失败，请检查基础数据管控策略配置。", "AutoAssignFormPlugin_25", SYSTEM_TYPE));
                return;
            }
            String viewNumber = ctrlView.getString("number");
            parameter.setCustomParam(ORG_VIEW_NUMBER, viewNumber);
            ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
            // A new filter parameter is made when the list parameter has none, so the use-org
            // filters always have a holder.
            if (null == listFilterParameter)
            {
                listFilterParameter = new ListFilterParameter();
            }
            // The row's include-subordinates flag decides whether scheme orgs are expanded to
            // their subordinates.
            boolean includeSub = rowData.getBoolean(IS_CONCLUDE);
            listFilterParameter.setQFilters(getUseOrgQFilters(entityId, orgFilterScheme, assignOrgId, includeSub));
            parameter.setListFilterParameter(listFilterParameter);
            this.getView().showForm(parameter);
        }
    }

    private Long getAssignOrgId(DynamicObject rowData)
    {
        long assignOrgId;
        // Accepts the field as a loaded org object or as a raw Long id; anything else, including
        // null, gives 0, so callers test for 0 rather than null.
        if (rowData.get(ASSIGN_ORG_ID) instanceof DynamicObject)
        {
            assignOrgId = ((DynamicObject) rowData.get(ASSIGN_ORG_ID)).getLong("id");
        }
        else if (rowData.get(ASSIGN_ORG_ID) instanceof Long)
        {
            assignOrgId = Long.parseLong(rowData.get(ASSIGN_ORG_ID).toString());
        }
        else
        {
            assignOrgId = 0L;
        }
        return assignOrgId;
    }

    /**
     * 获取过滤条件
     *
     * @param entityId         实体标识
     * @param filterCondition  过滤条件方案ID
     * @param assignOrgId 分配组织
     * @return List<QFilter>
     */
    private List<QFilter> getConditionQFilters(String entityId, Long filterCondition, Long assignOrgId)
    {
        // Builds the list of filters for the data preview: the stored condition of the scheme, the
        // use range of the assign org, the plan's ctrlstrategy, and audited status "C".
        List<QFilter> qFilters = new ArrayList<>(10);
        String selectProperties = "id, name, filterCondition";
        QFilter qFilter = new QFilter("id", "=", filterCondition);
        DynamicObject filterConditionObj = QueryServiceHelper.queryOne(ENTITY_FILTER_CONDITION, selectProperties, new QFilter[]{qFilter});
        String filterStr = null;
        if (filterConditionObj != null)
        {
            filterStr = filterConditionObj.getString(FILTER_CONDITION);
        }
        // A missing scheme record or an empty condition string adds no condition filter; otherwise
        // the JSON is deserialized and built against the entity's metadata.
        FilterCondition condition = StringUtils.isEmpty(filterStr) ? null : SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        if (condition != null)
        {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            filterBuilder.buildFilter();
            qFilters.add(filterBuilder.getQFilter());
        }
        // 分配组织过滤条件
        if (0L != assignOrgId.longValue())
        {
            // Skipped for assign org 0; a null use-range filter from the service is left out as
            // well.
            QFilter useRangeQFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, assignOrgId);
            if (null != useRangeQFilter)
            {
                qFilters.add(useRangeQFilter);
            }
        }
        // 分配类型过滤条件
        Object ctrlStrategy = this.getModel().getValue("ctrlstrategy");
        if (null != ctrlStrategy)
        {
            qFilters.add(new QFilter("ctrlstrategy", "=", ctrlStrategy));
            // Strategy "2" further restricts data to records created by the assign org whose id
            // equals the entity's master id property, so only master records show.
            if (ctrlStrategy.equals("2"))
            {
                // 限定创建组织为分配组织，且为主数据
                String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
                qFilters.add(new QFilter("createorg", "=", assignOrgId));
                qFilters.add(QFilter.of("id = " + masterIdPropName));
            }
        }
        // 状态C：已审核
        qFilters.add(new QFilter(STATUS, "=", "C"));
        return qFilters;
    }

    /**
     * 获取使用组织过滤条件
     *
     * @param entityId         实体标识
     * @param orgFilterScheme  使用组织方案
     * @param assignOrgId      分配组织
     * @param includeSub       是否含下级
     * @return List<QFilter>
     */
    private List<QFilter> getUseOrgQFilters(String entityId, DynamicObject orgFilterScheme, Long assignOrgId, boolean includeSub)
    {
        List<QFilter> qFilters = new ArrayList<>(10);
        // 使用组织过滤方案 - 存在多行，需构造”OR“逻辑
        DynamicObjectCollection orgEntry = orgFilterScheme.getDynamicObjectCollection("entryentity");
        // Orgs listed explicitly in the scheme's entry rows become an "id in" filter; with no rows
        // this part stays null.
        List<Long> selectedOrgIds = orgEntry.stream().map(v -> v.getLong("selectedorg.id")).collect(Collectors.toList());
        QFilter schemeFilter = null;
        if (!CollectionUtils.isEmpty(selectedOrgIds))
        {
            schemeFilter = new QFilter("id", "in", selectedOrgIds);
        }
        // 使用组织过滤方案 - 根据组织关系过滤条件，构造”OR“逻辑
        String filterConditionStr = orgFilterScheme.getString("filtercondition");
        // The scheme's org condition, built against bos_org, is OR-ed with the explicit list;
        // either part alone is used when the other is absent.
        if (StringUtils.isNotBlank(filterConditionStr))
        {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(ENTITY_ORG);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
            filterBuilder.buildFilter();
            QFilter filter = filterBuilder.getQFilter();
            if (null != filter)
            {
                schemeFilter = schemeFilter == null ? filter : schemeFilter.or(filter);
            }
        }
        // 查询基础资料控制视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        // Without a control view, or below with no scheme filter at all, the impossible filter 1 =
        // 0 is returned so the preview shows no orgs.
        if (null == ctrlView)
        {
            qFilters.add(new QFilter("1", "=", 0));
            return qFilters;
        }
        Long viewId = (Long) ctrlView.getPkValue();
        if (null != schemeFilter)
        {
            //包含下级
            if (includeSub)
            {
                // With include-subordinates, the orgs matched by the scheme are expanded through
                // getAllSubordinateOrgs in the control view; if the scheme matches no org, the
                // filter is kept unchanged.
                DynamicObjectCollection schemeOrgs = QueryServiceHelper.query(ENTITY_ORG, "id", new QFilter[]{schemeFilter});
                if (!CollectionUtils.isEmpty(schemeOrgs))
                {
                    List<Long> schemeOrgIds = schemeOrgs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
                    List<Long> includeSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, schemeOrgIds, true);
                    schemeFilter = new QFilter("id", "in", includeSubOrgIds);
                }
            }
            qFilters.add(schemeFilter);
            // 已启用
            qFilters.add(new QFilter(ENABLE, "=", Boolean.TRUE));
            // 使用组织在控制单元集合中
            String ctrlStrategy = (String) this.getModel().getValue("ctrlstrategy");
            // Only enabled orgs that are unfrozen control units in this view's structure pass, via
            // a join from bos_org to bos_org_structure.
            QFilter joinFilter = QFilter.of("bos_org_structure.view = ?", viewId)
                    .and("bos_org_structure.isctrlunit", "=", Boolean.TRUE)
                    .and("bos_org_structure.isfreeze", "=", Boolean.FALSE);
            qFilters.add(QFilter.join("id", ENTITY_ORG_STRUCTURE + ".org", joinFilter));
            // 限制范围为分配组织的下级组织
            if ("1".equals(ctrlStrategy))
            {
                // Strategy "1" further limits the result to subordinates of the assign org in the
                // same view.
                List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(assignOrgId), false);
                qFilters.add(new QFilter("id", "in", subOrgIds));
            }
            return qFilters;
        }
        qFilters.add(new QFilter("1", "=", 0));
        return qFilters;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        // 设置回调处理
        super.closedCallBack(closedCallBackEvent);
        // Each close callback id is handled in its own branch; the scheme branches rewrite link
        // texts for all rows, not only the edited one.
        if (RETURN_CALLBACK_ID.equals(closedCallBackEvent.getActionId()))
        {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof FormShowParameter)
            {
                FormShowParameter formShowParameter = (FormShowParameter) returnData;
                // The child form returns its own show parameter, carrying the possibly changed
                // scheme id and the row index sent out in hyperLinkClick.
                Long filterConditionId = (Long) formShowParameter.getCustomParam(FILTER_CONDITION);
                int rowIndex = (int) formShowParameter.getCustomParam(ROW_INDEX);
                String filterConditionName = getFilterConditionName(filterConditionId);
                DynamicObjectCollection doc = this.getModel().getEntryEntity(PLAN_DETAIL);
                doc.get(rowIndex).set(FILTER_SELECT, filterConditionName);
                doc.get(rowIndex).set(FILTER_CONDITION, filterConditionId);
                this.getModel().updateEntryCache(doc);
                this.getView().updateView(PLAN_DETAIL);
            }
            // Names are reloaded even when no parameter came back, so schemes renamed or removed
            // in the child form show their current state.
            reloadFilterConditionName();
        }
        else if (RETURN_ORG_CALLBACK_ID.equals(closedCallBackEvent.getActionId()))
        {
            Object returnData = closedCallBackEvent.getReturnData();

            // No cached index means the row is unknown, so only the names are refreshed.
            String indexStr = this.getPageCache().get(CACHE_CLICK_INDEX);
            if (StringUtils.isEmpty(indexStr))
            {
                reloadOrgFilterSchemeName();
                return;
            }
            int clickIndex = Integer.parseInt(indexStr);
            DynamicObjectCollection doc = this.getModel().getEntryEntity(PLAN_DETAIL);
            // The returned scheme is stored only when it is an object and the cached index still
            // fits the current rows.
            if (returnData instanceof DynamicObject && doc.size() > clickIndex)
            {
                DynamicObject orgFilterScheme = (DynamicObject) returnData;
                doc.get(clickIndex).set(ORG_FILTER_SCHEME, orgFilterScheme);
                this.getModel().updateEntryCache(doc);
                this.getView().updateView(PLAN_DETAIL);
            }
            reloadOrgFilterSchemeName();
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), TASK_CLOSE_CALL_BACK))
        {
            // 任务进度表单关闭
            Object returnData = closedCallBackEvent.getReturnData();
            // A non-null return marks the job as finished; the success tip is shown and the view
            // reported by the event is closed.
            if (null != returnData)
            {
                this.getView().showSuccessNotification(ResManager.loadKDString("执行完成。", "AutoAssignFormPlugin_18", SYSTEM_TYPE));
                // 关闭表单
                IFormView iFormView = closedCallBackEvent.getView();
                if (null != iFormView)
                {
                    iFormView.close();
                }
            }
        }
    }

    /**
     * 更新分配过滤方案名称
     */
    private void reloadFilterConditionName()
    {
        // Rows with scheme id 0 are skipped; the rest get names from one query. A row whose scheme
        // no longer exists gets a null name here.
        DynamicObjectCollection planDetails = this.getModel().getEntryEntity(PLAN_DETAIL);
        if (!planDetails.isEmpty())
        {
            List<Long> conditionIds =
                    planDetails.stream().filter(planDetail -> 0L != planDetail.getLong(FILTER_CONDITION)).map(planDetail -> planDetail.getLong(FILTER_CONDITION))
                            .collect(Collectors.toList());
            Map<Long, String> filterIdNameMap = getFilterIdNameMap(conditionIds);
            for (DynamicObject planDetail : planDetails)
            {
                if (0L != planDetail.getLong(FILTER_CONDITION))
                {
                    String filterConditionName = filterIdNameMap.get(planDetail.getLong(FILTER_CONDITION));
                    planDetail.set(FILTER_SELECT, filterConditionName);
                }
            }
            this.getModel().updateEntryCache(planDetails);
            this.getView().updateView(PLAN_DETAIL);
        }
    }

    /**
     * 更新使用组织方案名称
     */
    private void reloadOrgFilterSchemeName()
    {
        // Every row is relabelled from its current org filter scheme, or with the prompt text when
        // it has none.
        DynamicObjectCollection planDetails = this.getModel().getEntryEntity(PLAN_DETAIL);
        for (DynamicObject planDetail : planDetails)
        {
            DynamicObject orgFilterScheme = planDetail.getDynamicObject(ORG_FILTER_SCHEME);
            planDetail.set(FILTER_SELECT_ORG, null == orgFilterScheme ? getSelectPlanMsg() : orgFilterScheme.getString("name"));
        }
        this.getModel().updateEntryCache(planDetails);
        this.getView().updateView(PLAN_DETAIL);
    }

    private Map<Long, String> getFilterIdNameMap(List<Long> conditionIds)
    {
        DynamicObjectCollection filterConditions = QueryServiceHelper.query(ENTITY_FILTER_CONDITION, getSelectField("id", PROP_NAME), new QFilter[]{new QFilter("id", "in", conditionIds)});
        // Collects id to name pairs; primary keys are unique, so toMap meets no duplicate keys.
        return filterConditions.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString(PROP_NAME)));
    }

    private String getFilterConditionName(Object filterConditionId)
    {
        DynamicObjectCollection filterCondition = QueryServiceHelper.query(ENTITY_FILTER_CONDITION, getSelectField("id", PROP_NAME), new QFilter[]{new QFilter("id", "=", filterConditionId)});
        // Gives null when no scheme has the id, which leaves that row's link text empty.
        return filterCondition.isEmpty() ? null : String.valueOf(filterCondition.get(0).get(PROP_NAME));
    }

    /**
     * 获取当前应用ID
     *
     * @return 应用ID
     */
    private String getAppId()
    {
        // Resolves the app id from the app number on the show parameter; a failed lookup falls
        // back to the app of bd_autoassign, and a blank number gives null.
        MainEntityType met = EntityMetadataCache.getDataEntityType("bd_autoassign");
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appId = null;
        if (!StringUtils.isBlank(appNumber))
        {
            try
            {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            }
            catch (Exception ex)
            {
                appId = met.getAppId();
            }
        }
        return appId;
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // New plans and disabled plans ("0") allow editing rows and schemes but not assigning; any
        // other state is the reverse.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 新增或禁用时不灰化按钮
        if (OperationStatus.ADDNEW.getValue() == status.getValue() || FALSE_VALUE.equals(this.getModel().getValue(ENABLE)))
        {
            this.getView().setEnable(Boolean.TRUE, new String[]{ADD_ROW, DEL_ROW, ITEM_BATCH_ADD, FILTER_SELECT});
            this.getView().setEnable(Boolean.FALSE, new String[]{BAR_ASSIGN});
        }
        else
        {
            this.getView().setEnable(Boolean.FALSE, new String[]{ADD_ROW, DEL_ROW, ITEM_BATCH_ADD, FILTER_SELECT});
            this.getView().setEnable(Boolean.TRUE, new String[]{BAR_ASSIGN});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        // The same toggling is applied right after a successful enable or disable, so the buttons
        // change without reopening the form.
        if (DISABLE.equals(args.getOperateKey()) && args.getOperationResult().isSuccess())
        {
            this.getView().setEnable(Boolean.TRUE, new String[]{ADD_ROW, DEL_ROW, ITEM_BATCH_ADD, FILTER_SELECT});
            this.getView().setEnable(Boolean.FALSE, new String[]{BAR_ASSIGN});
        }
        else if (ENABLE.equals(args.getOperateKey()) && args.getOperationResult().isSuccess())
        {
            this.getView().setEnable(Boolean.FALSE, new String[]{ADD_ROW, DEL_ROW, ITEM_BATCH_ADD, FILTER_SELECT});
            this.getView().setEnable(Boolean.TRUE, new String[]{BAR_ASSIGN});
        }
        // 新增行时，默认填充方案选择及预览链接文本
        if (NEW_ENTRY.equals(args.getOperateKey()))
        {
            // Assumes the new row is appended last and gives it the prompt and preview link texts.
            DynamicObjectCollection doc = this.getModel().getEntryEntity(PLAN_DETAIL);
            if (doc.isEmpty())
            {
                return;
            }
            int lastRow = doc.size() - 1;
            doc.get(lastRow).set(FILTER_SELECT, getSelectPlanMsg());
            doc.get(lastRow).set(FILTER_SELECT_ORG, getSelectPlanMsg());
            doc.get(lastRow).set(PREVIEW, getPreviewMsg());
            doc.get(lastRow).set(ORG_PREVIEW, getPreviewMsg());
            this.getModel().updateEntryCache(doc);
            this.getView().updateView(PLAN_DETAIL);
            // 主动触发监听分录变更属性事件，修复同步数据状态
            this.getView().sendFormAction(this.getView());
        }
    }

    /**
     * Localized prompt shown as link text while a row has no scheme selected.
     */
    private static String getSelectPlanMsg()
    {
        return ResManager.loadKDString("请选择一个过滤方案", "AutoAssignFormPlugin_0", SYSTEM_TYPE);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
        super.beforeClosed(e);
        // 避免提示修改未保存
        e.setCheckDataChange(false);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e)
    {
        // Only the interface's default behaviour runs; rows get no extra binding here.
        EntryGridBindDataListener.super.entryGridBindData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event)
    {
        // Assign orgs are limited to control units the user may view; use orgs are limited by the
        // plan's ctrlstrategy.
        String property = event.getProperty().getName();
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        // 分配组织限定为当前用户有查看权限的组织范围
        if (ASSIGN_ORG_ID.equalsIgnoreCase(property))
        {
            // 设置组织视图方案编号
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
            // The org view number comes from the entity's control view, or "16" when there is
            // none.
            String orgViewNumber = null == ctrlView ? "16" : ctrlView.getString("number");
            event.getFormShowParameter().setCustomParam(ORG_VIEW_NUMBER, orgViewNumber);
            // 查询当前用户组织权限
            List<QFilter> qFilters = getBaseDataViewPermOrgFilters();
            // The permission filters replace any custom filters of the lookup; with no permission
            // result they match nothing.
            event.setCustomQFilters(qFilters);
        }
        else if (USE_ORG.equalsIgnoreCase(property))
        {
            List<QFilter> qFilters = new ArrayList<>(10);
            AutoAssignService autoAssignService = new AutoAssignService();
            String ctrlStrategy = (String) this.getModel().getValue("ctrlstrategy");
            // 查询基础资料控制视图
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
            // 设置组织视图方案编号
            String orgViewNumber = null == ctrlView ? "16" : ctrlView.getString("number");
            event.getFormShowParameter().setCustomParam(ORG_VIEW_NUMBER, orgViewNumber);
            // The view id falls back to 16 in step with the view number above.
            long viewId = null == ctrlView ? 16L : ctrlView.getLong("id");
            int row = event.getRow();
            EntryGrid planDetail = (EntryGrid) this.getControl(PLAN_DETAIL);
            DynamicObject[] rowDataArr = planDetail.getEntryData().getDataEntitys();
            // The row comes from the event's row index, so each row filters by its own assign org.
            DynamicObject rowData = rowDataArr[row];
            DynamicObject assignOrg = (DynamicObject) rowData.get(ASSIGN_ORG_ID);
            // 分配类型为1时，限定为分配组织下级的控制单元
            if ("1".equals(ctrlStrategy))
            {
                // Without an assign org no custom filter is set and the method returns.
                if (null == assignOrg)
                {
                    return;
                }
                Long assignOrgId = assignOrg.getLong("id");
                // 分配组织下级
                List<Long> assignOrgIds = Collections.singletonList(assignOrgId);
                // Subordinates of the assign org are narrowed to control units by the service
                // before becoming an "id in" filter.
                List<Long> subordinateOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, assignOrgIds, false);
                List<Long> cuOrgIds = autoAssignService.getCuOrgIds(viewId, subordinateOrgIds);
                QFilter orgIdFilter = new QFilter("id", "in", cuOrgIds);
                qFilters.add(orgIdFilter);
            }
            else
            {
                // 限制控制单元
                long assignOrgId = Optional.ofNullable(assignOrg).orElseGet(() -> BusinessDataServiceHelper.newDynamicObject(ORG_ENTITY)).getLong("id");
                // Other strategies allow any control unit of the view with no permission check (a
                // null result), except the assign org itself; an empty assign org gives id 0,
                // which excludes nothing real.
                QFilter orgIdFilter = getOrgIdFilter(entityId, null);
                // 使用组织不包含当前分配组织
                QFilter excludeAssignOrgFilter = new QFilter("id", "!=", assignOrgId);
                qFilters.add(excludeAssignOrgFilter);
                // 使用组织必须在控制视图结构中
                qFilters.add(orgIdFilter);
            }
            event.setCustomQFilters(qFilters);
        }
    }

    /**
     * 根据界面数据获取当前用户有权限的组织过滤条件
     *
     * @return 组织过滤条件
     */
    private List<QFilter> getBaseDataViewPermOrgFilters()
    {
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        String appId = getAppId();
        // 当前登录用户id
        long userId = RequestContext.get().getCurrUserId();
        // A null permission result adds 1 != 1, so the org lookup shows nothing.
        List<QFilter> qFilters = new ArrayList<>(10);
        // 获取当前用户的权限组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "", false, appId, entityId, QUERY_PERM);
        if (null == hasPermOrgResult)
        {
            qFilters.add(new QFilter("1", "!=", 1));
            return qFilters;
        }
        QFilter orgIdFilter = getOrgIdFilter(entityId, hasPermOrgResult);
        qFilters.add(orgIdFilter);
        return qFilters;
    }

    /**
     * 根据组织ID获取过滤条件
     *
     * @param entityId     实体标识
     * @param result 当前数据范围
     * @return QFilter
     */
    private QFilter getOrgIdFilter(String entityId, HasPermOrgResult result)
    {
        // An empty id set yields an "in" filter over no values.
        Set<Long> viewOrgIds = getViewOrgIds(entityId, result);
        return new QFilter("id", "in", viewOrgIds);
    }

    /**
     * 获取当前控制视图结构中的组织
     * @param entityId 实体标识
     * @param result 当前数据范围
     * @return Set<Long>
     */
    @NotNull
    private static Set<Long> getViewOrgIds(String entityId, HasPermOrgResult result)
    {
        // Reads org ids from the control view's bos_org_structure rows that are enabled control
        // units; the view id falls back to 16 without a control view.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        long view;
        if (null == ctrlView)
        {
            view = 16L;
        }
        else
        {
            view = ctrlView.getLong("id");
        }
        QFilter viewFilter = new QFilter(VIEW_ID, "=", view);
        QFilter isCtrlUnitFilter = new QFilter(FIELD_IS_CTRL_UNIT, "=", Boolean.TRUE);
        QFilter enableFilter = new QFilter(ENABLE, "=", Boolean.TRUE);
        QFilter[] qFilters;
        // 无全部组织权限时，限定为有权限的组织
        if (null != result && !result.hasAllOrgPerm())
        {
            // Users without all-org permission are limited to their permitted orgs; a null result
            // or all-org permission skips this limit.
            QFilter idsFilter = new QFilter(FIELD_ORG, "in", result.getHasPermOrgs());
            qFilters = new QFilter[]{viewFilter, isCtrlUnitFilter, enableFilter, idsFilter};
        }
        // 有全部组织权限或不校验权限
        else
        {
            qFilters = new QFilter[]{viewFilter, isCtrlUnitFilter, enableFilter};
        }
        Set<Long> viewOrgIds = new HashSet<>(16);
        ORM ormOV = ORM.create();
        // The DataSet is closed by try-with-resources; null org ids are skipped and the set
        // removes duplicates.
        try (DataSet ds = ormOV.queryDataSet(BaseDataListPlugin.class.getName(), ENTITY_ORG_STRUCTURE, FIELD_ORG_ID, qFilters, ""))
        {
            for (Row row : ds)
            {
                Long orgId = row.getLong(FIELD_ORG_ID);
                if (orgId != null)
                {
                    viewOrgIds.add(orgId);
                }
            }
        }
        return viewOrgIds;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeDataArr = e.getChangeSet();
        // 分配类型切换
        if ("ctrlstrategy".equals(property.getName()) && null != changeDataArr && changeDataArr.length > 0)
        {
            // Only a change whose old and new values differ counts; with no real change or an
            // empty entry nothing is asked.
            ChangeData change = Arrays.stream(changeDataArr).filter(changeData -> !Objects.equals(changeData.getOldValue(), changeData.getNewValue())).findAny().orElse(null);
            DynamicObjectCollection doc = this.getModel().getEntryEntity(PLAN_DETAIL);
            // 值存在改变时执行清空使用组织逻辑
            if (null != change && !doc.isEmpty())
            {
                // A present flag means this event comes from the rollback in
                // repealSetCtrlStrategy, so the flag is removed and the confirm is not shown
                // again.
                String repealSetCtrlStrategy = this.getView().getPageCache().get(CLEAN_USE_ORG_CONFIRM);
                if (null != repealSetCtrlStrategy)
                {
                    this.getView().getPageCache().remove(CLEAN_USE_ORG_CONFIRM);
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("分配类型切换，将清空分录上的使用组织信息。\r\n是否确认切换？", "AutoAssignFormPlugin_22", SYSTEM_TYPE), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CLEAN_USE_ORG_CONFIRM, this));
            }
        }
        // 分配组织变更
        else if (ASSIGN_ORG_ID.equalsIgnoreCase(property.getName()))
        {
            // Assign org changes clear the use orgs of the affected row in assignOrgPropChange.
            assignOrgPropChange(e);
        }
    }

    /**
     * 分配组织变更时清空该行使用组织信息
     *
     * @param e 属性变更参数
     */
    private void assignOrgPropChange(PropertyChangedArgs e)
    {
        // Each change entry is compared by org id, with a null org read as a new empty org
        // object's id; only a real id change clears that row's use orgs and scheme.
        ChangeData[] changeDataArr = e.getChangeSet();
        if (null == changeDataArr || changeDataArr.length == 0)
        {
            return;
        }
        for (ChangeData changeData : changeDataArr)
        {
            int rowIndex = changeData.getRowIndex();
            DynamicObject oldOrg = (DynamicObject) changeData.getOldValue();
            DynamicObject newOrg = (DynamicObject) changeData.getNewValue();
            long oldOrgId = Optional.ofNullable(oldOrg).orElseGet(() -> BusinessDataServiceHelper.newDynamicObject(ORG_ENTITY)).getLong("id");
            long newOrgId = Optional.ofNullable(newOrg).orElseGet(() -> BusinessDataServiceHelper.newDynamicObject(ORG_ENTITY)).getLong("id");
            if (oldOrgId != newOrgId)
            {
                DynamicObjectCollection doc = this.getModel().getEntryEntity(PLAN_DETAIL);
                // An empty entry returns from the whole method, skipping any further change
                // entries.
                if (doc.isEmpty())
                {
                    return;
                }
                // 清空使用组织&过滤方案
                doc.get(rowIndex).set(USE_ORG, null);
                doc.get(rowIndex).set(ORG_FILTER_SCHEME, null);
                doc.get(rowIndex).set(FILTER_SELECT_ORG, getSelectPlanMsg());
                // 补全为空的链接文本
                for (DynamicObject entry : doc)
                {
                    // Empty link texts on any row are refilled, so every hyperlink cell stays
                    // clickable after the refresh.
                    if ("".equals(entry.get(FILTER_SELECT)))
                    {
                        entry.set(FILTER_SELECT, getSelectPlanMsg());
                    }
                    if ("".equals(entry.get(FILTER_SELECT_ORG)))
                    {
                        entry.set(FILTER_SELECT_ORG, getSelectPlanMsg());
                    }
                    if ("".equals(entry.get(PREVIEW)))
                    {
                        entry.set(PREVIEW, getPreviewMsg());
                    }
                    if ("".equals(entry.get(ORG_PREVIEW)))
                    {
                        entry.set(ORG_PREVIEW, getPreviewMsg());
                    }
                }
                this.getModel().updateEntryCache(doc);
                this.getView().updateView(PLAN_DETAIL);
                // 主动触发监听分录变更属性事件，修复同步数据状态
                this.getView().sendFormAction(this.getView());
            }
        }
    }

    /**
     * Joins property names with commas for a select list, for example "id" and "name" give
     * "id,name".
     */
    private static String getSelectField(String... props) {
        StringJoiner stringJoiner = new StringJoiner(",");
        Stream.of(props).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }

    private static String getPreviewMsg() {
        return ResManager.loadKDString("预览", "AutoAssignFormPlugin_1", SYSTEM_TYPE);
    }

    /**
     * Localized operation names used in the names of generated definitions and subscriptions.
     */
    private static String getAuditMsg() {
        return ResManager.loadKDString("审核", "AutoAssignFormPlugin_12", SYSTEM_TYPE);
    }

    private static String getSaveMsg() {
        return ResManager.loadKDString("保存", "AutoAssignFormPlugin_11", SYSTEM_TYPE);
    }
}
