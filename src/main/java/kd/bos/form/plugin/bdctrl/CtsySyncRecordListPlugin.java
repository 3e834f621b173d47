/*
 * List plugin for sync records that guards and triggers the retry action. On the retry button,
 * beforeItemClick looks for a selected record whose status is success; if one exists it shows a
 * tip and cancels the click. beforeDoOperation then turns the selected primary keys into Long ids,
 * hands them to CtsyRetryService.retry and reports that the retry was triggered. Both handlers
 * read the selection from the same list control.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.service.CtsyRetryService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/*
* 同步记录列表插件
* 支持重试
* */
public class CtsySyncRecordListPlugin extends AbstractListPlugin {

    private static final String OP_RETRY = "retry";

    private static final String BILLLISTAP = "billlistap";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (OP_RETRY.equals(itemKey)) {
            BillList billList =  getView().getControl(BILLLISTAP);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // Both filters apply together: the record must be among the selected rows and have the
            // success status.
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "in", rows.getPrimaryKeyValues()),
                    new QFilter("syncstatus", "in", CtsyRecordSyncStatus.SUCCESS.getStatus())
            };
            // A non-null result means a matching successful record exists; only the status field
            // is read because nothing else is needed.
            DynamicObject syncRecord = BusinessDataServiceHelper.loadSingleFromCache("ctsy_ctrlstrategy_sync", "syncstatus", qFilters);
            if (null != syncRecord) {
                getView().showTipNotification(ResManager.loadKDString("同步成功的记录不允许再重试。", "CtsySyncRecordListPlugin_0", "bos-bd-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 重试
        FormOperate operate = (FormOperate) args.getSource();
        if (OP_RETRY.equals(operate.getOperateKey())) {
            BillList billList =  getView().getControl(BILLLISTAP);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // With no selection the retry service is not called and no message is shown.
            if (rows.isEmpty()) {
                return;
            }
            // Keys are converted through their text form, so a key 1024L becomes "1024" and then
            // 1024; a key whose text is not a whole number throws NumberFormatException.
            List<Long> syncRecordIds = rows.stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .map(Object::toString)
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
            CtsyRetryService ctsyRetryService = new CtsyRetryService();
            ctsyRetryService.retry(syncRecordIds);
            // The message is shown once retry returns; it reports that the retry was triggered,
            // not its outcome.
            getView().showSuccessNotification(ResManager.loadKDString("触发成功。", "CtsySyncRecordListPlugin_1", "bos-bd-formplugin", new Object[0]));
        }
    }

}
