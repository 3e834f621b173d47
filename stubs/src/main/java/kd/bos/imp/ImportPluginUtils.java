// Stand-in for the host platform: asks the import plugins of an entity for their template condition; none of them adds one here.
package kd.bos.imp;

import kd.bos.imp.events.TemplateFilterArgs;
import kd.bos.orm.query.QFilter;

public final class ImportPluginUtils {

    private ImportPluginUtils() {
    }

    public static QFilter fireGetTemplateCustomFilter(TemplateFilterArgs args, String entity) {
        return null;
    }
}
