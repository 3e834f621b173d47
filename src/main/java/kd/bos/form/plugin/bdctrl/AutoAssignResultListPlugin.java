/*
 * Backs the auto-assign result list opened from the plan list, filtering rows by the plandetail
 * and entityId custom parameters it was given. Its viewdetail operation looks up the plan detail
 * ids of the selected results and opens the newest bd_log entry whose source id matches one of
 * them.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class AutoAssignResultListPlugin extends AbstractListPlugin {

    /**
     * Same key the plan list uses when it passes the selected plans' detail ids.
     */
    private static final String PLAN_DETAIL = "plandetail";

    private static final String ENTITY_ID = "entityId";
    private static final String PLAN_DETAIL_ID = "planDetailId";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Absent or empty when opened without selected plans, in which case no detail filter is
        // added.
        List<Long> planDetailIds = (List<Long>)formShowParameter.getCustomParam(PLAN_DETAIL);
        String entityId = (String)formShowParameter.getCustomParam(ENTITY_ID);
        List<QFilter> customerFilters = new ArrayList<>(2);
        if (!CollectionUtils.isEmpty(planDetailIds)) {
            customerFilters.add(new QFilter(PLAN_DETAIL_ID, "in", planDetailIds));
        }
        if (null != entityId) {
            customerFilters.add(new QFilter(ENTITY_ID, "=", entityId));
        }
        // Custom filters are set only when at least one condition exists.
        if (!customerFilters.isEmpty()) {
            e.setCustomQFilters(customerFilters);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("viewdetail".equals(operateKey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String entityId = (String)formShowParameter.getCustomParam(ENTITY_ID);
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            Object[] ids = rows.getPrimaryKeyValues();

            QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
            DynamicObjectCollection assignResults =
                QueryServiceHelper.query("bd_autoassign_result", "id,plandetailid,entityid", filters);
            // Each selected result row gives its plan detail id.
            List<Long> planDetails = assignResults.stream()
                .map(assignResult -> assignResult.getLong(PLAN_DETAIL_ID)).collect(Collectors.toList());

            QFilter[] logFilters = new QFilter[] {new QFilter("operatsourceid", "in", planDetails)};
            // Sorted by operattime descending and limited to one row, so only the newest matching
            // log is fetched.
            DynamicObjectCollection logs =
                QueryServiceHelper.query("bd_log", "id", logFilters, "operattime desc", 1);

            // When no log matches, nothing is opened.
            if (!logs.isEmpty()) {
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setFormId("bd_log");
                baseShowParameter.setPkId(logs.get(0).getLong("id"));
                baseShowParameter.setStatus(OperationStatus.EDIT);
                baseShowParameter.setCustomParam(ENTITY_ID, entityId);
                // 弹出窗口的方式跟随显示设置走
                if (null != entityId) {
                    ShowType viewShowType = FormMetadataCache.getFormConfig(entityId).getViewShowType();
                    baseShowParameter.getOpenStyle().setShowType(viewShowType);
                }
                this.getView().showForm(baseShowParameter);
            }
        }
    }
}
