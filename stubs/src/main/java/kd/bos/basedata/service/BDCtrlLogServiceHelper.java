// Stand-in for the host platform: writes base data control logs into the bd_log entity
// (t_bdlog_log), where the log list, the log form and the log report read them.
package kd.bos.basedata.service;

import java.util.Date;
import java.util.List;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Filters;
import standin.Meta;
import standin.Store;
import standin.Types;

public class BDCtrlLogServiceHelper {

    public static void saveLog(String appNumber, String entityNumber, String operate, Long orgId, String description) {
        write(new BaseDataCtrlLog(appNumber, entityNumber, operate, orgId, description));
    }

    public static void saveLogBatch(List<BaseDataCtrlLog> logs) {
        for (BaseDataCtrlLog log : logs) {
            write(log);
        }
    }

    /**
     * One bd_log row: the operation type of bdlog_optype whose number or name is the operation
     * (else the operation as given), the object's name from bos_entityobject (else the entity
     * number), the org, the time, the signed-in user and the description.
     */
    private static void write(BaseDataCtrlLog log) {
        DynamicObject row = new DynamicObject(Types.of("bd_log"));
        row.set("id", Store.newId());
        row.set("number", "LOG" + row.getPkValue());
        DynamicObject type = first("bdlog_optype", new QFilter("number", "=", log.getOperate())
                .or(new QFilter("name", "=", log.getOperate())));
        row.set("operattype", type);
        row.set("operattypenumber", type == null ? log.getOperate() : type.getString("number"));
        row.set("operattypename", type == null ? log.getOperate() : type.getString("name"));
        DynamicObject object = first("bos_entityobject", new QFilter("number", "=", log.getEntityNumber()));
        row.set("operatobjname", object == null ? log.getEntityNumber() : object.getString("name"));
        row.set("operatorg_id", log.getOrgId());
        row.set("operattime", new Date());
        row.set("operatsource", log.getAppNumber());
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = Meta.get("bos_user") == null ? null : Store.loadById("bos_user", userId);
        row.set("operatornumber", user == null ? String.valueOf(userId) : user.getString("number"));
        row.set("operatorname", user == null ? String.valueOf(userId) : user.getString("name"));
        row.set("operatinstruction", log.getDescription());
        Store.save(row);
    }

    private static DynamicObject first(String entity, QFilter filter) {
        List<DynamicObject> rows = Filters.filter(Store.loadAll(entity), filter);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
