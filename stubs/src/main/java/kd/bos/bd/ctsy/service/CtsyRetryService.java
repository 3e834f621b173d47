// Stand-in for the host platform: queues control strategy sync records for another sync; the
// stand-in records each queued record in t_ctsy_retry, where a later query sees it.
package kd.bos.bd.ctsy.service;

import java.util.List;

import standin.Store;

public class CtsyRetryService {

    public void retry(List<Long> syncRecordIds) {
        Store.execute("create table if not exists t_ctsy_retry (frecordid bigint)");
        for (Long id : syncRecordIds) {
            Store.execute("insert into t_ctsy_retry (frecordid) values (?)", id);
        }
    }
}
