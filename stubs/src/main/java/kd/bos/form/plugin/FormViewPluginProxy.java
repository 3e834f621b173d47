// Stand-in for the host platform: the plugins of an open form in this request; a plugin added to
// the list gets the request's later events.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {

    private final List<Object> plugins;

    public FormViewPluginProxy(List<Object> plugins) {
        this.plugins = plugins;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<IFormPlugin> getPlugIns() {
        return (List) plugins;
    }
}
