// Stand-in for the host platform: consumes the backlogged solidify messages (bd_relsolidifymessage
// rows, one per entity and use org): consuming rebuilds the org's use range of the entity and
// removes its messages.
package kd.bos.bd.mq;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.pojo.ConsumeTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import standin.Filters;
import standin.Store;

public class BaseDataOrgRelSolidifyConsumer {

    private static final String MESSAGE = "bd_relsolidifymessage";

    /** The use orgs of the messages by their entity. */
    public Map<String, Set<Long>> getSolidifyMessage(Object[] messageIds) {
        Map<String, Set<Long>> messages = new HashMap<>();
        for (DynamicObject m : Filters.filter(Store.loadAll(MESSAGE), new QFilter("id", "in", Arrays.asList(messageIds)))) {
            messages.computeIfAbsent(m.getString("entity"), k -> new LinkedHashSet<>()).add(m.getLong("useorg"));
        }
        return messages;
    }

    public void consume(String entity, Long orgId, Date opTime, String solidifyObj, ConsumeTypeEnum type) {
        BaseDataServiceHelper.refreshBaseDataUseRange(entity, Arrays.asList(orgId));
        for (DynamicObject m : Filters.filter(Store.loadAll(MESSAGE), new QFilter("entity", "=", entity), new QFilter("useorg", "=", orgId))) {
            Store.execute("delete from t_bd_relsolidifymessage where fid = ?", m.getPkValue());
        }
    }
}
