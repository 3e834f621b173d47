// Stand-in for the host platform: the base of import plugins: saves the imported rows of the entity through the entity form's plugins.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return standin.Imports.save(this, rowdatas, logger);
    }
}
