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
