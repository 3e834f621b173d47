// Stand-in for the host platform: who a base data row is assigned to, read from the entity's assignment records (<table>UseReg).
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import standin.Meta;
import standin.Store;

public class AssignQueryService {

    private final String entity;

    public AssignQueryService() {
        this(null);
    }

    public AssignQueryService(String entity) {
        this.entity = entity;
    }

    private static String useReg(String entity) {
        String table = Meta.get(entity).table;
        Store.execute("create table if not exists " + table + "UseReg (fdataid bigint, fuseorgid bigint, fcreateorgid bigint, fisassign char(1) default '0')");
        Store.execute("alter table " + table + "UseReg add column if not exists fassignorgid bigint");
        return table + "UseReg";
    }

    /** The assignments of the rows to the orgs: org id to the row ids assigned to it. */
    public Map<Long, Set<Long>> assignQuery(String entity, Long dataId, Set<Long> orgIds) {
        Map<Long, Set<Long>> out = new LinkedHashMap<>();
        for (Map<String, Object> r : Store.query("select fdataid, fuseorgid from " + useReg(entity) + " where fisassign = '1' and fdataid = ?", dataId)) {
            long org = ((Number) r.get("fuseorgid")).longValue();
            if (orgIds.contains(org)) {
                out.computeIfAbsent(org, k -> new LinkedHashSet<>()).add(((Number) r.get("fdataid")).longValue());
            }
        }
        return out;
    }

    /**
     * The rows assigned to each of the orgs by the use org, that pass the filter, up to the limit:
     * org id to row ids; the rows themselves go to the consumer by id.
     */
    public Map<Long, Set<Long>> assignQueryByOrg(Long useOrgId, Set<Long> orgIds, QFilter filter, int limit, Consumer<Map<Long, DynamicObject>> rows) {
        Map<Long, Set<Long>> out = new LinkedHashMap<>();
        Map<Long, DynamicObject> loaded = new HashMap<>();
        int count = 0;
        for (Long org : orgIds) {
            for (Map<String, Object> r : Store.query("select fdataid from " + useReg(entity) + " where fisassign = '1' and fuseorgid = ? and fcreateorgid = ?", org, useOrgId)) {
                long dataId = ((Number) r.get("fdataid")).longValue();
                DynamicObject row = Store.loadById(entity, dataId);
                if (row == null || count >= limit || (filter != null && standin.Filters.filter(java.util.Collections.singletonList(row), filter).isEmpty())) {
                    continue;
                }
                out.computeIfAbsent(org, k -> new LinkedHashSet<>()).add(dataId);
                loaded.put(dataId, row);
                count++;
            }
        }
        rows.accept(loaded);
        return out;
    }

    /** The orgs each row is assigned to by the org or the control units below it: org id to row ids. */
    public Map<Long, List<Long>> assignQueryByData(String entity, List<Long> dataIds, Long orgId, String ctrlStrategy) {
        Map<Long, List<Long>> out = new LinkedHashMap<>();
        Set<Long> assigners = new HashSet<>();
        assigners.add(orgId);
        DynamicObject view = BaseDataServiceHelper.getCtrlview(entity);
        if (view != null) {
            assigners.addAll(getAllCuSubordinateOrgIds((Long) view.getPkValue(), orgId));
        }
        for (Long dataId : dataIds) {
            for (Map<String, Object> r : Store.query("select fuseorgid, fcreateorgid from " + useReg(entity) + " where fisassign = '1' and fdataid = ?", dataId)) {
                if (assigners.contains(((Number) r.get("fcreateorgid")).longValue())) {
                    out.computeIfAbsent(((Number) r.get("fuseorgid")).longValue(), k -> new ArrayList<>()).add(dataId);
                }
            }
        }
        return out;
    }

    /** The assignments of the rows to the orgs: org id to the row ids assigned to it. */
    public Map<Long, Set<Long>> assignQuery(String entity, Set<Long> dataIds, Set<Long> orgIds) {
        Map<Long, Set<Long>> out = new LinkedHashMap<>();
        for (Long dataId : dataIds) {
            assignQuery(entity, dataId, orgIds).forEach((org, ids) -> out.computeIfAbsent(org, k -> new LinkedHashSet<>()).addAll(ids));
        }
        return out;
    }

    /** As assignQueryByData, with each org's rows as a bitmap of their ids. */
    public Map<Long, org.roaringbitmap.RoaringBitmap> assignQueryByData(String entity, String ctrlStrategy, List<Long> dataIds, Long orgId) {
        Map<Long, org.roaringbitmap.RoaringBitmap> out = new LinkedHashMap<>();
        assignQueryByData(entity, dataIds, orgId, ctrlStrategy).forEach((org, ids) -> {
            org.roaringbitmap.RoaringBitmap bits = new org.roaringbitmap.RoaringBitmap();
            ids.forEach(id -> bits.add(id.intValue()));
            out.put(org, bits);
        });
        return out;
    }

    /** The control units below an org in a view. */
    public Set<Long> getAllCuSubordinateOrgIds(Long viewId, Long orgId) {
        Set<Long> out = new LinkedHashSet<>();
        List<Long> below = standin.Orgs.subordinates(viewId, java.util.Collections.singletonList(orgId), false);
        for (DynamicObject s : standin.Orgs.structure(viewId)) {
            if (below.contains(s.getLong("org_id")) && s.getBoolean("isctrlunit")) {
                out.add(s.getLong("org_id"));
            }
        }
        return out;
    }

    public List<Long> getAssignTypeDataList(String entity, Long orgId) {
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> r : Store.query("select fdataid from " + useReg(this.entity) + " where fuseorgid = ? and fisassign = '1'", orgId)) {
            ids.add(((Number) r.get("fdataid")).longValue());
        }
        return ids;
    }

    /** The rows the use org may use that the selected org may not. */
    public QFilter queryUnAssignDataFilter(Long selectedOrgId, Long useOrgId) {
        List<Object> ids = new ArrayList<>((List<?>) BaseDataServiceHelper.getBaseDataFilter(entity, useOrgId).getValue());
        ids.removeAll((List<?>) BaseDataServiceHelper.getBaseDataFilter(entity, selectedOrgId).getValue());
        return new QFilter("id", "in", ids);
    }
}
