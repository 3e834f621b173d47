// Stand-in for the host platform: the session's open forms by page id, for a form that reads its parent's page cache.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, FormView> views = new ConcurrentHashMap<>();
    private volatile String currentPageId;

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The page id of the form whose request runs now. */
    public String getCurrentPageId() {
        return currentPageId;
    }

    /** The page cache of an open form; null where no form has that page id. */
    public IPageCache getPageCache(String pageId) {
        FormView view = pageId == null ? null : views.get(pageId);
        return view == null ? null : view.getPageCache();
    }

    /** A form made for the session: FormView's constructor calls this. */
    public void register(FormView view) {
        views.put(view.getPageId(), view);
    }

    /** A form's request begins: FormView.beginRequest calls this. */
    public void setCurrentPageId(String pageId) {
        currentPageId = pageId;
    }
}
