/*
 * Checks tree-structured base data records before deletion and adds an error to each record that
 * may not be deleted. validate passes the batch's entity type to deleteValidate. deleteValidate
 * sorts the records deepest long number first, fetches reference results and assignment rows for
 * all ids in one call each, and then checks each record in that order. A record is refused if it
 * belongs to another creating organization, is assigned, or is referenced. Refused and disabled
 * long numbers, with their parents, go into a set, so an ancestor reached later gets a
 * child-not-deleted error.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class DeleteBaseDataTreeValidator extends AbstractValidator {

	public static final String BASEDATAUSEREGSUFFIX="UseReg";
	public static final String LONGNUMBER = "longnumber";
	private static final String IS_MULTI_USEORG = "isMultiUseOrg";
	private static final Log log = LogFactory.getLog(DeleteBaseDataTreeValidator.class);

	@Override
	public void validate() {
		// Only the first record's type is read, so the batch is treated as one base data type; a
		// null or empty batch skips validation.
		if(dataEntities !=null && dataEntities.length>0){
			IDataEntityType type = dataEntities[0].getDataEntity().getDataEntityType();
			deleteValidate((BasedataEntityType) type);
		}
	}

	@SuppressWarnings("unchecked")
	public void deleteValidate(BasedataEntityType entityType){
		String number = entityType.getNumberProperty();
		String entityNumber=entityType.getName();
		Set<String> failSet = new HashSet<>();
		BaseDataCheckRefrence check = new BaseDataCheckRefrence();
		String primaryKey = entityType.getPrimaryKey().getName();
		String useOrgIDStr = null;
		try {
			// A failure reading the createOrg option is logged and then handled like a missing
			// value.
			useOrgIDStr  = (String) getOption().getVariableValue("createOrg");
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		// useOrgID stays 0 when the multi-organization variable is present, because the
		// creating-organization comparison is skipped in that case.
		Long useOrgID = 0L;
		boolean isMultiUseOrg = getOption().containsVariable(IS_MULTI_USEORG);
		// In single-organization mode without a createOrg value, the method returns and no record
		// gets an error.
		if(!isMultiUseOrg) {
			if(StringUtils.isEmpty(useOrgIDStr)) {
				return;
			}
			useOrgID = Long.valueOf(useOrgIDStr);
		}
		String regex = "\\"+ TreeBaseDataCommonService.getLongNumberDLM(getEntityKey());
		// 按长编码层级由深到浅重新排列数据
		quickSortInternally(dataEntities, regex );
		// Ids are taken after sorting, and one reference check and one assignment query cover the
		// whole batch.
		Object[] dataIdArr =  Arrays.stream(dataEntities)
				.map(ExtendedDataEntity::getDataEntity)
				.map(data -> data.getLong("id"))
				.toArray();
		// The ignore and check filters must be loaded into the checker before checkRef runs.
		addIgnoreRefEntityIds(check);
		Map<Object, BaseDataCheckRefrenceResult> referenceResultMap = check.checkRef(entityType,dataIdArr);
		Map<Long, List<Long>> assignResultMap = getAssignMap(dataIdArr);
		String longNumberDLM = BaseDataCommonService.getLongNumberDLM(entityKey);
		// split takes a regular expression, so a dot delimiter is escaped; unescaped it would
		// match every character and yield no segments.
		if(".".equals(longNumberDLM)) {
			longNumberDLM ="\\.";
		}
		//统计选择的整棵树中不能删除的节点，可删除子节点中，
		//若包含子节点的数据行longnumber被统计选择的整棵树中不能删除的节点包含，则不能删除
		for(int i=0; i < dataEntities.length; i++){
			DynamicObject dynamicObject = (DynamicObject) dataEntities[i].getDataEntity();
			String longNumber = dynamicObject.getString(LONGNUMBER);
			String parentLongNumber = dynamicObject.getString("parent.longnumber");
			boolean enable = dynamicObject.getBoolean("enable");
			boolean flag = false;
			// Records come deepest first, so by the time an ancestor is reached, a failed
			// descendant's long number and its parent are already in the set. An ancestor's
			// segments are all found in a descendant's entry: "01.02" splits to {01,02}, which is
			// contained in {01,02,03} from "01.02.03", so the ancestor is flagged.
			for(String string : failSet) {
				if(string==null){
					continue;
				}
				List<String> numberSplit = Arrays.asList(longNumber.split(longNumberDLM.toLowerCase()));
				Set<String> failedSplit = new HashSet<>(Arrays.asList(string.split(longNumberDLM)));
				if(StringUtils.isBlank(string))continue;
				if(failedSplit.containsAll(numberSplit)) {
					flag = true;
					break;
				}
			}
			if(flag) {
				failSet.add(longNumber);
				addErrorMessage(dataEntities[i], ResManager.loadKDString("子节点未能删除。", "DeleteBaseDataTreeValidator_0",
						"bos-bd-formplugin", new Object[0]));
				dataEntities[i] = null;
			} else {
				// A disabled record gets no error of its own but still blocks its ancestors
				// through the set.
				if(!enable) {
					failSet.add(longNumber);
					failSet.add(parentLongNumber);
				}
				DynamicObject createorg = dynamicObject.getDynamicObject("createorg");
				if(createorg!=null){
					// In single-organization mode, the creating organization's primary key must
					// equal the createOrg option value.
					if(!isMultiUseOrg&&!useOrgID.equals(createorg.getPkValue())){
						failSet.add(longNumber);
						failSet.add(parentLongNumber);
						addErrorMessage(dataEntities[i], ResManager.loadKDString("当前业务组织不是基础数据的创建组织，不允许删除。", "DeleteBaseDataTreeValidator_1",
								"bos-bd-formplugin", new Object[0]));
						dataEntities[i]=null;
						continue;
					}
					//分配校验，分配过的数据不允许删除
					if(!BaseDataBusinessServiceUtils.isEnableVersion(entityNumber)){
						// The key goes through its string form to a Long so that it matches the
						// Long keys built in getAssignMap.
						Long dataId = Long.valueOf(dynamicObject.get(primaryKey).toString());
						List<Long> assignResult = assignResultMap.get(dataId);
						if(!CollectionUtils.isEmpty(assignResult)) {
							addErrorMessage(dataEntities[i], ResManager.loadKDString("当前数据已被分配，不允许删除。", "DeleteBaseDataTreeValidator_2",
									"bos-bd-formplugin", new Object[0]));
							// An assigned node and its parent are recorded in failSet, which
							// blocks its ancestors; its entry is kept.
							failSet.add(longNumber);
							failSet.add(parentLongNumber);
							continue;
						}
					}
					BaseDataCheckRefrenceResult result = referenceResultMap.get(dynamicObject.get(primaryKey));
					// A result with a non-null reference key means other data still points to this
					// record.
					if(null!=result&&result.getRefenceKey()!=null){
						failSet.add(longNumber);
						failSet.add(parentLongNumber);
						addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("%s:存在引用不允许删除。", "DeleteBaseDataTreeValidator_3",
								"bos-bd-formplugin", new Object[0]), dynamicObject.get(number)));
						dataEntities[i]=null;
					}
				}
			}
		}
	}

	/**
	 * 获取各数据已分配的使用组织
	 */
	private  Map<Long, List<Long>> getAssignMap(Object[] dataIdArr) {
		// The use-registration table is the entity's table alias plus the UseReg suffix, routed by
		// the first record's entity type. The result maps each data id to its assigned use
		// organizations, and ids with no assigned rows are absent.
		String baseDataTableName = dataEntities[0].getDataEntity().getDataEntityType().getAlias();
		String dataTableUseName=baseDataTableName+BASEDATAUSEREGSUFFIX;
		String dbRouteKey = dataEntities[0].getDataEntity().getDataEntityType().getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append(" SELECT  mu.fuseorgid,mu.fdataid uoid from ");
		sqlBuilder.append(dataTableUseName).append(" mu where ");
		sqlBuilder.appendIn("mu.fdataid", dataIdArr);
		sqlBuilder.append(" and mu.FisAssign = '1' ");
		return DB.query(dbRoute, sqlBuilder, (ResultSet rs) -> {
			Map<Long, List<Long>> resultMap = new HashMap<>(dataEntities.length);
			while (rs.next()) {
				Long useOrgId = rs.getLong(1);
				Long dataId = rs.getLong(2);
				resultMap.computeIfAbsent(dataId,k->new ArrayList<>(10)).add(useOrgId);
			}
			return resultMap;
		});
	}

	/**
	 * 按长编码层级由深到浅重排数据
	 */
	private void quickSortInternally(ExtendedDataEntity[] entities,String regex) {
		// The comparator compares the second depth with the first, which sorts by descending
		// segment count, so "01.02.03" (3) comes before "01" (1). Arrays.parallelSort on objects
		// is stable, so records of equal depth keep their relative order.
		Arrays.parallelSort(entities, (src,pivot) -> {
			DynamicObject dynamicObject = src.getDataEntity();
			int srcLength = dynamicObject.getString(LONGNUMBER).split(regex).length;
			DynamicObject dest = pivot.getDataEntity();
			int destLength = dest.getString(LONGNUMBER).split(regex).length;
			return Integer.compare(destLength, srcLength);
		} );
	}

	/**
	 * Orders two records by long number depth. It uses the delimiter of the last
	 * ParentBasedataProp on the given type and falls back to ".". It returns 1 when the first
	 * record is deeper and -1 otherwise, including equal depth, so it never returns 0.
	 */
	public int compare(ExtendedDataEntity entity1, ExtendedDataEntity entity2, BasedataEntityType parentEntityType) {
		DynamicObject dynamicObject1 = entity1.getDataEntity();
		DynamicObject dynamicObject2 = entity2.getDataEntity();
		String longNumberDLM = ".";
		for(IDataEntityProperty property : parentEntityType.getProperties()) {
			if(property instanceof ParentBasedataProp) {
				longNumberDLM = ((ParentBasedataProp) property).getLongNumberDLM();
			}
		}
		int length1 = dynamicObject1.getString(LONGNUMBER).split( "\\"+longNumberDLM ).length;
		int length2 = dynamicObject2.getString(LONGNUMBER).split( "\\"+longNumberDLM ).length;
		if(length1 > length2) {
			return 1;
		}
		return -1;
	}

	private void addIgnoreRefEntityIds(BaseDataCheckRefrence checker){
		// Each option is a comma-separated list of entity ids, and blank items are skipped. The
		// first list fills the checker's ignore set and the second fills its check set.
		RefObject<String> opValue = new RefObject();
		if(getOption().tryGetVariableValue("ignorerefentityids",opValue) && StringUtils.isNotBlank((CharSequence)opValue.getValue())){
			String[] entityIds = StringUtils.split((String)opValue.getValue(), ",");
			for(String entityId:entityIds){
				if(StringUtils.isNotBlank(entityId)){
					checker.getIgnoreRefEntityIds().add(entityId);
				}
			}
		}
		// A fresh RefObject keeps the first option's value from carrying into the second lookup.
		opValue = new RefObject();
		// 只检查指定单据生成的引用
		if(getOption().tryGetVariableValue("checkrefentityids",opValue) && StringUtils.isNotBlank((CharSequence)opValue.getValue())){
			String[] entityIds = StringUtils.split((String)opValue.getValue(), ",");
			for(String entityId:entityIds){
				if(StringUtils.isNotBlank(entityId)){
					checker.getCheckRefEntityIds().add(entityId);
				}
			}
		}
	}
}
