// Stand-in for the host platform: restores the relation bits of base data: recorded in t_bd_upgrade,
// then run on the base data thread pool, one use org of the entity's use range at a time (its use
// range rebuilt), with its progress kept by entity until it ends or is stopped.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bd.pojo.SolidifyProgressInfo;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.UseTables;
import standin.Store;

public class BaseDataRelBitRestoreService {

    private static final Map<String, SolidifyProgressInfo> PROGRESS = new ConcurrentHashMap<>();
    private static final Set<String> INTERRUPTED = ConcurrentHashMap.newKeySet();

    private final String entity;

    public BaseDataRelBitRestoreService(String entity) {
        this.entity = entity;
    }

    /** The running restore's progress; null where none runs. */
    public static SolidifyProgressInfo getSolidifyProgressInfo(String entity) {
        return PROGRESS.get(entity);
    }

    /** Whether the entity's last restore was stopped by hand. */
    public static boolean manualInterrupt(String entity) {
        return INTERRUPTED.contains(entity);
    }

    /** Stops the entity's restore: it ends before its next org. */
    public static void stop(String entity) {
        INTERRUPTED.add(entity);
        PROGRESS.remove(entity);
    }

    public void relBitRestore() {
        BaseDataAutoUpgradeService.record(entity, "relbit");
        List<Long> orgs = new ArrayList<>();
        for (Map<String, Object> r : Store.query("select distinct fuseorgid from " + UseTables.ensure(entity) + "_U")) {
            orgs.add(((Number) r.get("fuseorgid")).longValue());
        }
        SolidifyProgressInfo info = new SolidifyProgressInfo(orgs.size());
        INTERRUPTED.remove(entity);
        PROGRESS.put(entity, info);
        BaseDataThreadPoolUtils.getBdCommonThreadPool().submit(() -> {
            for (Long org : orgs) {
                if (INTERRUPTED.contains(entity)) {
                    return Boolean.FALSE;
                }
                BaseDataServiceHelper.refreshBaseDataUseRange(entity, Arrays.asList(org));
                info.incr(1);
            }
            PROGRESS.remove(entity, info);
            return Boolean.TRUE;
        }, RequestContext.get());
    }
}
