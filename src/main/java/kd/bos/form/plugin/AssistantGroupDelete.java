/*
 * After the delete operation's transaction, writes one console log entry under the "basedata"
 * category for the assistant data group entity. The entry records the current org and a localised
 * message. The message holds the number of the first deleted entity only.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 资料分组删除，记录控制台日志
 *
 */
public class AssistantGroupDelete extends AbstractOperationServicePlugIn {

    /**
     * 删除业务操作标识
     */
    private static final String OP_KEY = "delete";

    /**
     * 资料分组实体id
     */
    private static final String ASSISTANT_GROUP_ENTITY = "bos_assistantdatagroup";

    private static final String BOS_FORM_BUSINESS = "bos-bd-formplugin";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        // The log is written only for the "delete" key and only when at least one entity was
        // processed, so objs[0] is always present here.
        if (OP_KEY.equals(e.getOperationKey()) && objs.length > 0) {
            String number = objs[0].getString("number");
            // The localised template takes one %s, which is filled with the group number. For a
            // number of G01 it reads 编码G01，删除成功.
            String description = String.format(ResManager.loadKDString("编码%s，删除成功", "AssistantGroupDelete_1", BOS_FORM_BUSINESS), number);
            // The org recorded is the request context's current org, not an org taken from the
            // deleted data.
            BaseDataCtrlLog log = new BaseDataCtrlLog("basedata", ASSISTANT_GROUP_ENTITY, OP_KEY, RequestContext.get().getOrgId(), description);
            // Even a batch delete produces a single-element list, because only the first entity is
            // logged.
            List<BaseDataCtrlLog> logList = new ArrayList<>(1);
            logList.add(log);
            BDCtrlLogServiceHelper.saveLogBatch(logList);
        }
    }
}
