// Stand-in for the host platform: reads the (row, org) pairs ticked in a form's assignment grid ("entryentity": dataid, useorgid, number) for cancelling.
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class BaseDataCancelAssignValidator {

    private final IFormView view;
    private final Map<Long, Set<Long>> cancelData = new LinkedHashMap<>();
    private final Map<Long, String> dataNumberMap = new HashMap<>();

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
        return rows.length > 0;
    }

    /** Pairs refused because orgs below still hold them: none are found here. */
    public Map<Long, Set<Long>> getAssignData() {
        return new HashMap<>();
    }

    public List<Long[]> getBusinessCheckResult() {
        return new ArrayList<>();
    }

    /** Row id to the orgs its assignment is cancelled in. */
    public Map<Long, Set<Long>> getCancelData() {
        return cancelData;
    }

    public Map<Long, Set<Long>> getCustomData() {
        return new HashMap<>();
    }

    public Map<Long, String> getDataNumberMap() {
        return dataNumberMap;
    }

    public Map<Long, Object> getOrgNameMap() {
        return new HashMap<>();
    }
}
