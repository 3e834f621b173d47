// Stand-in for the host platform: the operation types of base data logs; each is the bdlog_optype row of its number.
package kd.bos.bd.log.enums;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Filters;
import standin.Store;

public enum BDCtrlOperateType {
    ASSIGN("assign");

    private final String number;

    BDCtrlOperateType(String number) {
        this.number = number;
    }

    /** The id of the stored operation type of this number; null where none is stored. */
    public Long getId() {
        List<DynamicObject> rows = Filters.filter(Store.loadAll("bdlog_optype"), new QFilter("number", "=", number));
        return rows.isEmpty() ? null : (Long) rows.get(0).getPkValue();
    }
}
