/*
 * Batch import plugin for assistant data whose save simply passes the rows and logger to the
 * inherited batch save.
 */
package kd.bos.form.plugin;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 功能描述：辅助资料导入插件
 *
 */
public class AssistantImportPlugin extends BatchImportPlugin {
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return super.save(rowdatas, logger);
    }
}
