// Stand-in for the host platform: locks of base data rows for an operation, one per data id, held
// by the page whose request takes them until that page releases them; another page finds them taken.
package kd.bos.bd.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mvc.SessionManager;
import kd.bos.service.operation.validate.DataMutexResult;

public class BaseDataMutexUtils {

    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();
    private static Object store;

    /** Takes the lock of each id for the current page; returns the ids another page holds. */
    public static synchronized List<DataMutexResult> batchRequireAndReturnFailMutex(String entity, Set<Long> ids, String operation) {
        if (store != standin.Store.connection()) {
            // a new store (Host.reset) holds no locks
            HOLDERS.clear();
            store = standin.Store.connection();
        }
        String page = SessionManager.getCurrent().getCurrentPageId();
        List<DataMutexResult> failed = new ArrayList<>();
        for (Long id : ids) {
            String holder = HOLDERS.putIfAbsent(entity + "#" + id + "#" + operation, page);
            if (holder != null && !holder.equals(page)) {
                failed.add(new DataMutexResult(String.valueOf(id), "数据已被其他用户锁定。"));
            }
        }
        return failed;
    }

    /** Releases the current page's locks of the ids. */
    public static synchronized void batchRelease(String entity, String operation, Collection<Long> ids) {
        String page = SessionManager.getCurrent().getCurrentPageId();
        for (Long id : ids) {
            HOLDERS.remove(entity + "#" + id + "#" + operation, page);
        }
    }
}
