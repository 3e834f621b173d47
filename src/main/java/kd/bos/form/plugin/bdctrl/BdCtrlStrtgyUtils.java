/*
 * Turns base data control strategies into field permissions on a form view.
 * getShareInfoFromBdCtrlStrtgy finds the base data view record, reads per-field share and update
 * flags for one creating org, lets field rule extension services adjust them, then strips system
 * fields from the update map. setVisibleByBdCtrlStrtgy hides unshared fields, disables every
 * field, entry and entry operation, and in edit status re-enables updatable fields together with
 * their entry operations. setListVisibleByBdCtrlStrtgy hides fields on a list view from a stored
 * strategy.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础数据管控策略工具类
 */
public class BdCtrlStrtgyUtils {

	/**
	 * ENTRY_ORGSTRTGY here is entryentity, the entry key used in the queries below.
	 */
	public static final String ENTITY_BASEDATAVIEW = "bd_basedataview";
	public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";
	public static final String ENTRY_ORGSTRTGY = "entryentity";
	public static final String SUBENTRY_FIELDSTRTGY = "subentry_fieldstrtgy";
	public static final String ENTITY_ORG_VIEW = "bos_org_viewschema";
	public static final String PROP_BASEDATA = "basedata";
	public static final String PROP_BASEDATAVIEW = "basedataview";
	public static final String PROP_CREATEORG = "createorg";
	public static final String PROP_FIELDNUMBER = "fieldnumber";
	public static final String PROP_FIELDNAME = "fieldname";
	public static final String PROP_ISALLOWSHARE = "isallowshare";
	public static final String PROP_ISALLOWUPDATE = "isallowupdate";
	public static final String PROP_ID = "id";

	/**
	 * Fills mapShare and mapUpdate keyed by field number; returns with both maps untouched when no
	 * bd_basedataview row matches baseData, and otherwise runs the extension services whether or
	 * not any strategy rows were found.
	 */
	public static void getShareInfoFromBdCtrlStrtgy(String baseData, Long orgId, Map<String, Boolean> mapShare,
			Map<String, Boolean> mapUpdate) {

		// 根据数据实体id查询bd_basedataview
		DynamicObject entityBdView = ORM.create().queryOne("bd_basedataview", "id",
				new QFilter[]{(new QFilter(PROP_BASEDATA, "=", baseData))});
		if (entityBdView == null)
			return;

		// System fields removed from mapUpdate at the end, so neither strategies nor extensions
		// can leave them marked updatable.
		List<String> updateFields = new ArrayList<>(
				Arrays.asList("bitindex", "srcindex", "sourcedata", "id", "createorg", "srccreateorg"));

		String bdViewId = (String) entityBdView.get("id");
		// Selects strategies for this view whose org entry has orgId as creating org; each result
		// row is one field sub-entry row.
		QFilter[] filters = new QFilter[]{new QFilter(PROP_BASEDATAVIEW, "=", bdViewId),
				new QFilter("entryentity.createorg", "=", orgId)};
		String selectFields = "entryentity.subentry_fieldstrtgy.fieldnumber, entryentity.subentry_fieldstrtgy.isallowshare, "
				+ "entryentity.subentry_fieldstrtgy.isallowupdate";

		// 根据bd_basedataview的id和指定组织创建orgId，查询组织策略
		DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_BDCTRLSTRTGY, selectFields, filters);
		// With no strategy rows, only the extension services fill the maps.
		if (CollectionUtils.isEmpty(collection)) {
			BaseDataBusinessServiceUtils.getFieldRuleExtService(baseData)
					.forEach((e) -> e.handleFieldRule(baseData, orgId, mapShare, mapUpdate));
			updateFields.forEach(mapUpdate::remove);
			return;
		}

