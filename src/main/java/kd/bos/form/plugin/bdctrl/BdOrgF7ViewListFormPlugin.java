/*
 * Cancels the assignment of a set of base data records, passed in as a JSON list of IDs, from the
 * organizations selected in this list when the OK button is clicked. beforeClick checks function
 * permission and data rules first, and cancels the click if either fails. click passes the
 * selected rows to executeCancelAssign. Small jobs call the cancel-assign service inline and
 * report at once; large jobs run in batches on a shared thread pool. The batch thread and the
 * clientCallBack polling loop share only two page cache entries, progress and failures, each
 * rewritten under a reentrant lock keyed by the page ID.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.pojo.CancelAssignProgressInfo;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListCache;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPool;

public class BdOrgF7ViewListFormPlugin extends AbstractListPlugin {

    private final static Log LOGGER = LogFactory.getLog(BdOrgF7ViewListFormPlugin.class);
    /**
     * Key of the confirm button; beforeClick and click both ignore every other button.
     */
    private static final String BTN_OK = "btnok";
    /**
     * Custom parameter holding the organization the form was opened for; it is parsed as a long,
     * so it must be present and numeric.
     */
    private static final String PARAM_USE_ORG_ID = "useOrgId";
    private static final String PARAM_BD_ENTITY = "entityNumber";
    /**
     * Custom parameter holding the data IDs to cancel, as a JSON array of longs; when absent an
     * empty list is used.
     */
    private static final String PARAM_CANCEL_DATA = "cancel_data";
    /**
     * Page cache key for the serialized CancelAssignProgressInfo. The batch thread writes it and
     * clientCallBack reads it, and both sides hold the page lock while doing so.
     */
    private static final String CACHE_KEY_PROGRESS = "cache_progress";
    /**
     * Page cache key for the accumulated failed CancelAssignResult list, shown once the progress
     * reports completion.
     */
    private static final String CACHE_KEY_CANCEL_RS = "cache_cancel_rs";
    private static final String BOS_BD_FORM_PLUGIN = "bos-bd-formplugin";
    /**
     * 启用进度类型的最小总数量（组织数量*数据数量）。
     */
    private static final int PRO_MIN_TOTAL_SIZE = 100 * 1000;
    /**
     * 启用进度类型的最小组织数量。
     */
    private static final int PRO_MIN_ORG_SIZE = 100;
    /**
     * 批量执行时，每次最多数量（组织数量*数据数量）。
     */
    private static final int BATCH_MAX_TOTAL_SIZE = 10 * 1000 * 1000;
    /**
     * Callback name that clientCallBack answers to; it is re-registered every 500 ms while a batch
     * job is still running.
     */
    private static final String CALL_BACK_CANCEL_ASSIGN_NAME = "call_back_cancel_assign";

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration beforeClick and click are not raised for the OK button.
        addClickListeners(BTN_OK);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancelled so that double-clicking a row does nothing instead of opening the record.
        evt.setCancel(true);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        if (!CollectionUtils.isEmpty(columns)) {
            // Every column becomes plain text, so clicking a cell cannot navigate away from this
            // selection list.
            columns.forEach(e -> e.setHyperlink(false));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if (null != filterContainer) {
            String title = ResManager.loadKDString("取消分配", "BdOrgF7ViewListFormPlugin_3", BOS_BD_FORM_PLUGIN);
            // The title is stored through ListCache as well as set on the control, so the list's
            // own cached state carries the same title as the control.
            ListCache listCache = new ListCache(this.getPageCache(), "filtercontainerap");
            listCache.setFilterContainerTitle(new LocaleString(title));
            filterContainer.setTitle(new LocaleString(title));
            this.getView().updateView("filtercontainerap");
        }

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Clears the client-side tips property of the filter container.
        proxy.setFieldProperty("filtercontainerap", "tips", null);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Object source = evt.getSource();
        if (!(source instanceof Button)) {
            return;
        }
        Button btnOk = (Button) source;
        if (!BTN_OK.equals(btnOk.getKey())) {
            return;
        }

        Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityNumber = (String) paramsMap.get(PARAM_BD_ENTITY);
        // 要取消分配的数据ID
        Object param = paramsMap.get(PARAM_CANCEL_DATA);
        // With no data parameter the data rule check below receives an empty list.
        List<Long> dataIds = Collections.emptyList();
        if (null != param) {
            dataIds = SerializationUtils.fromJsonStringToList(param.toString(), Long.class);
        }

        long createOrg = Long.parseLong(paramsMap.get(PARAM_USE_ORG_ID).toString());

        //校验功能权限
        String opName = ResManager.loadKDString("取消分配", "BdOrgF7ViewListFormPlugin_3", BOS_BD_FORM_PLUGIN);
        // The same permission item ID is used for the data rule check below. Cancelling the event
        // keeps click, and so the cancel-assign run, from executing.
        boolean hasFuncPerm = PermissionValidatorHelper.checkFuncPerm("DIM_ORG", createOrg, appId, entityNumber,
                "80513209000000ac", opName, this.getView());
        if (!hasFuncPerm) {
            evt.setCancel(true);
            return;
        }
        // 校验数据规则
        Map<String, Object> map = PermissionValidatorHelper.checkDataRule(appId, entityNumber,
                "80513209000000ac", createOrg, opName, dataIds);
        // Any message means at least one data rule failed; they are listed in a separate form and
        // the click is stopped.
        List<String> messages = (List<String>) map.get("messages");
        if (!messages.isEmpty()) {
            FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
            this.getView().showForm(parameter);
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        if (!(source instanceof Button)) {
            return;
        }
        Button btnOk = (Button) source;
        if (!BTN_OK.equals(btnOk.getKey())) {
            return;
        }

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With nothing selected the user only gets a tip and no service call is made.
        if (CollectionUtils.isEmpty(selectedRows)) {
            // 请选择需要取消分配的组织。
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要取消分配的组织。", "BdOrgF7ViewListFormPlugin_0", BOS_BD_FORM_PLUGIN));
            return;
        }
        this.executeCancelAssign(selectedRows);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Other client callbacks raised on this view are ignored.
        if (!CALL_BACK_CANCEL_ASSIGN_NAME.equals(e.getName())) {
            return;
        }

        // Same lock as updateProgressInfo and executeCancelAssignError, so this read-modify-write
        // of the progress entry never interleaves with the batch thread.
        DLock lock = DLock.createReentrant(this.getView().getPageId());
        lock.lock();
        try {
            IPageCache pageCache = this.getPageCache();
            String cache = pageCache.getBigObject(CACHE_KEY_PROGRESS);
            // A blank entry means the batch thread has not stored its first progress yet, so
            // polling continues.
            if (StringUtils.isBlank(cache)) {
                this.getView().addClientCallBack(CALL_BACK_CANCEL_ASSIGN_NAME, 500);
                return;
            }

            CancelAssignProgressInfo progressInfo = SerializationUtils.fromJsonString(cache, CancelAssignProgressInfo.class);
            // On completion the loading mask is hidden and the stored failures are shown. Both
            // cache entries are then removed so a later run starts from empty.
            if (progressInfo.complete()) {
                this.getView().hideLoading();
                // 完成分配结果
                String value = pageCache.getBigObject(CACHE_KEY_CANCEL_RS);
                List<CancelAssignResult> result = Collections.emptyList();
                if (StringUtils.isNotBlank(value)) {
                    result = SerializationUtils.fromJsonStringToList(value, CancelAssignResult.class);
                }
                this.executeCancelAssignResult(result);
                pageCache.removeBigObject(CACHE_KEY_CANCEL_RS);
                pageCache.removeBigObject(CACHE_KEY_PROGRESS);
            } else {
                // Only when incr() returns true is the altered progress written back; otherwise
                // the cached copy stays as it was.
                boolean isIncr = progressInfo.incr();
                this.showProgressLoading(progressInfo.getCurrPercentage());
                this.getView().addClientCallBack(CALL_BACK_CANCEL_ASSIGN_NAME, 500);
                if (isIncr) {
                    pageCache.putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(progressInfo));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 执行取消分配。
     */
    private void executeCancelAssign(ListSelectedRowCollection orgRows) {
        try {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Long currentOrgId = Long.valueOf(showParameter.getCustomParam(PARAM_USE_ORG_ID).toString());
            // A set removes duplicate organization IDs taken from the selected rows.
            Set<Long> orgIds = new HashSet<>(orgRows.size());
            for (ListSelectedRow row : orgRows) {
                Long orgId = Long.valueOf(row.getPrimaryKeyValue().toString());
                orgIds.add(orgId);
            }
            // 要取消分配的数据ID
            Object param = showParameter.getCustomParam(PARAM_CANCEL_DATA);

            // 只选中了一个组织且是当前组织：不支持取消自己的记录
            if (1 == orgIds.size()) {
                // With one distinct organization the first row is checked. Choosing only the
                // current organization is refused with its number in the tip.
                ListSelectedRow org = orgRows.get(0);
                if (currentOrgId.equals(Long.valueOf(org.getPrimaryKeyValue().toString()))) {
                    // %s：不可以取消自己的记录。
                    this.getView().showTipNotification(String.format(ResManager
                            .loadKDString("%s：不可以取消自己的记录。", "BdOrgF7ViewListFormPlugin_2", BOS_BD_FORM_PLUGIN), org.getNumber()));
                    return;
                }
            }

            // 删除掉本组织
            orgIds.remove(currentOrgId);
            // 要取消分配的数据ID
            List<Long> dataIds = new ArrayList<>(0);
            if (null != param) {
                dataIds = SerializationUtils.fromJsonStringToList(param.toString(), Long.class);
            }

            String entity = (String) showParameter.getCustomParam(PARAM_BD_ENTITY);
            // 要显示进度条。
            boolean isShowProgressLoading = orgIds.size() > PRO_MIN_ORG_SIZE
                    || orgIds.size() * dataIds.size() > PRO_MIN_TOTAL_SIZE;
            // Example: 50 organizations and 3,000 records give 150,000, which is over 100,000, so
            // the progress path is taken; 101 organizations take it with any record count.
            if (isShowProgressLoading) {
                this.showProgressLoading(0);
                this.getView().addClientCallBack(CALL_BACK_CANCEL_ASSIGN_NAME, 500);
                // The lambda needs an effectively final reference to the parsed list.
                List<Long> finalDataIds = dataIds;
                ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
                // The current RequestContext is handed to the pool together with the task, so the
                // batch thread runs with the caller's request context.
                pool.submit(() -> this.batchExecuteCancelAssign(orgIds, entity, finalDataIds), RequestContext.get());
            } else {
                BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
                // Duplicate data IDs are collapsed by the set before the service call.
                List<CancelAssignResult> results = BaseDataServiceHelper.cancelAssign(entity, new HashSet<>(dataIds), orgIds);
                this.executeCancelAssignResult(results);
            }
        } catch (Exception e) {
            LOGGER.error("取消分配是失败", e);
            this.getView().showErrorNotification(ResManager.loadKDString("取消分配失败。", "BdOrgF7ViewListFormPlugin_1", BOS_BD_FORM_PLUGIN));
        }
    }

    private Boolean batchExecuteCancelAssign(Set<Long> orgIds, String entity, List<Long> dataIds) {
        try {
            // 1、获取每页数据量。
            int pageSize = BATCH_MAX_TOTAL_SIZE / orgIds.size();
            if (BaseDataCommonService.isTreeType(entity)) {
                this.batchExecuteCancelAssignTreeData(orgIds, entity, dataIds, pageSize);
            } else {
                int size = dataIds.size();
                // Ceiling division. Example: 120,000 records with pageSize 50,000 gives 3 pages,
                // the last one holding 20,000.
                int totalPage = size % pageSize > 0 ? size / pageSize + 1 : size / pageSize;
                double segment = (double) pageSize / size;
                // Initial progress is stored before the first batch so that the polling callback
                // stops finding a blank entry. Example: segment = 50,000 / 120,000 ≈ 0.4167.
                this.getPageCache().putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(new CancelAssignProgressInfo(segment)));
                for (int pageNo = 1; pageNo <= totalPage; ++pageNo) {
                    // 2、取消分配
                    int fromIndex = (pageNo - 1) * pageSize;
                    int toIndex = Math.min(pageNo * pageSize, size);
                    // toIndex is capped at size, so the last page's sublist is shorter and never
                    // out of range.
                    Set<Long> values = new HashSet<>(dataIds.subList(fromIndex, toIndex));
                    BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
                    List<CancelAssignResult> cancelAssignResults = BaseDataServiceHelper.cancelAssign(entity, values, orgIds);
                    // 3、更新结果
                    this.updateCancelAssignResult(cancelAssignResults);
                    // 4、加锁更新进度信息
                    this.updateProgressInfo(toIndex, size, pageNo, segment, totalPage == pageNo);
                }
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            // Marks the progress finished and stores one generic failure. The next poll then hides
            // the mask and reports the failure instead of polling on.
            LOGGER.error("取消分配异常", e);
            this.executeCancelAssignError();
            this.getView().hideLoading();
            return Boolean.FALSE;
        }
    }

    /**
     * Each root node returned for the IDs is expanded with its whole subtree into the current
     * batch, so a subtree is never split. A batch is closed once it holds at least pageSize IDs,
     * and it can exceed that.
     */
    private void batchExecuteCancelAssignTreeData(Set<Long> orgIds, String entity, List<Long> dataIds, int pageSize) {
        List<TreeNode> nodes = new TreeBaseDataCommonService(entity).buildTreeNodesById(dataIds);
        List<Set<Long>> batchDataIds = new ArrayList<>(10);
        Set<Long> pageDataIds = new HashSet<>(16);
        for (TreeNode node : nodes) {
            this.collectCancelDataIds(node, pageDataIds);
            if (pageDataIds.size() >= pageSize) {
                batchDataIds.add(pageDataIds);
                pageDataIds = new HashSet<>(16);
            }
        }
        if (!pageDataIds.isEmpty()) {
            batchDataIds.add(pageDataIds);
        }
        int totalPage = batchDataIds.size();
        // Progress here counts batches rather than records. Example: 4 batches give 0.25 per
        // batch, and pageNo / totalPage yields 25, 50, 75 and 100 percent.
        double segment = 1D / totalPage;
        this.getPageCache().putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(new CancelAssignProgressInfo(segment)));
        for (int pageNo = 1; pageNo <= batchDataIds.size(); ++pageNo) {
            Set<Long> values = batchDataIds.get(pageNo - 1);
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
            List<CancelAssignResult> cancelAssignResults = BaseDataServiceHelper.cancelAssign(entity, values, orgIds);
            // 3、更新结果
            this.updateCancelAssignResult(cancelAssignResults);
            // 4、加锁更新进度信息
            this.updateProgressInfo(pageNo, totalPage, pageNo, segment, totalPage == pageNo);
        }
    }

    /**
     * Depth-first walk adding the node and every non-null descendant. Passing a set lets IDs
     * reached twice be stored once.
     */
    private void collectCancelDataIds(TreeNode node, Collection<Long> values) {
        values.add(Long.valueOf(node.getId()));
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode childNode : children) {
            if (null != childNode) {
                this.collectCancelDataIds(childNode, values);
            }
        }
    }

    private void updateProgressInfo(int toIndex, int size, int pageNo, double segment, boolean finish) {
        DLock lock = DLock.createReentrant(this.getView().getPageId());
        lock.lock();
        try {
            // The cast truncates, so 100,000 / 120,000 becomes 83, not 83.33.
            int currPercentage = (int) (((double) toIndex / size) * 100);
            this.showProgressLoading(currPercentage);
            String value = this.getPageCache().getBigObject(CACHE_KEY_PROGRESS);
            CancelAssignProgressInfo progressInfo;
            // If no progress is cached yet, a fresh object with the given segment is used, so page
            // number, finish flag and percentage are still recorded.
            if (StringUtils.isBlank(value)) {
                progressInfo = new CancelAssignProgressInfo(segment);
            } else {
                progressInfo = SerializationUtils.fromJsonString(value, CancelAssignProgressInfo.class);
            }
            progressInfo.setPageNo(pageNo);
            progressInfo.setFinish(finish);
            progressInfo.setCurrPercentage(currPercentage);
            this.getPageCache().putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(progressInfo));
        } finally {
            lock.unlock();
        }
    }

    private void executeCancelAssignError() {
        DLock lock = DLock.createReentrant(this.getView().getPageId());
        lock.lock();
        try {
            String value = this.getPageCache().getBigObject(CACHE_KEY_PROGRESS);
            CancelAssignProgressInfo progressInfo;
            if (StringUtils.isBlank(value)) {
                // The no-argument constructor is used because no segment is known on this error
                // path.
                progressInfo = new CancelAssignProgressInfo();
            } else {
                progressInfo = SerializationUtils.fromJsonString(value, CancelAssignProgressInfo.class);
            }
            progressInfo.setFinish(true);
            this.getPageCache().putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(progressInfo));

            CancelAssignResult rs = new CancelAssignResult();
            rs.setSuccess(false);
            rs.setErrorMsg(ResManager.loadKDString("取消分配失败。", "BdOrgF7ViewListFormPlugin_1", BOS_BD_FORM_PLUGIN));
            // Replaces any failures stored so far with the single generic failure.
            List<CancelAssignResult> error = new ArrayList<>(Collections.singletonList(rs));
            this.getPageCache().putBigObject(CACHE_KEY_CANCEL_RS, SerializationUtils.toJsonString(error));
        } finally {
            lock.unlock();
        }
    }

    /**
     * 将结果存入缓存，最后显示。
     */
    private void updateCancelAssignResult(List<CancelAssignResult> cancelAssignResults) {
        if (CollectionUtils.isEmpty(cancelAssignResults)) {
            return;
        }
        // 5、移除成功了的
        cancelAssignResults.removeIf(CancelAssignResult::isSuccess);
        if (cancelAssignResults.isEmpty()) {
            return;
        }
        String value = this.getPageCache().getBigObject(CACHE_KEY_CANCEL_RS);
        List<CancelAssignResult> result;
        if (StringUtils.isBlank(value)) {
            result = cancelAssignResults;
        } else {
            // Earlier failures are deserialized and this batch's failures are appended, so the
            // cache accumulates across all batches.
            result = SerializationUtils.fromJsonStringToList(value, CancelAssignResult.class);
            result.addAll(cancelAssignResults);
        }
        this.getPageCache().putBigObject(CACHE_KEY_CANCEL_RS, SerializationUtils.toJsonString(result));
    }

    private void executeCancelAssignResult(List<CancelAssignResult> results) {
        // Successes are removed in place. An empty list, whether every call succeeded or nothing
        // was returned, is reported as success.
        results.removeIf(CancelAssignResult::isSuccess);
        if (results.isEmpty()) {
            // 取消分配成功。
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("取消分配成功。", "BdOrgF7ViewListFormPlugin_4", BOS_BD_FORM_PLUGIN));
            return;
        }
        if (results.size() == 1) {
            // A single failure is shown directly. Several are joined with CRLF into one message
            // under the generic failure title.
            this.getView().showErrorNotification(results.get(0).getErrorMsg());
        } else {
            StringBuilder errorMsgSbd = new StringBuilder();
            results.forEach(result -> errorMsgSbd.append(result.getErrorMsg()).append("\r\n"));
            this.getView().showMessage(
                    ResManager.loadKDString("取消分配失败。", "BdOrgF7ViewListFormPlugin_1", BOS_BD_FORM_PLUGIN),
                    errorMsgSbd.toString(), MessageTypes.Default);
        }
    }

    private void showProgressLoading(int currPercentage) {
        // 正在处理中...
        String msg = ResManager.loadKDString("正在处理中...", "BdOrgF7ViewListFormPlugin_5", BOS_BD_FORM_PLUGIN);
        // The percentage is passed through unchanged. The callers pass 0 at start and whole-number
        // percentages during the run.
        this.getView().showProgressLoading(new LocaleString(msg), currPercentage);
    }
}
