// Stand-in for the host platform: the operation types of base data logs; each is the bdlog_optype row of its number.
// The platform ships them as preset data: the store starts with one row per type (preset()).
package kd.bos.bd.log.enums;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Filters;
import standin.Store;
import standin.Types;

public enum BDCtrlOperateType {
    ASSIGN("assign", "分配"),
    ORG_PERM_CHANGE("orgpermchange", "管理权转让");

    private final String number;
    private final String name;

    BDCtrlOperateType(String number, String name) {
        this.number = number;
        this.name = name;
    }

    /** The id of the stored operation type of this number; null where none is stored. */
    public Long getId() {
        List<DynamicObject> rows = Filters.filter(Store.loadAll("bdlog_optype"), new QFilter("number", "=", number));
        return rows.isEmpty() ? null : (Long) rows.get(0).getPkValue();
    }

    /** Stores one bdlog_optype row per type, its number and name; the store calls it when it starts. */
    public static void preset() {
        for (BDCtrlOperateType type : values()) {
            DynamicObject row = new DynamicObject(Types.of("bdlog_optype"));
            row.set("number", type.number);
            row.set("name", type.name);
            Store.save(row);
        }
    }
}
