/*
 * After the operation's transaction, brings every control strategy of one base data in line with
 * that base data's current field configurations. onPreparePropertys adds basedata.number to the
 * loaded properties, and afterExecuteOperationTransaction reads it from the first entity to pick
 * both the field configurations and the strategies. In each strategy's first detail row, rules
 * whose field no longer exists are dropped and rules are appended for fields that have none. Only
 * strategies that changed are saved, in one batch.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class CtrlStgyFieldCfgSyncPlugin extends AbstractOperationServicePlugIn {

    public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";
	private static final String ENTITY_CTRLSTGYFIELDCFG = "bd_ctrlstgyfieldcfg";
	private static final String PROP_SEQ = "seq";
	private static final String PROP_FIELDNUMBER = "fieldnumber";
	private static final String PROP_ISALLOWSHARE = "isallowshare";
	private static final String PROP_ISALLOWUPDATE = "isallowupdate";
	private static final String ENTITY_DETAIL = "entryentity";
	private static final String ENTITY_RULE = "subentry_fieldstrtgy";
	/**
	 * Rule flags are stored as the strings "1" and "0", not as booleans.
	 */
	private static final String NO = "0";
	private static final String YES = "1";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// Requests the base data number so it is loaded with the operation's entities;
		// afterExecuteOperationTransaction reads it from the first entity.
		fieldKeys.add("basedata.number");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		// Only the first entity's base data number drives the sync, so all entities in one call
		// are treated as belonging to the same base data.
		DynamicObject[] objs = e.getDataEntities();
		if (objs == null || objs.length == 0) {
			return;
		}
		//获取基础资料标识
		String entityId = objs[0].getString("basedata.number");
		//获取被修改的字段列表
		String selectProperties = String.join(",", "name", "number", PROP_ISALLOWSHARE, PROP_ISALLOWUPDATE);
		QFilter[] filters =  new QFilter[] {
				new QFilter("basedata","=",entityId)
		};
		// These configurations are the reference field list; when there are none the method
		// returns and existing rules are left untouched.
		DynamicObject[] initFields = BusinessDataServiceHelper.load(ENTITY_CTRLSTGYFIELDCFG, selectProperties, filters);
		if (initFields == null || initFields.length == 0) {
			return;
		}
		Set<String> initFieldSet=new HashSet<>(initFields.length);
		for (DynamicObject field : initFields) {
			initFieldSet.add(field.getString("number"));
		}
		//根据基础资料标识获取pkValue
		List<Object> pkArray=new ArrayList<>(16);
		// Only the ids are taken from the cache; the strategies are then loaded again with the
		// full entity type so their nested entries can be edited and saved.
		Map<Object, DynamicObject> bdCtrlStrtgyMap = BusinessDataServiceHelper.loadFromCache(ENTITY_BDCTRLSTRTGY, "id", new QFilter[] { new QFilter("basedataview.basedata", "=", entityId) });
		for (DynamicObject bdCtrlStrtgy : bdCtrlStrtgyMap.values()) {
			pkArray.add(bdCtrlStrtgy.getPkValue());
		}

		List<DynamicObject>  needUpdateCtrlStrtgys=new ArrayList<>(bdCtrlStrtgyMap.size());
		//加载基础资料数据
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(ENTITY_BDCTRLSTRTGY);
		DynamicObject[] bdctrlstrtgys = BusinessDataServiceHelper.load(pkArray.toArray(), dt);
		for (DynamicObject bdctrlstrtgy : bdctrlstrtgys) {
		    boolean isNeedUpdate= false;
            DynamicObjectCollection detailList = bdctrlstrtgy.getDynamicObjectCollection(ENTITY_DETAIL);
            if (CollectionUtils.isEmpty(detailList)){
                continue;
            }
            // Only the first detail row's rules are synced; strategies with no detail row, or with
            // an empty rule list, are skipped and never saved.
            DynamicObject detailStratege = detailList.get(0);
            DynamicObjectCollection ruleList = detailStratege.getDynamicObjectCollection(ENTITY_RULE);
            if (CollectionUtils.isEmpty(ruleList)){
                continue;
            }
            //获取基础资料子实体控制策略最大的seq
            int seq=ruleList.size();

            Set<String> fieldSet=new HashSet<>(ruleList.size());
            // 清理
            Iterator<DynamicObject> fieldRuleIterator = ruleList.iterator();
            // Removal goes through the iterator because removing from the collection while looping
            // over it would throw ConcurrentModificationException.
            while (fieldRuleIterator.hasNext()) {
                DynamicObject fieldRule =  fieldRuleIterator.next();

                String fieldNumber = fieldRule.getString(PROP_FIELDNUMBER);
                if (!initFieldSet.contains(fieldNumber)){// 该字段已经被删除或更名，则移除该规则
                    fieldRuleIterator.remove();
                    isNeedUpdate=true;
                }else{
                    fieldSet.add(fieldNumber);
                }
            }

			// Each configured field without a surviving rule gets a new one, so renamed fields
			// lose their old rule and get a fresh one.
			for (DynamicObject initField : initFields) {
				String fieldNumber = initField.getString("number");
				String allowShare = initField.getString(PROP_ISALLOWSHARE);
				String allowUpdate = initField.getString(PROP_ISALLOWUPDATE);

				if (!fieldSet.contains(fieldNumber)) {// 该字段是新增的
					DynamicObject filedRule = new DynamicObject(ruleList.getDynamicObjectType());
					// seq starts from the rule count taken before cleanup, so with 3 rules, 1
					// removed and 2 new fields, the new rules get seq 4 and 5.
					seq++;
					filedRule.set(PROP_SEQ, seq);
					filedRule.set(PROP_FIELDNUMBER, fieldNumber);
					// Boolean.parseBoolean is true only for "true" in any case, so any other
					// value, including null, becomes "0".
					filedRule.set(PROP_ISALLOWSHARE, Boolean.parseBoolean(allowShare) ? YES : NO);
					filedRule.set(PROP_ISALLOWUPDATE, Boolean.parseBoolean(allowUpdate) ? YES : NO);
					ruleList.add(filedRule);
					isNeedUpdate=true;
				}
			}
			if (isNeedUpdate){
			    needUpdateCtrlStrtgys.add(bdctrlstrtgy);
            }
        }
        // Skipping the save when nothing changed avoids writing untouched strategies.
        if (needUpdateCtrlStrtgys.size()>0){
            SaveServiceHelper.save(needUpdateCtrlStrtgys.toArray(new DynamicObject[0]));
        }
	}
}
