/*
 * Assigns records of one entity to further use organizations and writes a control log for the run.
 * The constructor validates its arguments, resolves the entity's master-ID field and property
 * names, and picks the number property. executeAssign reads the records' numbers. For strategy "2"
 * it assigns every record to orgIds in one batch. For strategy "1" it walks assignMap level by
 * level from assignOrgId, putting each level's personalized copies in place of their originals
 * before assigning further down. Results from every batch call are merged into one map keyed by
 * the outer key that batchAssignWithDetail returns.
 */
package kd.bos.form.plugin.bdctrl.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 资料分配使用组织
 */
@Deprecated
public class BaseDataAssignService {

	private String entity;
	private Long assignOrgId;
	private String strategy;
	private String masterIdField;
	private String masterIdProp;
	private final String numberPro;
	private Map<Long, Set<Long>> assignMap;
	private Set<Long> orgIds;

	/**
	 * Each check throws KDBizException, so a built instance has a non-blank entity, a non-null
	 * assignOrgId, strategy "1" or "2", non-empty orgIds, and a non-empty assignMap whenever the
	 * strategy is "1".
	 */
	public BaseDataAssignService(String entity, Long assignOrgId, String strategy, Set<Long> orgIds, Map<Long, Set<Long>> assignMap) {

		if (StringUtils.isBlank(entity)) {
			throw new KDBizException("entity can not be null.");
		}
		this.entity = entity;

		if (null == assignOrgId) {
			throw new KDBizException("assignOrgId can not be null.");
		}
		this.assignOrgId = assignOrgId;

		boolean isAssignStrategy = "2".equals(strategy) || "1".equals(strategy);

		if (!isAssignStrategy) {
			throw new KDBizException("strategy is not assign type.");
		}
		this.strategy = strategy;

		if (CollectionUtils.isEmpty(orgIds)) {
			throw new KDBizException("'orgIds' can not be empty.");
		}
		this.orgIds = orgIds;

		if ("1".equals(strategy) && CollectionUtils.isEmpty(assignMap)) {
			throw new KDBizException("gradually strategy type's data, 'assignMap' can not be empty.");
		}
		this.assignMap = assignMap;

		this.masterIdField = BaseDataServiceHelper.getMasterIdFieldName(entity);
		this.masterIdProp = BaseDataServiceHelper.getMasterIdPropName(entity);
		// When isOtherMasterIdType reports true the number is read through the masterid reference,
		// otherwise from the record's own number property.
		numberPro = BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid.number" : "number";

	}

	/**
	 * 分配使用组织
	 */
	@Deprecated
	public Map<Long, Map<Long, String>> executeAssign(List<Long> dataIds) {

		// A null or empty list returns an immutable empty map and writes no log.
		if (CollectionUtils.isEmpty(dataIds)) {
			return Collections.emptyMap();
		}
		// 初始化资料编码
		Map<Long, String> dataIdNumberMap = initDataNumber(dataIds);
		Map<Long, Map<Long, String>> checkAssignRes = new HashMap<>(16);

		// Strategy "2" assigns all IDs to the whole orgIds set in a single call and never reads
		// assignMap.
		if (strategy.equals("2")) {
			checkAssignRes = BaseDataServiceHelper.batchAssignWithDetail(entity, assignOrgId, dataIds, new ArrayList<>(orgIds));
		} else {
			// 根据分配的组织数据状态，优先获取已经为个性化资料数据，再沿下级传递
			String selectFields = String.join(",", "id", "ctrlstrategy", numberPro, masterIdProp);
			// The recursion starts at assignOrgId and fills checkAssignRes in place, so the map
			// created above is the one returned.
			handleAssignDataByLevel(assignOrgId, checkAssignRes, dataIds, dataIdNumberMap, selectFields);
		}
		// The log is written on both paths, after assignment.
		addAssignLog(dataIds, assignOrgId, orgIds, dataIdNumberMap, checkAssignRes);
		return checkAssignRes;
	}

