// Stand-in for the host platform: the view of an open form. It keeps the model, the page cache, the controls' state, the
// messages and confirms shown, the child forms and the return data; the plugins and controls live
// for one request, as on the platform.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillModel;
import standin.Host;
import standin.Meta;
import standin.PageCache;

public class FormView extends kd.bos.mvc.base.BaseView implements IFormView {

    private static final AtomicLong PAGES = new AtomicLong();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.",
        "kd.bos.filter.", "kd.bos.form.container.", "kd.bos.report."};

    private final String pageId = "page" + PAGES.incrementAndGet();
    protected final FormShowParameter parameter;
    protected final Meta meta;
    protected BillModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Map<String, Object>> controlStates = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private String confirmMessage;
    private String confirmCallBackId;
    private final List<FormView> children = new ArrayList<>();
    private FormView parent;
    private Object returnData;
    private boolean closed;
    private List<Object> plugins = new ArrayList<>();
    private Map<String, Control> controls = new HashMap<>();

    public FormView(FormShowParameter parameter, Meta meta) {
        this(parameter, meta, standin.Types.of(meta.id));
    }

    protected FormView(FormShowParameter parameter, Meta meta, MainEntityType modelType) {
        this.parameter = parameter;
        this.meta = meta;
        this.model = new BillModel(modelType, this);
        kd.bos.mvc.SessionManager.getCurrent().register(this);
    }

    /** The controls that the metadata lists for this view. */
    protected Map<String, JSONObject> controlSpecs() {
        return meta.controls;
    }

    /** A control's entry in the metadata, or null. */
    public JSONObject getControlSpec(String key) {
        return controlSpecs().get(key);
    }

    /** Starts a request: new plugins and controls, then setView, initialize and registerListener. */
    public void beginRequest() {
        kd.bos.mvc.SessionManager.getCurrent().setCurrentPageId(getPageId());
        controls = new HashMap<>();
        plugins = new ArrayList<>();
        for (String name : pluginNames()) {
            try {
                plugins.add(Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("插件" + name + "无法创建", e);
            }
        }
        fire(p -> p.setView(this));
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
    }

    protected List<String> pluginNames() {
        return meta.plugins;
    }

    public List<Object> getPlugins() {
        return plugins;
    }

    public void fire(Consumer<IFormPlugin> event) {
        fire(IFormPlugin.class, event);
    }

    public <T> void fire(Class<T> type, Consumer<T> event) {
        for (Object p : new ArrayList<>(plugins)) {
            if (type.isInstance(p)) {
                event.accept(type.cast(p));
            }
        }
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    public Meta getMeta() {
        return meta;
    }

    public BillModel getBillModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getEntityId() {
        return meta.entityId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    public void setParent(FormView parent) {
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                c.setKey(key);
                c.setView(this);
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    private Control createControl(String key) {
        JSONObject spec = controlSpecs().get(key);
        String type = spec == null ? defaultControlType(key) : spec.getString("type");
        if (type == null) {
            return null;
        }
        Control c = newControl(type);
        if (c instanceof Button && spec != null) {
            ((Button) c).setOperationKey(spec.getString("operationKey"));
        }
        return c;
    }

    /** The type of a control that the metadata doesn't list: a field's edit, or none. */
    protected String defaultControlType(String key) {
        String kind = model.getProperty(key) == null ? null : ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) model.getProperty(key)).getKind();
        if (kind == null) {
            return null;
        }
        return Meta.isRef(kind) ? "BasedataEdit" : FieldEdit.class.getSimpleName();
    }

    private static Control newControl(String type) {
        List<String> names = new ArrayList<>();
        if (type.contains(".")) {
            names.add(type);
        }
        for (String p : CONTROL_PACKAGES) {
            names.add(p + type);
        }
        for (String name : names) {
            try {
                return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("没有控件类型" + type);
    }

    public Map<String, Object> getControlState(String key) {
        return controlStates.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(getControlState(key).get("visible"));
    }

    public boolean isEnable(String key) {
        return !Boolean.FALSE.equals(getControlState(key).get("enable"));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControlState(key).put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControlState(key).put("enable", enable);
        }
    }

    /** Enables or locks the fields of one entry row: kept under the field's key as "enable@row". */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            getControlState(key).put("enable@" + row, enable);
        }
    }

    public boolean isEnable(String key, int row) {
        return !Boolean.FALSE.equals(getControlState(key).get("enable@" + row));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getControlMetadata(String key) {
        return (Map<String, Object>) getControlState(key).computeIfAbsent("metadata", k -> new LinkedHashMap<String, Object>());
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        getControlMetadata(key).putAll(metadata);
    }

    /**
     * This does nothing here, whereas the platform sends the control's current value and state to
     * the client; in this stub the state stays in controlStates and the model, which callers read
     * directly.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView() {
    }

    /** The messages and notifications shown, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    public String getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Override
    public void showErrorNotification(String msg) {
        // This and the other notification and message methods only append the text to messages,
        // where tests read it, whereas the platform shows it on the client; any duration or error
        // code passed in is dropped.
        messages.add(msg);
    }

    @Override
    public void showTipNotification(String msg) {
        messages.add(msg);
    }

    @Override
    public void showTipNotification(String msg, Integer millis) {
        messages.add(msg);
    }

    private final List<String> clientCallBacks = new ArrayList<>();

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /** The names asked for with addClientCallBack, taken once. */
    public List<String> takeClientCallBacks() {
        List<String> names = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        return names;
    }

    @Override
    public void showSuccessNotification(String msg) {
        messages.add(msg);
    }

    @Override
    public void showSuccessNotification(String msg, Integer millis) {
        messages.add(msg);
    }

    @Override
    public void showErrMessage(String errorCode, String msg) {
        messages.add(msg);
    }

    /** The loading mask: shown while "loading" is in the view's state. */
    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString text) {
        getControlState("").put("loading", text);
    }

    @Override
    public void hideLoading() {
        getControlState("").remove("loading");
        getControlState("").remove("loadingPercent");
    }

    /** The loading mask with a percentage. */
    @Override
    public void showProgressLoading(kd.bos.dataentity.entity.LocaleString text, int percent) {
        getControlState("").put("loading", text);
        getControlState("").put("loadingPercent", percent);
    }

    /** A client timer: its name waits in "clientCallBacks" until Host.clientCallBack raises it. */
    @SuppressWarnings("unchecked")
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        ((List<String>) getControlState("").computeIfAbsent("clientCallBacks", k -> new ArrayList<String>())).add(name);
    }

    @Override
    public void showMessage(String msg) {
        messages.add(msg);
    }

    @Override
    public void showMessage(String msg, String detail, kd.bos.form.MessageTypes type) {
        messages.add(detail == null || detail.isEmpty() ? msg : msg + "\n" + detail);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        // Nothing is shown and only the latest confirm is kept, so a second call replaces the
        // first, whereas the platform opens a dialog for the user to answer.
        confirmMessage = msg;
        confirmCallBackId = callBack == null ? null : callBack.getCallBackId();
    }

    /** The confirm waiting for an answer, or null. */
    public String getConfirmMessage() {
        return confirmMessage;
    }

    public String takeConfirmCallBackId() {
        String id = confirmCallBackId;
        confirmMessage = null;
        confirmCallBackId = null;
        return id;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Host.show(parameter, this);
    }

    public List<FormView> getChildren() {
        return children;
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return standin.Operations.invoke(this, operationKey);
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /** An open form of this one's family (its top parent and every form opened under it) by its page id. */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        FormView top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        return top.find(pageId);
    }


    /** The stand-in shows a view's messages as they are made; there is nothing left to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (!closed) {
            kd.bos.form.events.BeforeClosedEvent e = new kd.bos.form.events.BeforeClosedEvent(this);
            fire(p -> p.beforeClosed(e));
            if (e.isCancel()) {
                return;
            }
            closed = true;
            Host.closed(this);
        }
    }

    public boolean isClosed() {
        return closed;
    }
    /** A service of the view: its page cache. */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) (kd.bos.form.IClientViewProxy) (key, property, value) -> getControlState(key).put(property, value);
        }
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return (T) new kd.bos.form.plugin.FormViewPluginProxy(plugins);
        }
        return type.isInstance(pageCache) ? (T) pageCache : null;
    }

    private FormView find(String id) {
        if (pageId.equals(id)) {
            return this;
        }
        for (FormView child : children) {
            FormView found = child.find(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The show parameter is the one the view keeps, so there is nothing else to keep. */
    @Override
    public void cacheFormShowParameter() {
    }

    /** The top form of the family this form was opened in; null for a top form. */
    @Override
    public IFormView getMainView() {
        FormView top = parent;
        while (top != null && top.parent != null) {
            top = top.parent;
        }
        return top;
    }

    /** A confirm with a title: the message waits for the answer as the plain confirm's does. */
    @Override
    public void showConfirm(String title, String msg, MessageBoxOptions options, kd.bos.form.ConfirmTypes types, ConfirmCallBackListener callBack) {
        showConfirm(msg, options, callBack);
    }
}
