/*
 * After the save transaction of default strategy records, each record's referenced base data
 * entity is resolved by number, and its use-register and exception tables are created from that
 * entity type.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.basedata.CreateBDExcTable;
import kd.bos.servicehelper.basedata.CreateBDUseRegTable;

/**
 * 默认管控策略保存
 */

public class DefCtrlStrtgySavePlugin extends AbstractOperationServicePlugIn {
	 
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null || objs.length == 0) {
        	return;
        }
        // Each saved record's base data gets its tables prepared.
        for (DynamicObject obj : objs) {
            String entityID = obj.getDynamicObject("basedataid").getString("number");
            EntityType baseDataEntity = EntityMetadataCache.getDataEntityType(entityID);

            // The use-register table is created first, then the exception table, both from the
            // same entity type.
            CreateBDUseRegTable createBDUseRegTable = new CreateBDUseRegTable();
            createBDUseRegTable.create(baseDataEntity);

            CreateBDExcTable createBDExcTable = new CreateBDExcTable();
            createBDExcTable.create(baseDataEntity);
        }
    }
}