		for (DynamicObject data : collection) {
			String fieldNumber = data.getString("entryentity.subentry_fieldstrtgy.fieldnumber");
			// Rows without a field number are skipped; a repeated field number overwrites the
			// earlier flags.
			if (StringUtils.isEmpty(fieldNumber))
				continue;

			boolean bIsAllowShare = data.getBoolean("entryentity.subentry_fieldstrtgy.isallowshare");
			// Update requires share: isallowshare false with isallowupdate true yields false.
			boolean bIsAllowUpdate = bIsAllowShare && data.getBoolean("entryentity.subentry_fieldstrtgy.isallowupdate");
			mapShare.put(fieldNumber, bIsAllowShare);
			mapUpdate.put(fieldNumber, bIsAllowUpdate);
		}
		BaseDataBusinessServiceUtils.getFieldRuleExtService(baseData)
				.forEach((e) -> e.handleFieldRule(baseData, orgId, mapShare, mapUpdate));
		updateFields.forEach(mapUpdate::remove);
	}

	/**
	 * 取字段标识中最后一个"."之后的部分
	 *
	 * @param pFieldNumber 字段标识
	 * @return 去掉前缀后的字段标识
	 */
	public static String trimFieldNumber(String pFieldNumber) {
		// 46 is the '.' character; for example, "entryentity.name" becomes "name" and a key
		// without a dot is returned unchanged.
		int lastDotIndex = pFieldNumber.lastIndexOf(46);
		if (lastDotIndex != -1) {
			pFieldNumber = pFieldNumber.substring(lastDotIndex + 1, pFieldNumber.length());
		}

		return pFieldNumber;
	}

	/**
	 * 根据组织策略，设置字段可见性
	 *
	 * @param baseData 数据实体标识
	 * @param orgId    组织id
	 * @param fv       UI实体
	 * @param status   页面状态
	 * @return 是否配置了字段策略
	 */
	public static boolean setVisibleByBdCtrlStrtgy(String baseData, Long orgId, IFormView fv, OperationStatus status) {
		Map<String, Boolean> mapShare = new HashMap<String, Boolean>(16);
		Map<String, Boolean> mapUpdate = new HashMap<String, Boolean>(16);
		getShareInfoFromBdCtrlStrtgy(baseData, orgId, mapShare, mapUpdate);

		// 如果有未配置字段策略的情况
		if (mapShare.size() == 0) {
			// An empty share map means no field strategy applies, so only the number field is
			// disabled and false tells the caller nothing else was set.
			fv.setEnable(Boolean.FALSE, new String[]{"number"});
			return false;
		}

		// Fields whose share flag is false are hidden by their trimmed key.
		for (Map.Entry<String, Boolean> entry : mapShare.entrySet()) {
			// 如果不共享，不可见
			if (!entry.getValue())
				fv.setVisible(false, new String[]{trimFieldNumber(entry.getKey())});
		}

		// Gathers every top-level property name, then entry and sub-entry names, then entry
		// operation keys, which collectOperateKeys adds to propNames itself, so it must run before
		// the disable step below.
		Set<String> propNames = new HashSet<String>(16);
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(baseData);
		dt.getProperties().forEach((prop) -> {
			propNames.add(trimFieldNumber(prop.getName()));
		});

		Set<String> entryProps = collectEntryProp(dt);
		propNames.addAll(entryProps);

		Map<String, List<String>> propNameToOperateKeys = collectOperateKeys(baseData, entryProps, propNames);
		// 对于任何字段和操作都先禁用
		if (!CollectionUtils.isEmpty(propNames)) {
			// The array size is only a hint; toArray allocates a larger array when propNames has
			// more names.
			fv.setEnable(Boolean.FALSE,
					propNames.toArray(new String[propNameToOperateKeys.size()]));
		}

		// 非编辑状态，直接返回
		if (OperationStatus.EDIT != status)
			return true;

		// Re-enables each updatable field plus the operations tied to an entry of that name; for
		// example, mapUpdate {entryentity: true} with an operation op1 whose entryId is
		// entryentity enables both entryentity and op1.
		List<String> enableKeys = new ArrayList<String>(16);
		for (Map.Entry<String, Boolean> entry : mapUpdate.entrySet()) {
			String propKey = entry.getKey();
			// 管控类型不控制
			if ("ctrlstrategy".equals(propKey))
				continue;

			// 如果有更新权限
			if (entry.getValue()) {
				String propName = trimFieldNumber(propKey);
				// 编辑状态下，按策略配置赋权
				enableKeys.add(propName);

				// 将相关的按钮可用
				List<String> operateKeys = propNameToOperateKeys.get(propName);
				if (!CollectionUtils.isEmpty(operateKeys)) {
					enableKeys.addAll(operateKeys);
				}
			}
		}

		if (!CollectionUtils.isEmpty(enableKeys)) {
			fv.setEnable(Boolean.TRUE, enableKeys.toArray(new String[0]));
		}

		return true;
	}

	/**
	 * Recursively collects names of entry properties and of entries nested in their item types;
	 * collection properties that are not EntryProp are skipped, and none found returns an empty
	 * set.
	 */
	private static Set<String> collectEntryProp(DynamicObjectType dt) {
		List<ICollectionProperty> entryProps = dt.getProperties().getCollectionProperties(true);
		if (CollectionUtils.isEmpty(entryProps)) {
			return Collections.emptySet();
		}
		Set<String> propNames = new HashSet<>(16);
		for (ICollectionProperty property : entryProps) {
			if (!(property instanceof EntryProp))
				continue;

			DynamicCollectionProperty prop = (DynamicCollectionProperty)property;
			String propName = trimFieldNumber(prop.getName());
			propNames.add(propName);

			DynamicObjectType type = prop.getDynamicCollectionItemPropertyType();
			Set<String> subEntryProps = collectEntryProp(type);
			propNames.addAll(subEntryProps);
		}

		return propNames;
	}

	/**
	 * Maps each entry name to the keys of operations whose parameter entryId names that entry, and
	 * adds those keys to the caller's propNames; returns an empty map when there are no entries or
	 * no operations, and skips operations without parameters.
	 */
	private static Map<String, List<String>> collectOperateKeys(String entity, Set<String> entryPropNames,
			Set<String> propNames) {
		if (CollectionUtils.isEmpty(entryPropNames)) {
			return Collections.emptyMap();
		}
		List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(entity);
		if (CollectionUtils.isEmpty(operations)) {
			return Collections.emptyMap();
		}
		Map<String, List<String>> propNameToOperateKeys = new HashMap<>(16);
		for (Map<String, Object> operation : operations) {
			Map<String, String> params = (Map<String, String>)operation.get("parameter");
			if (null == params) {
				continue;
			}
			String propName = params.get("entryId");
			if (entryPropNames.contains(propName)) {
				String keyword = (String)operation.get("key");
				propNames.add(keyword);
				propNameToOperateKeys.computeIfAbsent(propName, key -> new ArrayList<>(10)).add(keyword);
			}
		}
		return propNameToOperateKeys;
	}

	/**
	 * 根据管控策略的逻辑编辑，设置 ListView 上不可见的字段
	 *
	 * @param baseData 数据实体标识
	 * @param orgId    组织id
	 * @param fv       UI实体
	 */
	public static void setListVisibleByBdCtrlStrtgy(String baseData, Long orgId, IFormView fv) {
		// Queries strategies for baseData that have a field sub-entry row with isallowshare "0";
		// only the first returned strategy is read, and each fieldnumber in its field sub-entries
		// is hidden on the view.
		QFilter[] qfArr = new QFilter[2];
		qfArr[0] = new QFilter("basedataview.basedata", "=", baseData);
		qfArr[1] = new QFilter("entryentity.subentry_fieldstrtgy.isallowshare", "=", "0");// 是否共享为否的时候不可见
		ORM orm = ORM.create();
		DynamicObjectCollection col = orm.query(ENTITY_BDCTRLSTRTGY, qfArr);

		if (col != null && col.size() > 0) {
			DynamicObjectCollection orgEntry = col.get(0).getDynamicObjectCollection(ENTRY_ORGSTRTGY);

			for (DynamicObject ctrl : orgEntry) {
				DynamicObjectCollection proEntry = ctrl.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);

				for (DynamicObject obj : proEntry) {
					fv.setVisible(false, new String[]{obj.getString("fieldnumber")});
				}
			}
		}
	}
}
