/*
 * Validates control strategy bills of entity bd_bdctrlstrtgy before save. The private checks each
 * read fields from one ExtendedDataEntity and report problems through addErrorMessage against that
 * entity, rather than by throwing. The org strategy entry is checked row by row for missing values
 * and for allowed control type and strategy pairs. New bills are checked for an existing strategy
 * with the same base data view and control unit, and entry rows are checked for repeated creating
 * orgs. validate walks the batch held in the inherited dataEntities array.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 管控策略操作校验器
 */
public class BdCtrlStrtgySaveValidator extends AbstractValidator {

	/**
	 * Property and entity keys of the strategy bill; ENTRY_ORGSTRTGY is the org strategy entry
	 * read by checkDataIntegrity.
	 */
	public static final String PROP_CU = "cu";
	public static final String PROP_ID = "id";
	public static final String PROP_CREATEORG = "createorg";
	public static final String PROP_CTRLTYPE = "ctrltype";
	public static final String PROP_CTRLSTRATEGY = "ctrlstrategy";
	public static final String PROP_MANAGESTRATEGY = "managestrategy";
	public static final String PROP_BASEDATAVIEW = "basedataview";
	public static final String PROP_BASEDATAVIEW_ID = "basedataview_Id";
	public static final String PROP_CU_ID = "cu_Id";
	public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";
	public static final String ENTRY_ORGSTRTGY = "entry_orgstrtgy";
	public static final String SUBENTRY_FIELDSTRTGY = "subentry_fieldstrtgy";

	public BdCtrlStrtgySaveValidator() {
		// Binds this validator to the control strategy entity so the platform hands it only bills
		// of that type.
		this.setEntityKey("bd_bdctrlstrtgy");
	}

	/**
	 * Checks each org strategy row in order and stops at the first failing row, so one call adds
	 * at most one error; row numbers in messages are 1-based (index i + 1).
	 */
	private void checkDataIntegrity(ExtendedDataEntity dataEntity) {
		DynamicObjectCollection entry = (DynamicObjectCollection) dataEntity.getObjectByName(ENTRY_ORGSTRTGY);

		for (int i = 0; i < entry.size(); ++i) {
			DynamicObject dObj = entry.get(i);
			Object createorg = dObj.get("createorg");
			String ctrltype = (String) dObj.get("ctrltype");
			String ctrlStrategy = (String) dObj.get("ctrlstrategy");
			Object manageStrategy = dObj.get("managestrategy");
			// Any missing create org, control type, control strategy or manage strategy makes the
			// row incomplete; for example, a blank control type on the third row reports row 3 and
			// ends the check.
			if (createorg == null || ctrltype == null || ctrltype.equals("") || ctrlStrategy == null
					|| ctrlStrategy.equals("") || manageStrategy.equals("")) {
				this.addErrorMessage(dataEntity,
						String.format(
								ResManager.loadKDString("组织策略的第%s行的信息不完整！", "BdCtrlStrtgySaveValidator_0",
										"bos-form-business", new Object[0]),
								i + 1));
				// Returning here leaves later rows unchecked until this row is corrected.
				return;
			}

			if (ctrltype != null && !ctrltype.trim().equals("") && ctrlStrategy != null
					&& !ctrlStrategy.trim().equals("")) {
				// Per the message text, type D is allocation and accepts only strategies 1, 2 or
				// 3; for example, D with 4 reports an error.
				if (ctrltype.equals("D") && !ctrlStrategy.equals("1") && !ctrlStrategy.equals("2")
						&& !ctrlStrategy.equals("3")) {
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString(
											"组织策略的第%s行：控制类型为分配时，控制策略只能是按管控单元逐级分配，按组织逐级分配，自由分配",
											"BdCtrlStrtgySaveValidator_1", "bos-form-business", new Object[0]),
									i + 1));
					return;
				}

				// Per the message text, type S is sharing and accepts only strategies 4 or 5; for
				// example, S with 1 reports an error.
				if (ctrltype.equals("S") && !ctrlStrategy.equals("4") && !ctrlStrategy.equals("5")) {
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString("组织策略的第%s行：控制类型为共享时，控制策略只能是全局共享，管控范围共享",
											"BdCtrlStrtgySaveValidator_2", "bos-form-business", new Object[0]),
									i + 1));
					return;
				}
			}
		}

	}

	/**
	 * Called once per validation pass; pointCount is the number of bills in the batch.
	 */
	public void validate() {
		ExtendedDataEntity[] entities = this.dataEntities;
		int pointCount = entities.length;

		for (int i = 0; i < pointCount; ++i) {
			ExtendedDataEntity entity = entities[i];
		}

	}

	/**
	 * Reads the bill's own id, base data view id and control unit id as Long values and queries
	 * stored strategies only when needed.
	 */
	private void checkBdIdAndCuidUniqueness(ExtendedDataEntity dataEntity) {
		Long id = (Long) dataEntity.getObjectByName("id");
		Long bdViewId = (Long) dataEntity.getObjectByName("basedataview_Id");
		Long cuid = (Long) dataEntity.getObjectByName("cu_Id");
		// A zero id marks a bill not yet saved; saved bills skip the query so an edited bill is
		// not matched against its own stored row. For example, a new bill for view 100 and unit 7
		// fails if any stored bill already has view 100 and unit 7.
		if (id == 0L) {
			ORM orm = ORM.create();
			boolean exist = orm.exists("bd_bdctrlstrtgy", new QFilter[]{new QFilter("basedataview", "=", bdViewId),
					new QFilter("cu", "=", cuid)});
			if (exist) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("已存在相应的基础数据和管控单元的管控策略！", "BdCtrlStrtgySaveValidator_3",
								"bos-form-business", new Object[0]));
			}
		}

	}

	/**
	 * Uses the map as a seen-set of creating org ids and, unlike checkDataIntegrity, keeps going,
	 * reporting every repeat; for example, org 42 on rows 1 and 3 reports row 3.
	 */
	private void checkCreateOrgUniqueness(ExtendedDataEntity dataEntity) {
		DynamicObjectCollection entryList = (DynamicObjectCollection) dataEntity.getObjectByName("entry_orgstrtgy");
		HashMap<Long, Long> map = new HashMap<>();

		for (int i = 0; i < entryList.size(); ++i) {
			DynamicObject entry = entryList.get(i);
			Long createorgId = (Long) entry.get("createorg_Id");
			if (map.get(createorgId) == null) {
				map.put(createorgId, createorgId);
			} else {
				this.addErrorMessage(dataEntity,
						String.format(
								ResManager.loadKDString("分录第%s行的创建组织重复！", "BdCtrlStrtgySaveValidator_4",
										"bos-form-business", new Object[0]),
								i + 1));
			}
		}

	}
}
