// Stand-in for the host platform: an import about to hand its rows to the form plugins, with the import's options.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> option;

    public InitImportDataEventArgs(Object source, Map<String, Object> option) {
        super(source);
        this.option = option;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
