// Stand-in for the host platform: reads the (row, org) pairs ticked in a form's assignment grid
// ("entryentity": dataid, useorgid, number) for cancelling, and keeps back the pairs whose org or
// its subordinates in the control view hold a personal copy of the row, or whose org assigned the
// row on to other orgs.
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.UseTables;
import standin.Orgs;
import standin.Store;

public class BaseDataCancelAssignValidator {

    private final IFormView view;
    private final Map<Long, Set<Long>> cancelData = new LinkedHashMap<>();
    private final Map<Long, String> dataNumberMap = new HashMap<>();
    private final Map<Long, Set<Long>> customData = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> assignData = new LinkedHashMap<>();
    private final Map<Long, Object> orgNameMap = new HashMap<>();

    public BaseDataCancelAssignValidator(IFormView view, String entity) {
        this.view = view;
    }

    /** Reads the ticked rows; false when none is ticked. */
    public boolean validate(String entity) {
        EntryGrid grid = view.getControl("entryentity");
        int[] rows = grid.getSelectRows();
        for (int row : rows) {
            DynamicObject r = view.getModel().getEntryRowEntity("entryentity", row);
            long dataId = r.getLong("dataid");
            cancelData.computeIfAbsent(dataId, k -> new LinkedHashSet<>()).add(r.getLong("useorgid"));
            dataNumberMap.put(dataId, r.getString("number"));
        }
        keepBack(entity);
        return rows.length > 0;
    }

    private void keepBack(String entity) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        long viewId = ctrlView == null ? 0L : (Long) ctrlView.getPkValue();
        String table = UseTables.ensure(entity);
        for (Map.Entry<Long, Set<Long>> pair : cancelData.entrySet()) {
            Long dataId = pair.getKey();
            for (Iterator<Long> it = pair.getValue().iterator(); it.hasNext(); ) {
                Long orgId = it.next();
                List<Long> orgs = Orgs.subordinates(viewId, Collections.singletonList(orgId), true);
                List<Long> copies = BaseDataCustomService.getCustomOrgDataInfo(entity, orgs, Collections.singletonList(dataId), orgId)
                        .getOrDefault(dataId, Collections.emptyList());
                if (!copies.isEmpty()) {
                    customData.computeIfAbsent(dataId, k -> new LinkedHashSet<>()).add(orgId);
                    DynamicObject org = Store.loadById("bos_org", orgId);
                    orgNameMap.put(orgId, org == null ? "" : org.getString("name"));
                    it.remove();
                } else if (!Store.query("select fuseorgid from " + table + "UseReg where fdataid = ? and fassignorgid = ? and fuseorgid <> ?",
                        dataId, orgId, orgId).isEmpty()) {
                    assignData.computeIfAbsent(dataId, k -> new LinkedHashSet<>()).add(orgId);
                    it.remove();
                }
            }
        }
        cancelData.values().removeIf(Set::isEmpty);
    }

    /** Pairs kept back because their org assigned the row on to other orgs. */
    public Map<Long, Set<Long>> getAssignData() {
        return assignData;
    }

    /** Pairs that a business rule refuses: the stand-in has no such rule. */
    public List<Long[]> getBusinessCheckResult() {
        return new ArrayList<>();
    }

    /** Row id to the orgs its assignment is cancelled in. */
    public Map<Long, Set<Long>> getCancelData() {
        return cancelData;
    }

    /** Pairs kept back because their org or its subordinates hold a personal copy of the row. */
    public Map<Long, Set<Long>> getCustomData() {
        return customData;
    }

    public Map<Long, String> getDataNumberMap() {
        return dataNumberMap;
    }

    public Map<Long, Object> getOrgNameMap() {
        return orgNameMap;
    }
}
