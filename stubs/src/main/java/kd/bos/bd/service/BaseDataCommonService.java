// Stand-in for the host platform: common answers on base data, read off the entity's metadata:
// tree entities have a parent field on themselves, new-model (bitmap) ones a bitindex field.
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import standin.Meta;
import standin.Store;

public class BaseDataCommonService extends AbstractBaseDataService {

    /** Whether the row is of an entity whose master id points at another entity. */
    public static boolean checkIsMaterialInfo(DynamicObject data) {
        return isOtherMasterIdType(data.getDataEntityType().getName());
    }

    /** A fuzzy search's filter on the rows the orgs may use. */
    public QFilter getBaseDataFuzzQueryFilter(String entity, java.util.List<QFilter> filters, java.util.Set<Long> orgIds) {
        QFilter use = BaseDataServiceHelper.getBaseDataFilter(entity, new java.util.ArrayList<>(orgIds), false);
        for (QFilter f : filters) {
            if (f != null) {
                use.and(f);
            }
        }
        return use;
    }

    public static String getLongNumberDLM(String entity) {
        return ".";
    }

    /** Whether the master id of the entity is a reference to another entity. */
    public static boolean isOtherMasterIdType(String entity) {
        Meta m = Meta.get(entity);
        return m != null && Meta.isRef(m.type(BaseDataServiceHelper.getMasterIdPropName(entity)));
    }

    public static boolean isPropertyExists(DynamicObject data, String property) {
        return property != null && data.containsProperty(property);
    }

    public static boolean isNewModel(String entity) {
        Meta m = Meta.get(entity);
        return m != null && m.fields.containsKey("bitindex");
    }

    /** Whether changes of a master row go to its copies ("syncData" in the metadata). */
    public static boolean isSyncData(String entity) {
        Meta m = Meta.get(entity);
        return m != null && m.raw.getBooleanValue("syncData");
    }

    public static boolean isTreeType(String entity) {
        Meta m = Meta.get(entity);
        return m != null && ("basedata:" + entity).equals(m.type("parent"));
    }

    /** The orgs no longer use the rows of the bit indexes: their use-range records go. */
    public void deleteBitFromOrgUseRel(String entity, java.util.Map<Long, java.util.List<Integer>> rel) {
        String table = kd.bos.servicehelper.basedata.UseTables.ensure(entity);
        for (java.util.Map.Entry<Long, java.util.List<Integer>> e : rel.entrySet()) {
            for (DynamicObject o : bitRows(entity, e.getValue())) {
                Store.execute("delete from " + table + "_U where fdataid = ? and fuseorgid = ?", o.getPkValue(), e.getKey());
            }
            kd.bos.bd.engine.BaseDataUseRelUpdateEngine.removeRelBitCache(entity, e.getKey());
        }
    }

    /** The bit index of each row that has one. */
    public java.util.Map<Long, Integer> getBaseDataId2BitIndexMap(java.util.List<Long> ids, String entity) {
        java.util.Map<Long, Integer> indexes = new java.util.HashMap<>();
        for (DynamicObject o : standin.Filters.filter(Store.loadAll(entity), new QFilter("id", "in", ids))) {
            if (o.getInt("bitindex") != 0) {
                indexes.put((Long) o.getPkValue(), o.getInt("bitindex"));
            }
        }
        return indexes;
    }

    /** The orgs use the rows of the bit indexes: each gets their use-range records. */
    public void saveOrUpdateRelBit(java.util.Map<Long, java.util.List<Integer>> rel, String entity) {
        String table = kd.bos.servicehelper.basedata.UseTables.ensure(entity);
        for (java.util.Map.Entry<Long, java.util.List<Integer>> e : rel.entrySet()) {
            for (DynamicObject o : bitRows(entity, e.getValue())) {
                if (Store.query("select fdataid from " + table + "_U where fdataid = ? and fuseorgid = ?", o.getPkValue(), e.getKey()).isEmpty()) {
                    Store.execute("insert into " + table + "_U (fdataid, fuseorgid) values (?, ?)", o.getPkValue(), e.getKey());
                }
            }
            kd.bos.bd.engine.BaseDataUseRelUpdateEngine.removeRelBitCache(entity, e.getKey());
        }
    }

    /** A base data control log per org of a change of its bits. */
    public void writOpLog(java.util.Map<Long, java.util.List<Integer>> rel, String entity, String operate, String appId) {
        for (java.util.Map.Entry<Long, java.util.List<Integer>> e : rel.entrySet()) {
            kd.bos.basedata.service.BDCtrlLogServiceHelper.saveLog(appId, entity, operate, e.getKey(), String.valueOf(e.getValue()));
        }
    }

    private static java.util.List<DynamicObject> bitRows(String entity, java.util.List<Integer> bits) {
        return standin.Filters.filter(Store.loadAll(entity), new QFilter("bitindex", "in", bits));
    }

    /** Deletes the rows' use records (new model). */
    public void deleteData(DynamicObject[] objs, String entity, Long useOrgId) {
        BaseDataServiceHelper.baseDataDeleteHandler(objs);
    }

    /** New rows become their own source (new model). */
    public void generateBaseDataBitIndexAndSourceId(DynamicObject[] objs, String entity) {
        for (DynamicObject o : objs) {
            if (o.getLong("sourcedata") == 0L) {
                o.set("sourcedata", o.getPkValue());
            }
        }
    }

    /** Submitted rows of the new model are recorded as the audit records them. */
    public void handleSubmitNewCtrlData(DynamicObject[] objs) {
        BaseDataServiceHelper.baseDataSubmitHandler(objs);
    }

    static java.util.List<DynamicObject> rows(String entity) {
        return Store.loadAll(entity);
    }
}
