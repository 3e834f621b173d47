// Stand-in for the host platform: the base data control services, answering from the store: an
// entity's control view and strategy (bd_basedataview, bd_bdctrlstrtgy, bd_bddefctrlstrtgy), the
// rows an org may use, and the use-range records (<table>_U), assignments (<table>UseReg) and
// exceptions (<table>Exc) that audit, assign, delete and disable keep.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Filters;
import standin.Meta;
import standin.Store;

public class BaseDataServiceHelper {

    /** The entry of a base data's audited rows with the org that may use them. */
    public static void baseDataAuditHandler(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            String table = UseTables.ensure(o.getDataEntityType().getName());
            long org = o.getLong("createorg");
            if (Store.query("select fdataid from " + table + "_U where fdataid = ? and fuseorgid = ?", o.getPkValue(), org).isEmpty()) {
                Store.execute("insert into " + table + "_U (fdataid, fuseorgid) values (?, ?)", o.getPkValue(), org);
            }
        }
    }

    /** New rows: their entity's use-range tables are made ready. */
    public static void baseDataAddnewHandler(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            UseTables.ensure(o.getDataEntityType().getName());
        }
    }

    /** Deleted rows leave no use-range, assignment or exception records behind. */
    public static void baseDataDeleteHandler(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            String table = UseTables.ensure(o.getDataEntityType().getName());
            for (String suffix : new String[] {"_U", "UseReg", "Exc"}) {
                Store.execute("delete from " + table + suffix + " where fdataid = ?", o.getPkValue());
            }
        }
    }

    /** Submitted rows: their entity's use-range tables are made ready. */
    public static void baseDataSubmitHandler(DynamicObject[] objs) {
        baseDataAddnewHandler(objs);
    }

    /** Assigns rows of an org to other orgs, as batchAssignWithDetail does. */
    public static Map<Long, Map<Long, String>> batchAssign(String entity, Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
        return batchAssignWithDetail(entity, assignOrgId, dataIds, orgIds);
    }

    /**
     * Assigns rows of an org to other orgs: each pair gets an assignment record (with the assigning org, the row's admin org and strategy) and a use-range
     * record. Returns the refusals by data id and org (none here).
     */
    public static Map<Long, Map<Long, String>> batchAssignWithDetail(String entity, Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
        String table = UseTables.ensure(entity);
        for (Long dataId : dataIds) {
            DynamicObject data = Store.loadById(entity, dataId);
            for (Long orgId : orgIds) {
                Store.execute("delete from " + table + "UseReg where fdataid = ? and fuseorgid = ?", dataId, orgId);
                Store.execute("insert into " + table + "UseReg (fdataid, fuseorgid, fcreateorgid, fassignorgid, fadminorgid, fctrlstrategy, fisassign) values (?, ?, ?, ?, ?, ?, '1')",
                        dataId, orgId, assignOrgId, assignOrgId, data == null ? null : data.getLong("org"), data == null ? null : data.getString("ctrlstrategy"));
                if (Store.query("select fdataid from " + table + "_U where fdataid = ? and fuseorgid = ?", dataId, orgId).isEmpty()) {
                    Store.execute("insert into " + table + "_U (fdataid, fuseorgid) values (?, ?)", dataId, orgId);
                }
            }
        }
        return new HashMap<>();
    }

    /**
     * Cancels the rows' assignment to the orgs: the assignment and the org's use of the row go.
     * A pair with no assignment fails with its row's number.
     */
    public static List<kd.bos.entity.basedata.CancelAssignResult> cancelAssign(String entity, Set<Long> dataIds, Set<Long> orgIds) {
        String table = UseTables.ensure(entity);
        List<kd.bos.entity.basedata.CancelAssignResult> results = new ArrayList<>();
        for (DynamicObject o : Filters.filter(Store.loadAll(entity), new QFilter("id", "in", new ArrayList<>(dataIds)))) {
            for (Long orgId : orgIds) {
                kd.bos.entity.basedata.CancelAssignResult result = new kd.bos.entity.basedata.CancelAssignResult();
                result.setDataId((Long) o.getPkValue());
                result.getOrgIds().add(orgId);
                if (Store.query("select fdataid from " + table + "UseReg where fdataid = ? and fuseorgid = ?", o.getPkValue(), orgId).isEmpty()) {
                    result.setSuccess(false);
                    result.setErrorMsg(o.getString("number") + "：没有分配给该组织。");
                } else {
                    Store.execute("delete from " + table + "UseReg where fdataid = ? and fuseorgid = ?", o.getPkValue(), orgId);
                    Store.execute("delete from " + table + "_U where fdataid = ? and fuseorgid = ?", o.getPkValue(), orgId);
                }
                results.add(result);
            }
        }
        return results;
    }

    /** Whether an entity is under base data control: it has a control view. */
    public static boolean checkBaseDataCtrl(String entity) {
        return getCtrlview(entity) != null;
    }

    /** Whether the org may already use a row with one of the numbers. */
    public static Boolean chectDuplicate(String entity, Long orgId, List<String> numbers) {
        List<DynamicObject> rows = Filters.filter(Store.loadAll(entity), getBaseDataFilter(entity, orgId), new QFilter("number", "in", numbers));
        return !rows.isEmpty();
    }

    /** Unaudited rows lose the use-range record their audit gave their create org. */
    public static void clearCache(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            String table = UseTables.ensure(o.getDataEntityType().getName());
            Store.execute("delete from " + table + "_U where fdataid = ? and fuseorgid = ?", o.getPkValue(), o.getLong("createorg"));
        }
    }

    /**
     * The orgs a use org may assign to in a view: with the free strategy ("2") every control unit
     * of the view but itself, otherwise the control units below it.
     */
    public static List<Long> getAssignDesOrgs(Long useOrgId, String ctrlStrategy, long viewId) {
        List<Long> orgs = "2".equals(ctrlStrategy) ? standin.Orgs.all(viewId)
                : standin.Orgs.subordinates(viewId, java.util.Collections.singletonList(useOrgId), false);
        List<Long> out = new ArrayList<>();
        for (DynamicObject s : standin.Orgs.structure(viewId)) {
            long org = s.getLong("org_id");
            if (orgs.contains(org) && org != useOrgId && s.getBoolean("isctrlunit") && !out.contains(org)) {
                out.add(org);
            }
        }
        return out;
    }

    /** The control plugin named on the entity's default control strategy; null where none is. */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        DynamicObject def = defaultStrategy(entity);
        String plugin = def == null ? null : def.getString("plugin");
        if (plugin == null || plugin.trim().isEmpty()) {
            return null;
        }
        try {
            return (IBaseDataCtrlPlugin) Class.forName(plugin.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The rows an org may use: those it created, those whose use range holds it, and those of the
     * global share strategy.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        Set<Object> ids = new LinkedHashSet<>();
        String table = UseTables.ensure(entity);
        for (Map<String, Object> r : Store.query("select fdataid from " + table + "_U where fuseorgid = ?", orgId)) {
            ids.add(r.get("fdataid"));
        }
        for (DynamicObject o : Store.loadAll(entity)) {
            if (o.getLong("createorg") == orgId || "5".equals(o.getString("ctrlstrategy"))) {
                ids.add(o.getPkValue());
            }
        }
        return new QFilter("id", "in", new ArrayList<>(ids));
    }

    /**
     * The rows any of the orgs may use. With removeDuplicate, rows that are copies of the same
     * master count once (the first found).
     */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean removeDuplicate) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            ids.addAll((List<?>) getBaseDataFilter(entity, orgId).getValue());
        }
        if (removeDuplicate && "masterid".equals(getMasterIdPropName(entity))) {
            Set<Object> masters = new java.util.HashSet<>();
            for (DynamicObject o : Filters.filter(Store.loadAll(entity), new QFilter("id", "in", new ArrayList<>(ids)))) {
                long master = o.getLong("masterid");
                if (master != 0L && !masters.add(master)) {
                    ids.remove(o.getPkValue());
                }
            }
        }
        return new QFilter("id", "in", new ArrayList<>(ids));
    }

    /** The orgs the entity's control strategy names a row for. */
    public static List<Long> getBdCtrlOrgs(String entity) {
        return getCreateOrgList(entity, null);
    }

    /** The control strategy of each org (by its id as text), as getBdCtrlStrgy gives it. */
    public static Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> orgIds) {
        Map<String, String> strategies = new HashMap<>();
        for (Long orgId : orgIds) {
            strategies.put(String.valueOf(orgId), getBdCtrlStrgy(entity, String.valueOf(orgId)));
        }
        return strategies;
    }

    /** The control strategy the org's row of the entity's strategy names, else the default one. */
    public static String getBdCtrlStrgy(String entity, String createOrgId) {
        DynamicObject view = baseDataView(entity);
        if (view != null) {
            for (DynamicObject s : Filters.filter(Store.loadAll("bd_bdctrlstrtgy"), new QFilter("basedataview", "=", view.getPkValue()))) {
                for (DynamicObject row : s.getDynamicObjectCollection("entryentity")) {
                    if (String.valueOf(row.getLong("createorg")).equals(createOrgId)) {
                        return row.getString("ctrlstrategy");
                    }
                }
            }
        }
        DynamicObject def = defaultStrategy(entity);
        return def == null ? null : def.getString("defaultctrlstrategy");
    }

    /** The id of the entity's control view, as text. */
    public static String getCtrlStgyViewSchema(String entity) {
        DynamicObject view = getCtrlview(entity);
        return view == null ? null : String.valueOf(view.getPkValue());
    }

    /** The orgs that may create the entity's rows, whatever the app. */
    public static List<Long> getCreateOrgList(String entity) {
        return getCreateOrgList(entity, null);
    }

    /** The orgs that may create rows of the entity: the create orgs of its control strategy's rows. */
    public static List<Long> getCreateOrgList(String entity, String appId) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject view = baseDataView(entity);
        if (view != null) {
            for (DynamicObject s : Filters.filter(Store.loadAll("bd_bdctrlstrtgy"), new QFilter("basedataview", "=", view.getPkValue()))) {
                for (DynamicObject row : s.getDynamicObjectCollection("entryentity")) {
                    if (!orgs.contains(row.getLong("createorg"))) {
                        orgs.add(row.getLong("createorg"));
                    }
                }
            }
        }
        return orgs;
    }

    /** The org view that controls the entity: its base data view's, else its default strategy's. */
    public static DynamicObject getCtrlview(String entity) {
        DynamicObject view = baseDataView(entity);
        DynamicObject ctrlview = view == null ? null : view.getDynamicObject("ctrlview");
        if (ctrlview == null) {
            DynamicObject def = defaultStrategy(entity);
            ctrlview = def == null ? null : def.getDynamicObject("ctrlview");
        }
        return ctrlview;
    }

    /** A lookup's filter: the rows the org may use that the search filter finds. */
    public static QFilter getLookUpListFilter(String entity, Long orgId, QFilter searchFilter) {
        return getBaseDataFilter(entity, orgId).and(searchFilter);
    }

    public static String getMasterIdFieldName(String entity) {
        Meta m = Meta.get(entity);
        return m == null ? "fmasterid" : m.column(getMasterIdPropName(entity));
    }

    /** The field that holds an entity's master id: "masterid" where its metadata has one, else the id. */
    public static String getMasterIdPropName(String entityId) {
        Meta m = Meta.get(entityId);
        return m != null && m.fields.containsKey("masterid") ? "masterid" : "id";
    }

    /** Disables the rows, with who and when, on the store. */
    public static void handleDisable(String entity, DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            o.set("enable", "0");
            if (o.containsProperty("disabler")) {
                o.set("disabler_id", RequestContext.get().getCurrUserId());
            }
            if (o.containsProperty("disabledate")) {
                o.set("disabledate", new Date());
            }
            Store.save(o);
        }
    }

    /** Whether the rows may be enabled: none is a copy whose master row is disabled. */
    public static boolean handleEnable(String entity, DynamicObject[] objs) {
        String masterProp = getMasterIdPropName(entity);
        for (DynamicObject o : objs) {
            long master = o.containsProperty(masterProp) ? o.getLong(masterProp) : 0L;
            if (master != 0L && !Long.valueOf(master).equals(o.getPkValue())) {
                DynamicObject m = Store.loadById(entity, master);
                if (m != null && "0".equals(m.getString("enable"))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Personalises a row for its use org: the changed row is stored as that org's own copy of the
     * same master, which the org uses in the original's place. Returns whether a copy was made.
     */
    public static boolean handleModify(DynamicObject data) {
        long useOrg = data.containsProperty("useorg") ? data.getLong("useorg") : 0L;
        if (useOrg == 0L || useOrg == data.getLong("createorg")) {
            return false;
        }
        Object original = data.getPkValue();
        data.set("id", Store.newId());
        data.set("createorg_id", useOrg);
        data.getDataEntityState().setFromDatabase(false);
        Store.save(data);
        Store.execute("delete from " + UseTables.ensure(data.getDataEntityType().getName()) + "_U where fdataid = ? and fuseorgid = ?", original, useOrg);
        return true;
    }

    /** The org function whose orgs may use the entity's rows: "orgFunc" of its useorg field, else none. */
    public static String getUseOrgFunc(String entity) {
        Meta m = Meta.get(entity);
        com.alibaba.fastjson.JSONObject useorg = m == null ? null : m.fields.get("useorg");
        return useorg == null ? null : useorg.getString("orgFunc");
    }

    /**
     * Personalises rows for an org: each row gets a copy of the org's own, of the same master,
     * which the org uses in its place.
     */
    public static kd.bos.entity.basedata.BaseDataResponse individualize(String entity, Long orgId, String appId, Set<Long> ids) {
        for (DynamicObject o : Filters.filter(Store.loadAll(entity), new QFilter("id", "in", new ArrayList<>(ids)))) {
            o.set("useorg_id", orgId);
            handleModify(o);
        }
        return new kd.bos.entity.basedata.BaseDataResponse();
    }

    /** Whether the entity's rows can't be personalised ("noneCustom" in its metadata). */
    public static boolean isNoneCustomEntity(String entity) {
        Meta m = Meta.get(entity);
        return m != null && m.raw.getBooleanValue("noneCustom");
    }

    /** The rows the org may use that the filter finds, with the selected fields. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        QFilter use = getBaseDataFilter(entity, orgId);
        return kd.bos.servicehelper.QueryServiceHelper.query(entity, selectFields, filter == null ? new QFilter[] {use} : new QFilter[] {use, filter});
    }

    /**
     * Rebuilds the use range of the orgs: each uses the audited rows it created and the rows
     * assigned to it, but for an assigned row whose master the org holds its own copy of.
     */
    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
        String table = UseTables.ensure(entity);
        String master = getMasterIdPropName(entity);
        for (Long orgId : orgIds) {
            Set<Object> ids = new LinkedHashSet<>();
            Set<Long> ownMasters = new java.util.HashSet<>();
            Map<Object, Long> masterOf = new java.util.HashMap<>();
            for (DynamicObject o : Store.loadAll(entity)) {
                masterOf.put(o.getPkValue(), o.getLong(master));
                if (o.getLong("createorg") == orgId && "C".equals(o.getString("status"))) {
                    ids.add(o.getPkValue());
                }
                if (o.getLong("createorg") == orgId && o.getLong(master) != 0L) {
                    ownMasters.add(o.getLong(master));
                }
            }
            for (Map<String, Object> r : Store.query("select fdataid from " + table + "UseReg where fuseorgid = ?", orgId)) {
                if (!ownMasters.contains(masterOf.get(r.get("fdataid")))) {
                    ids.add(r.get("fdataid"));
                }
            }
            Store.execute("delete from " + table + "_U where fuseorgid = ?", orgId);
            for (Object id : ids) {
                Store.execute("insert into " + table + "_U (fdataid, fuseorgid) values (?, ?)", id, orgId);
            }
        }
    }

    /** Records that the given orgs are exceptions to a row's use range. */
    public static void saveBaseDataExc(DynamicObject data, Long dataId, Long createOrgId, List<Long> orgIds) {
        String table = UseTables.ensure(data.getDataEntityType().getName());
        for (Long orgId : orgIds) {
            Store.execute("insert into " + table + "Exc (fdataid, fuseorgid, fcreateorgid) values (?, ?, ?)", dataId, orgId, createOrgId);
        }
    }

    private static DynamicObject baseDataView(String entity) {
        List<DynamicObject> views = Filters.filter(Store.loadAll("bd_basedataview"), new QFilter("basedata", "=", entity));
        return views.isEmpty() ? null : views.get(0);
    }

    private static DynamicObject defaultStrategy(String entity) {
        List<DynamicObject> defs = Filters.filter(Store.loadAll("bd_bddefctrlstrtgy"), new QFilter("basedataid", "=", entity));
        return defs.isEmpty() ? null : defs.get(0);
    }
}
