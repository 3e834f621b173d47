// Stand-in for the host platform: clears the use-relation bits of orgs that are not control units
// in the entity's control view: their use-range records (<table>_U) go.
package kd.bos.bd.service;

import java.util.Map;

import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.UseTables;
import standin.Store;

public class BaseDataMaintenanceService {

    private final String entity;

    public BaseDataMaintenanceService(String entity) {
        this.entity = entity;
    }

    /** Clears the bits of the org of one org structure row, where it is not a control unit. */
    public boolean clearUnCuOrgBit(Long orgStructureId) {
        for (Map<String, Object> r : Store.query("select forgid from t_org_structure where fid = ? and fisctrlunit = false", orgStructureId)) {
            clear(((Number) r.get("forgid")).longValue());
        }
        return true;
    }

    public boolean clearAllUnCuOrgBit() {
        DynamicObject view = BaseDataServiceHelper.getCtrlview(entity);
        if (view == null) {
            return false;
        }
        for (Map<String, Object> r : Store.query("select forgid from t_org_structure where fviewid = ? and fisctrlunit = false", view.getPkValue())) {
            clear(((Number) r.get("forgid")).longValue());
        }
        return true;
    }

    private void clear(long orgId) {
        Store.execute("delete from " + UseTables.ensure(entity) + "_U where fuseorgid = ?", orgId);
        BaseDataUseRelUpdateEngine.removeRelBitCache(entity, orgId);
    }
}
