/*
 * Runs after an organisation save transaction: it reads the "becEventOperationParams" operation
 * variable as JSON, collects the ids of organisations that need a refresh and passes them to
 * BaseDataRepairService.orgSaveHandler. Every id under the "add" key is taken. An id under
 * "update" is taken only if its "structure" object has an "add" entry, or if one of its properties
 * carries a "viewparent" change whose new value is not blank and differs from the old one. Both
 * getViewParentOrgMap overloads append to one shared list, "add" first and then "update", and
 * duplicates are not removed. Nothing happens when there are no data entities, when the variable
 * is empty, or when no id is collected.
 */
package kd.bos.form.plugin.bdctrl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;

public class OrgSavePlugin extends AbstractOperationServicePlugIn {
    private static final String ADD = "add";
    private static final String UPDATE = "update";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null) {
            return;
        }
        // The default "" means an absent variable skips parsing entirely.
        String orgJsonStr = this.getOption().getVariableValue("becEventOperationParams", "");
        List<Long> needRefreshOrgIds = new ArrayList<>(objs.length);
        if (!StringUtils.isEmpty(orgJsonStr)) {
            // The cast expects a top-level JSON object; a JSON array or scalar would throw
            // ClassCastException here.
            JSONObject orgJsonObj = (JSONObject) JSON.parse(orgJsonStr);
            getViewParentOrgMap(orgJsonObj, ADD, needRefreshOrgIds);
            getViewParentOrgMap(orgJsonObj, UPDATE, needRefreshOrgIds);
        }

        // The repair service is only created and called when at least one id was collected.
        if (!CollectionUtils.isEmpty(needRefreshOrgIds)) {
            BaseDataRepairService repairService = new BaseDataRepairService();
            repairService.orgSaveHandler(needRefreshOrgIds);
        }
    }

    /**
     * 收集需要刷新的组织id
     *
     * @param params          参数
     * @param operation       操作类型
     * @param needRefreshOrgId 需要刷新缓存的id
     */
    private void getViewParentOrgMap(JSONObject params, String operation, List<Long> needRefreshOrgId) {
        // Returns null when the operation key is absent, in which case this call adds nothing.
        JSONObject opJson = params.getJSONObject(operation);
        if (opJson != null) {
            Set<Map.Entry<String, Object>> entries = opJson.entrySet();
            Iterator iter = entries.iterator();
            while(iter.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
                // Keys must be numeric strings; any other key throws NumberFormatException and
                // aborts the whole after-operation step.
                long id = Long.parseLong(entry.getKey());
                // Example:
                // {"add":{"101":{}},"update":{"102":{"structure":{"property":{"v1":{"viewparent":{"newValue":7,"oldValue":5}}}}}}}
                // yields [101, 102].
                if (operation.equals(ADD)) {
                    needRefreshOrgId.add(id);
                } else {
                    JSONObject idJson = (JSONObject)entry.getValue();
                    JSONObject entityJson = idJson.getJSONObject("structure");
                    if (entityJson != null) {
                        // 判断是否需要新增
                        if (null != entityJson.get("add")) {
                            needRefreshOrgId.add(id);
                            // The continue stops the property checks from adding the same id a
                            // second time.
                            continue;
                        }

                        JSONObject proJson = entityJson.getJSONObject("property");
                        if (proJson != null) {
                            Set<Map.Entry<String, Object>> entrySet = proJson.entrySet();
                            for (Map.Entry<String, Object> viewEntry : entrySet) {
                                JSONObject viewJson = (JSONObject) viewEntry.getValue();
                                // Each property value is cast to JSONObject, and the id is added
                                // once for every property whose viewparent change qualifies.
                                getViewParentOrgMap(id, viewJson, needRefreshOrgId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the id only for a real view-parent change. For example, newValue 7 with oldValue "7"
     * compares as equal strings and is skipped, while a null oldValue with newValue 7 is added.
     */
    private void getViewParentOrgMap(long id,JSONObject changeProJson, List<Long> needRefreshOrgId) {
        if (changeProJson != null) {
            JSONObject parentJson = changeProJson.getJSONObject("viewparent");
            if (parentJson != null) {
                Object newValue = parentJson.get("newValue");
                Object oldValue = parentJson.get("oldValue");
                // Values are compared through toString, so a number and its string form count as
                // unchanged.
                if (!kd.bos.dataentity.utils.StringUtils.isBlank(newValue)
                        && (oldValue == null || !newValue.toString().equals(oldValue.toString()))) {
                    needRefreshOrgId.add(id);
                }
            }
        }
    }

}