	/**
	 * 初始化资料数据编码
	 */
	private Map<Long, String> initDataNumber(List<Long> dataIds) {

		// Reads fid and fnumber directly from the entity's table through its DB route; IDs not
		// found are simply absent from the map.
		MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
		SqlBuilder builder = new SqlBuilder();
		builder.append("select fid, fnumber from ").append(dt.getAlias()).append(" where ");
		builder.appendIn("fid", dataIds.toArray());

		return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
			Map<Long, String> idNumber = new HashMap<>(16);
			while (rs.next()) {
				idNumber.put(rs.getLong("FID"), rs.getString("FNUMBER"));
			}
			return idNumber;
		});
	}

	/**
	 * 递归分配上级组织资料
	 */
	private void handleAssignDataByLevel(Long parentId, Map<Long, Map<Long, String>> checkAssignRes, List<Long> dataIds, Map<Long, String> dataIdNumberMap, String selectFields) {

		// Recursion stops at an organization with no entry in assignMap, or when no IDs are left
		// to pass down.
		if (!assignMap.containsKey(parentId) || CollectionUtils.isEmpty(dataIds)) {
			return;
		}
		Map<Long, Long> dataIdMasterIdMap = getDataIdMasterIdMap(dataIds);

		// Selects rows that share the incoming master IDs, whose own ID differs from their master
		// ID, and whose creating organization is parentId; these are the personalized rows of this
		// level.
		QFilter[] filters = new QFilter[]{
				new QFilter(masterIdProp, "in", dataIdMasterIdMap.values()),
				QFilter.sqlExpress("id", "!=", masterIdField),
				new QFilter("createorg", "=", parentId)
		};

		Map<Object, DynamicObject> individuation = BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters);

		// 当前级别的个性化数据Map
		Map<Long, String> personalDataMap = new HashMap<>(individuation.size());
		for (DynamicObject data : individuation.values()) {
			Long mid = BaseDataCommonService.getLongPropertyFromDynamicObject(data, masterIdProp);
			Object dataId = data.getPkValue();
			// Packs the ID and the control strategy as "id_strategy", for example "5001_1", which
			// is split again below.
			personalDataMap.put(mid, dataId + "_" + data.getString("ctrlstrategy"));
			// Adds personalized rows' numbers so the shared dataIdNumberMap also covers IDs that
			// join the list at this level.
			dataIdNumberMap.put((Long) dataId, data.getString(numberPro));
		}

		// 当前级别需要分配的数据：非个性化资料，或控制策略为"1"的个性化资料
		List<Long> assignDataIds = new ArrayList<>(dataIds.size());

		for (Long dataId : dataIds) {

			Long masterId = dataIdMasterIdMap.get(dataId);

			if (!personalDataMap.containsKey(masterId)) {
				assignDataIds.add(dataId);
				continue;
			}

			// A personalized copy takes the original's place only when its strategy is "1"; with
			// any other strategy the master is dropped from this level and from every deeper
			// level. Example: master 7 mapped to "5001_1" adds 5001, while "5001_2" adds nothing.
			if ("1".equals(personalDataMap.get(masterId).split("_")[1])) {
				assignDataIds.add(Long.valueOf(personalDataMap.get(masterId).split("_")[0]));
			}
		}
		// This local orgIds hides the field and holds only this level's targets from assignMap.
		List<Long> orgIds = new ArrayList<>(assignMap.get(parentId));

		Map<Long, Map<Long, String>> checkAssignReMap = BaseDataServiceHelper.batchAssignWithDetail(entity, parentId, assignDataIds, orgIds);
		if (!CollectionUtils.isEmpty(checkAssignReMap)) {
			for (Map.Entry<Long, Map<Long, String>> entry : checkAssignReMap.entrySet()) {
				// Merges per outer key, so deeper levels add to earlier entries instead of
				// replacing them; an equal inner key is overwritten by the later level.
				checkAssignRes.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16)).putAll(entry.getValue());
			}
		}

		// Each target organization becomes the parent of the next level, which receives only the
		// IDs assigned at this level.
		for (Long org : orgIds) {
			handleAssignDataByLevel(org, checkAssignRes, assignDataIds, dataIdNumberMap, selectFields);
		}
	}

	/**
	 * 获取资料id、主数据id的关系Map
	 */
	private Map<Long, Long> getDataIdMasterIdMap(List<Long> dataIds) {

		Map<Long, Long> dataIdMasterIdMap = new HashMap<>(dataIds.size());

		SqlBuilder builder = new SqlBuilder();
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
		builder.append("select fid,", new Object[0]).append(masterIdField).append(" from ", new Object[0])
				.append(dt.getAlias());
		builder.append(" where ", new Object[0])
				.appendIn("fid", new ArrayList(dataIds));
		// try-with-resources closes the DataSet after every fid and master-ID pair is read.
		try (DataSet ds = DB.queryDataSet(BaseDataAssignService.class.getName(), DBRoute.of(dt.getDBRouteKey()), builder)) {
			for (Row row : ds) {
				dataIdMasterIdMap.put(row.getLong("fid"), row.getLong(masterIdField));
			}
		}
		return dataIdMasterIdMap;
	}

	/**
	 * 添加分配日志
	 */
	private void addAssignLog(List<Long> dataIds, Long assignOrgId, Collection<Long> orgIds, Map<Long, String> dataIdNumberMap, Map<Long, Map<Long, String>> checkAssignReMap) {

		if (CollectionUtils.isEmpty(dataIds)) {
			return;
		}

		List<BaseDataCtrlLog> loges = new ArrayList<>(dataIds.size());

		MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
		String appNumber = met.getBizAppNumber();
		// One log entry records the entity, the operation code "assign_new" and the assigning
		// organization, whatever the number of records.
		BaseDataCtrlLog log = new BaseDataCtrlLog(appNumber, entity, "assign_new", assignOrgId, "");
		loges.add(log);

		BDCtrlLogServiceHelper.saveLogBatch(loges);
	}
}
