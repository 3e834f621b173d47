/*
 * Lets an administrator manually consume backlogged organization-relation solidify messages
 * selected in a list. A toolbar click turns the selected keys into a map from entity to
 * use-organization ids and caches a progress record, sized to the total number of ids, as JSON. It
 * then submits one pool task per entity-organization pair. Each task advances the cached progress
 * under a distributed lock keyed by the page id. A client callback polls the same cache every 500
 * ms, updates the loading display and, once complete, clears the cache, reports the outcome and
 * refreshes the list.
 */
package kd.bos.form.plugin.bdctrl;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.mq.BaseDataOrgRelSolidifyConsumer;
import kd.bos.bd.pojo.ConsumeTypeEnum;
import kd.bos.bd.pojo.SolidifyProgressInfo;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;

public class BaseDataRelSolidifyMessageListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(BaseDataRelSolidifyMessageListPlugin.class);

    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    private static final String BTN_CONSUME = "tblconsume";

    /**
     * Name of the polling callback; clientCallBack schedules it again each round until the
     * progress completes.
     */
    private static final String CALL_BACK_CONSUME_NAME = "call_back_msg_consume";

    /**
     * Page-cache key of the serialized progress shared by the worker tasks and the poller. Its
     * absence means the run has not started, has finished or was aborted.
     */
    private static final String CACHE_KEY_PROGRESS = "cache_progress";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(BTN_CONSUME);
    }

    /**
     * Cancels opening, with a message, for any user that PermissionServiceHelper does not report
     * as an admin.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        long currUserId = RequestContext.get().getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
        if (!adminUser) {
            e.setCancelMessage(ResManager.loadKDString("当前用户没有权限使用该功能。", "BaseDataRelSolidifyMessageListPlugin_0", SYSTEM_TYPE));
            e.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (!BTN_CONSUME.equals(itemKey)) {
            return;
        }
        ListSelectedRowCollection rows = this.getSelectedRows();
        // Without a selection nothing is consumed and no progress is created.
        if (rows.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择数据。", "BaseDataRelSolidifyMessageListPlugin_4", SYSTEM_TYPE));
            return;
        }
        try {
            BaseDataOrgRelSolidifyConsumer consumer = new BaseDataOrgRelSolidifyConsumer();
            // key => 实体，value => 使用组织id
            Map<String, Set<Long>> solidifyMsg = consumer.getSolidifyMessage(rows.getPrimaryKeyValues());

            // The total is the count of organization ids across all entities, which matches the
            // number of tasks batchConsume submits. For example, {A: {1,2}, B: {3}} gives 3.
            SolidifyProgressInfo progressInfo = new SolidifyProgressInfo(this.size(solidifyMsg));
            // The run starts as successful; updateProgressInfo can only lower this flag, so one
            // failed task marks the whole run as failed.
            progressInfo.setSuccess(true);

            // The cache entry and the polling callback are set up before any task is submitted,
            // because updateProgressInfo ignores updates when the entry is missing.
            this.getPageCache().putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(progressInfo));
            this.showProgressLoading(0);
            this.getView().addClientCallBack(CALL_BACK_CONSUME_NAME, 500);

            batchConsume(solidifyMsg);
        } catch (Exception e) {
            // Removing the entry on any failure here makes tasks that are still running skip their
            // progress updates.
            LOGGER.error("积压消息消费失败...", e);
            this.getView().hideLoading();
            this.getPageCache().removeBigObject(CACHE_KEY_PROGRESS);
            this.getView()
                .showErrorNotification(ResManager.loadKDString("积压消息处理失败。", "BaseDataRelSolidifyMessageListPlugin_5", SYSTEM_TYPE));
        }
    }

    /**
     * Sums the set sizes; an empty map gives 0.
     */
    private int size(Map<String, Set<Long>> solidifyMsg) {
        int size = 0;
        for (Set<Long> value : solidifyMsg.values()) {
            size += value.size();
        }
        return size;
    }

    /**
     * Looks up every entity's solidify object once, then submits each pair as its own task with
     * the current request context. An entity with no configured solidify object passes null. All
     * tasks share one fixed operation time, built at start of day in the system zone.
     */
    private void batchConsume(Map<String, Set<Long>> solidifyMsg) {
        Map<String, String> solidifyObj = this.getSolidifyObj(solidifyMsg.keySet());
        LocalDate christmas = LocalDate.of(2999, 12, 31);
        ZonedDateTime zonedDateTime = christmas.atStartOfDay(ZoneId.systemDefault());
        Date date = Date.from(zonedDateTime.toInstant());
        ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
        for (Map.Entry<String, Set<Long>> entry : solidifyMsg.entrySet()) {
            String entity = entry.getKey();
            String obj = solidifyObj.get(entity);
            Set<Long> useOrgIds = entry.getValue();
            for (Long orgId : useOrgIds) {
                pool.execute(() -> this.consume(entity, orgId, date, obj), RequestContext.get());
            }
        }
    }

    /**
     * Every exception is caught per task, so each task records one progress step, success or
     * failure, and the total can still be reached.
     */
    private void consume(String entity, Long orgId, Date opTime, String obj) {
        try {
            BaseDataOrgRelSolidifyConsumer consumer = new BaseDataOrgRelSolidifyConsumer();
            consumer.consume(entity, orgId, opTime, obj, ConsumeTypeEnum.MANUAL);
            this.updateProgressInfo(true);
        } catch (Exception e) {
            LOGGER.error(String.format("实体【%s】，组织【%s】，固化对象【%s】消费失败...", entity, orgId, obj), e);
            this.updateProgressInfo(false);
        }
    }

    private void updateProgressInfo(boolean success) {
        // The lock serializes the read-modify-write of the cached JSON across pool threads;
        // without it, concurrent tasks could overwrite each other's increments.
        DLock lock = DLock.createReentrant(this.getView().getPageId());
        lock.lock();
        try {
            String value = this.getPageCache().getBigObject(CACHE_KEY_PROGRESS);
            if (StringUtils.isBlank(value)) {
                // 缓存已经被清除，消息已经全部处理完或没有正确处理
                return;
            }
            SolidifyProgressInfo info = SerializationUtils.fromJsonString(value, SolidifyProgressInfo.class);
            // Counts the task whatever its outcome. Success can only turn from true to false and
            // is never restored.
            info.incr(1);
            this.showProgressLoading(info.getCurrPercentage());
            if (info.isSuccess()) {
                info.setSuccess(success);
            }
            this.getPageCache().putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(info));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads bd_bddefctrlstrtgy rows for the entities and maps the base-data id to the solidify
     * object id, both as strings. Rows missing either reference are skipped. If several rows share
     * a base-data id, the last one read wins.
     */
    private Map<String, String> getSolidifyObj(Collection<String> entities) {
        QFilter[] filters = new QFilter[] {new QFilter("basedataid", "in", entities)};
        String selectFields = "basedataid, solidifyobj";
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_bddefctrlstrtgy", selectFields, filters);
        Map<String, String> result = new HashMap<>(entities.size());
        for (DynamicObject config : map.values()) {
            DynamicObject baseData = config.getDynamicObject("basedataid");
            if (null == baseData || null == baseData.getPkValue()) {
                continue;
            }
            DynamicObject solidifyObj = config.getDynamicObject("solidifyobj");
            if (null == solidifyObj || null == solidifyObj.getPkValue()) {
                continue;
            }
            result.put(baseData.getPkValue().toString(), solidifyObj.getPkValue().toString());
        }
        return result;
    }

    private void showProgressLoading(int currPercentage) {
        String msg = ResManager.loadKDString("正在处理中...", "BaseDataRelSolidifyMessageListPlugin_1", SYSTEM_TYPE);
        this.getView().showProgressLoading(new LocaleString(msg), currPercentage);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (!CALL_BACK_CONSUME_NAME.equals(e.getName())) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        String cache = pageCache.getBigObject(CACHE_KEY_PROGRESS);
        // A blank entry means it was not yet written or was already removed; polling simply
        // continues.
        if (StringUtils.isBlank(cache)) {
            this.getView().addClientCallBack(CALL_BACK_CONSUME_NAME, 500);
            return;
        }
        SolidifyProgressInfo progressInfo = SerializationUtils.fromJsonString(cache, SolidifyProgressInfo.class);
        this.showProgressLoading(progressInfo.getCurrPercentage());
        // On completion the entry is removed and no further poll is scheduled, so any late updates
        // find a blank cache and are ignored.
        if (progressInfo.complete()) {
            this.getView().hideLoading();
            pageCache.removeBigObject(CACHE_KEY_PROGRESS);
            if (progressInfo.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("消息消费完毕。", "BaseDataRelSolidifyMessageListPlugin_2", SYSTEM_TYPE));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("存在失败的记录，请检查日志处理。", "BaseDataRelSolidifyMessageListPlugin_3", SYSTEM_TYPE));
            }
            // Reloads the billlistap list control after the run.
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        } else {
            this.getView().addClientCallBack(CALL_BACK_CONSUME_NAME, 500);
        }
    }

}
