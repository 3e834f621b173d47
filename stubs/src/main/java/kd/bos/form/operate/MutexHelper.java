// Stand-in for the host platform: the network lock of one object for one operation, held by the
// page that takes it until the page closes; another page finds it taken.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class MutexHelper {

    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();
    private static Object store;

    public static synchronized boolean require(IFormView view, String entity, Object pk, String operation, StringBuilder errMsg) {
        if (store != standin.Store.connection()) {
            // a new store (Host.reset) holds no locks
            HOLDERS.clear();
            store = standin.Store.connection();
        }
        String key = entity + "#" + pk + "#" + operation;
        String holder = HOLDERS.putIfAbsent(key, view.getPageId());
        if (holder == null || holder.equals(view.getPageId())) {
            return true;
        }
        errMsg.append("数据已被其他用户锁定。");
        return false;
    }

    /** Frees the locks the page holds, as its page is released on close. */
    public static synchronized void release(String pageId) {
        HOLDERS.values().removeIf(pageId::equals);
    }
}
