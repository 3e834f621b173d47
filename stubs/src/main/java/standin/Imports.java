// Stand-in for the host platform: the import runtime's save through an entity's import plugin
// ("importPlugin" in its metadata): the plugin's save gets the rows; the batch import's save sets
// each row into a new form of the entity, runs the form plugins' afterImportData and saves the row
// through the save operation.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.mvc.form.FormView;

public final class Imports {

    private static final ThreadLocal<String> ENTITY = new ThreadLocal<>();

    private Imports() {
    }

    /** Saves the rows through the import plugin; one result a row: null where saved, else the errors. */
    static List<String> save(String entity, String pluginClass, List<Map<String, Object>> rows) {
        List<ImportBillData> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            data.add(new ImportBillData(row));
        }
        ENTITY.set(entity);
        ApiResult result;
        try {
            BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            java.lang.reflect.Method save = BatchImportPlugin.class.getDeclaredMethod("save", List.class, ImportLogger.class);
            save.setAccessible(true);
            result = (ApiResult) save.invoke(plugin, data, new ImportLogger());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            ENTITY.remove();
        }
        List<String> results = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            results.add(result.getSuccess() ? null : result.getMessage());
        }
        return results;
    }

    /** The batch import's save: each row through a new form of the entity and its save operation. */
    public static ApiResult save(BatchImportPlugin plugin, List<ImportBillData> rows, ImportLogger logger) {
        String entity = ENTITY.get();
        List<Object> saved = new ArrayList<>();
        for (ImportBillData row : rows) {
            FormView view = Host.open(entity);
            view.beginRequest();
            for (Map.Entry<String, Object> e : row.getData().entrySet()) {
                Object value = e.getValue();
                if (value instanceof Map) {
                    value = ((Map<?, ?>) value).get("id");
                    if (value == null) {
                        continue;
                    }
                }
                view.getModel().setValue(e.getKey(), value);
            }
            view.fire(AbstractFormPlugin.class, p -> p.afterImportData(new ImportDataEventArgs(view, row.getData())));
            DynamicObject data = view.getModel().getDataEntity(true);
            OperationResult result = Operations.execute(entity, "save", new DynamicObject[] {data}, OperateOption.create());
            if (result.isSuccess()) {
                saved.add(data.getPkValue());
            } else {
                logger.getErrors().addAll(result.getErrors());
            }
        }
        return logger.getErrors().isEmpty() ? ApiResult.success(saved) : ApiResult.fail(String.join("\n", logger.getErrors()));
    }
}
