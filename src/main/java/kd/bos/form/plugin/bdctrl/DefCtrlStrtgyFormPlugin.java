/*
 * Drives the default control strategy form. When a base data entity is picked by the user, or
 * preset through the entityId custom parameter, it rebuilds the default strategy combo from that
 * entity's ctrlstrategy field metadata and fills in the app system and data type. F7 lookups are
 * narrowed: the base data field to eligible entity numbers without an existing default row, the
 * control view to views matching the entity's createorg org function, and the solidify object to
 * entities on a fixed inherit path. Clicking save first checks for records with a blank strategy
 * and, after a Yes confirmation, repairs them. After a successful draft or save, it refreshes the
 * control plugin cache, clears related caches and returns the entity type and cloud id to the
 * parent view.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 默认控制方案 表单
 */
public class DefCtrlStrtgyFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

	public static final String BASEDATA_SYSTEM_ID = "0efa1992000000ac";
	private static final String BILL_OPERATION_DRAFT = "draft";
	private static final String BILL_OPERATION_SAVE = "save";

	private static final String BASEDATAID = "basedataid";
	private static final String NUMBER = "number";
	private static final String DEFAULT_CTRLSTRATEGY = "defaultctrlstrategy";
	/**
	 * Callback id shared by beforeClick, which opens the confirmation, and confirmCallBack, which
	 * matches on it to run the repair.
	 */
	private static final String CONFIRM_MODIFYCTRLSTRATEGY = "confirmModifyCtrlstrategy";
	private static final String CTRLSTRATEGY = "ctrlstrategy";
	private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
	private static final String APPSYSTEM = "appsystem";

	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * Only btnsave gets the click listener, so beforeClick runs just for that button; ctrlview
	 * uses this plugin's beforeF7Select.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 基础资料字段注册基础资料F7控件选择前事件监听器
		// F7控件选择前事件监听器 接口：kd.bos.form.field.events.BeforeF7SelectListener
		BasedataEdit ctrlview = this.getControl("ctrlview");
		ctrlview.addBeforeF7SelectListener(this);
		// 按钮增加点击监听器 接口：kd.bos.form.control.events.ClickListener
		Button button = this.getControl("btnsave");
		button.addClickListener(this);

		BasedataEdit solidifyObj = this.getControl("solidifyobj");
		// The lambda calls getSolidifyObjFilter on every F7 open, so the metadata query runs each
		// time rather than once.
		solidifyObj.addBeforeF7SelectListener(evt -> evt.addCustomQFilter(getSolidifyObjFilter()));
    }

	/**
	 * Only a change of basedataid is handled; clearing the field (null value) leaves the strategy
	 * options, app system and data type from the previous choice in place.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty pro = e.getProperty();

		if (BASEDATAID.equalsIgnoreCase(pro.getName())) {
			DynamicObject basedata = (DynamicObject) this.getModel().getValue(BASEDATAID);
			if (null == basedata) {
				return;
			}

			// 根据基础资料设置控制策略选项
			String entity = basedata.getString(NUMBER);
			// The combo options come first, then appsystem; setDatatype needs the app id found
			// here.
			setCtrlStrategy(entity);
			String appid = BizAppServiceHelp.getAppIdByFormNum(entity);
			this.getModel().setValue("appsystem", appid);
			// 数据类型
			this.setDatatype(appid);
			// 启用单据属性升级
			boolean isAbleUpgradeModel = BaseDataAutoUpgradeService.isAbleUpgradeModel(entity);
			// upgradestatus becomes 2 when the entity supports automatic model upgrade, otherwise
			// 1.
			if (isAbleUpgradeModel) {
				this.getModel().setValue("upgradestatus", "2");
			} else {
				this.getModel().setValue("upgradestatus", "1");
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// systemId comes from the caller's show parameter; when it is null, both ctrlview and
		// datatype are left unset.
		String systemId = (String) this.getView().getFormShowParameter().getCustomParam("systemId");
		String viewId = getViewSchemaByAppSystem(systemId);
		this.getModel().setValue("ctrlview", viewId);

		// 一次性设置基础资料F7过滤
		setBasedataFilter();
		setDatatype(systemId);
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");

		// 界面预置基础资料
		if (StringUtils.isNotEmpty(entityId)) {
			this.getModel().setValue(BASEDATAID, entityId);
			// A preset entity is locked so the user cannot switch it. The steps below repeat
			// propertyChanged's work except for upgradestatus.
			this.getView().setEnable(Boolean.FALSE, new String[] { BASEDATAID });
	
			DynamicObject basedata = (DynamicObject) this.getModel().getValue(BASEDATAID);
			if (null == basedata) {
				return;
			}
			setCtrlStrategy(basedata.getString(NUMBER));
			String appid = BizAppServiceHelp.getAppIdByFormNum(basedata.getString(NUMBER));
			this.getModel().setValue("appsystem", appid);
			
			setDatatype(appid);
		}
	}

	/**
	 * Reads the runtime entity metadata by form number and takes the ComboField keyed
	 * ctrlstrategy; if several match, the last one wins. It copies that field's items into
	 * defaultctrlstrategy, skipping some values. For example, values 1, 2, 5 and 6 on a tree
	 * entity with galaxy ultimate enabled leave only 5. With no such field, the combo keeps its
	 * current items.
	 */
	private void setCtrlStrategy(String entityID) {
		// 组织特征多版本 该字段移除“1-按组织+本级”,“6-按组织+所在分支”
		boolean isGalaxyUltimate = OrgUnitServiceHelper.isGalaxyUltimate();
		// 加载数据，获取控制方案字段内容
		MetadataReader reader = new MetadataReader();
		String formId = reader.loadIdByNumber(entityID, MetaCategory.Form);
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);
		List<EntityItem<?>> items = entityMetadata.getItems();
		
		// 控制方案字段
		ComboField comboField = null;
		for (EntityItem<?> item : items) {	
			if (CTRLSTRATEGY.equals(item.getKey())) {
				if (item instanceof ComboField) {
					comboField = (ComboField)item;
					comboField.getItems();
				}
			}
		}

		if (null != comboField) {
            ComboEdit defaultctrlstrategy = this.getControl(DEFAULT_CTRLSTRATEGY);
            ComboItem comboItem = new ComboItem();
            List<ComboItem> comboItems = new ArrayList<>(8);
            for (kd.bos.metadata.entity.commonfield.ComboItem item : comboField.getItems()) {
                LocaleString localeString = item.getCaption();
                String imageKey = item.getImageKey();
                String value = item.getValue();
            	// The galaxy check is evaluated first, so value 2 is tested for tree type only
            	// when value 1 or 6 was not already dropped.
            	if (isGalaxyUltimate && ("1".equals(value) || "6".equals(value))) {
            		// 组织特征多版本 1-按组织+本级，6-按组织+所在分支
            		continue;
            	} else if ("2".equals(value) && BaseDataCommonService.isTreeType(entityID)) {
					// 树形结构 不能使用层级控制
					continue;
				}
                // The item's own visibility flag is carried over unchanged.
                boolean itemVisible = item.isItemVisible();
				comboItem = new ComboItem(imageKey, localeString, value, itemVisible);
                comboItems.add(comboItem);
            }
            defaultctrlstrategy.setComboItems(comboItems);
        }
	}  	
	
	/**
	 * Collects entity numbers from the metadata database: non-template designs whose app has
	 * deploy status 2 and whose inherit path contains one of three fixed ids. It then removes
	 * every value already stored as fbasedataid in the default strategy table. That table is
	 * queried through the route key of bd_bddefctrlstrtgy, since it may live in a different
	 * database than the metadata.
	 */
	private void setBasedataFilter() {
		String sql = "select a.fnumber from t_meta_entitydesign a " +
				" left join t_meta_bizapp  app on a.Fbizappid =app.fid " +
				" where  a.fistemplate = '0' " +
				" and app.FDEPLOYSTATUS ='2' "+
				" AND (a.FINHERITPATH like '%6138b0d200000eac%'" +
				" or a.FINHERITPATH like '%ab7efc31000015ac%'" +
				" or a.FINHERITPATH like '%b0d31cea000006ac%')";
		Set<String> idSet = DB.query(DBRoute.meta, sql, null, (
				ResultSet rs) -> {
					Set<String> ids = new HashSet<>(16);
			while (rs.next()) {
				ids.add(rs.getString("fnumber"));
			}
			return ids;
		});
		
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
		String dbRouteKey  = entityType.getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		Set<String> excludeNumberet = DB.query(dbRoute, "select fbasedataid from T_BD_DefaultCtrlStrategy", null, (ResultSet rs) -> {
			Set<String> set = new HashSet<>(16);
			while (rs.next()) {
				set.add(rs.getString("fbasedataid"));
			}
			return set;
		});
		// Drops entities that already have a default strategy row, so the F7 offers only entities
		// still lacking one.
		idSet.removeIf(excludeNumberet::contains);
		BasedataEdit bde = this.getControl(BASEDATAID);
		bde.setQFilter(new QFilter("number", "in", idSet));
	}

	/**
	 * Handles the ctrlview F7 only. Without base data, it cancels with a tip. Otherwise it filters
	 * control views by the createorg field's org function: a blank function falls back to treetype
	 * 16, and a set function filters on that value, adding isdefault = 1 under galaxy ultimate. An
	 * entity without createorg gets no extra filter.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		DynamicObject basedata = (DynamicObject) this.getModel().getValue(BASEDATAID);
		if (null == basedata) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择基础资料", "DefCtrlStrtgyFormPlugin_0", BOS_BD_FORMPLUGIN));
			beforeF7SelectEvent.setCancel(true);  // 取消F7选择
		} else {
			// 查询关联管控视图(createorg)的管控视图编码
			String entityName = basedata.getString(NUMBER);
			Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entityName).getAllFields();
			OrgProp pro = (OrgProp) map.get("createorg");
			if (pro != null) {
				String orgFunc = pro.getOrgFunc();

			    ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			    listShowParameter.setCaption(ResManager.loadKDString("管控视图方案", "DefCtrlStrtgyFormPlugin_1", BOS_BD_FORMPLUGIN));
			    if (StringUtils.isEmpty(orgFunc)) {
					// 取默认包含视图
					listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("treetype", "=", "16"));
				} else {
					listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("treetype", "=", orgFunc));
					if (OrgUnitServiceHelper.isGalaxyUltimate()) {
						// 过滤默认控制方案
						listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isdefault", "=", "1"));
					}
				}
			}
		}
	}
	
	/**
	 * The selected base data's id is used as the entity name for the lookup. If any record of that
	 * entity has a ctrlstrategy equal to a single space, the save click is cancelled and a Yes/No
	 * confirmation opens. A Yes only repairs data; the save has to be clicked again, and it then
	 * passes once no blank rows remain.
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		DynamicObject basedata = (DynamicObject) this.getModel().getValue(BASEDATAID);
		if (null == basedata) {
			return;
		}		
		
		String entityId = basedata.getString("id");
		
		// 查询是否存在未设置管控策略的数据
		String selectProperties = "id";
		QFilter qFilter = new QFilter(CTRLSTRATEGY, "=", " ");
		QFilter[] qFilters = {qFilter};
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(entityId, selectProperties, qFilters);
		if (null != obj) {
			evt.setCancel(true);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_MODIFYCTRLSTRATEGY, this);
			this.getView().showConfirm(ResManager.loadKDString("该资料存在未设置管控策略的数据，系统将按照“全局共享”的控制策略修复数据，请确认？",
				"DefCtrlStrtgyFormPlugin_2", BOS_BD_FORMPLUGIN), MessageBoxOptions.YesNo, confirmCallBacks);
		}
	}

	/**
	 * The success notice is shown only after modifyCtrlstrategy returns; an exception there skips
	 * it.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		if (CONFIRM_MODIFYCTRLSTRATEGY.equals(callBackId)) {
			if (event.getResult() == MessageBoxResult.Yes) {
				modifyCtrlstrategy();
				this.getView().showSuccessNotification(ResManager.loadKDString("修复成功", "DefCtrlStrtgyFormPlugin_3", BOS_BD_FORMPLUGIN));
			}
		}
	}
	
	/**
	 * Loads the blank-strategy records before the update, because afterwards the same filter would
	 * match nothing. It then rewrites those rows with direct SQL against the entity's own table,
	 * located through its alias and DB route key. Finally, it passes the previously loaded records
	 * to baseDataAddnewHandler.
	 */
	private void modifyCtrlstrategy() {
		DynamicObject basedata = (DynamicObject) this.getModel().getValue(BASEDATAID);
		
		String entityId = basedata.getString("id");
			
		// 基础资料实体对象
		BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityId);
		String baseDataTableName = dt.getAlias();
		String dbRouteKey = dt.getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		
		QFilter qFilter = new QFilter(CTRLSTRATEGY, "=", " ");
		QFilter[] qFilters = {qFilter};
		Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(entityId, qFilters);
		// 转化为BaseDataServiceHelper.baseDataAddnewHandler需要的参数
		DynamicObject[] objs = new DynamicObject[objMap.size()];
		Collection<DynamicObject> objCol = objMap.values();
		Iterator<DynamicObject> iter = objCol.iterator();
		int i = 0;
		while (iter.hasNext()) {
			objs[i] = iter.next();
			i++;
		}

		StringBuilder modifySql = new StringBuilder();
		modifySql.append("update ").append(baseDataTableName).append(" set fctrlstrategy = ? ");
		modifySql.append(" where fctrlstrategy = ?");
		List<Object []> params = new ArrayList<>(1);
		// One parameter set: new strategy value 5, replacing rows whose strategy is a single
		// space.
		params.add(new Object[]{"5", " "});
		DB.executeBatch(dbRoute, modifySql.toString(), params);
		
		BaseDataServiceHelper.baseDataAddnewHandler(objs);
	}

	/**
	 * Returns the orgfunc of the business app with this id, or null when no id was passed.
	 */
	private String getViewSchemaByAppSystem(String appSystemId) {
		String viewId = null;
		if (appSystemId == null) {
			return viewId;
		} else {
			QFilter idfilter = new QFilter("id", "=", appSystemId);
			DynamicObject objsystem = QueryServiceHelper.queryOne("bos_devportal_bizapp", "name, orgfunc", new QFilter[]{ idfilter });
			viewId = objsystem.getString("orgfunc");
		}
		return viewId;
	}

    /**
     * Acts only on successful draft or save operations. The key is lower-cased, so DRAFT and Save
     * also match.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operResult = args.getOperationResult();
        if (operResult == null || !operResult.isSuccess()) {
            return;
        }
        String sOperation = args.getOperateKey();
        if (StringUtils.isBlank(sOperation)) {
            return;
        }
		String operationKey = sOperation.toLowerCase(Locale.ENGLISH);
		switch (operationKey) {
			case BILL_OPERATION_DRAFT:
			case BILL_OPERATION_SAVE:
			    DynamicObject basedata = (DynamicObject) this.getModel().getValue(BASEDATAID);
			    // The base data primary key is used as the cache key for every cache call below.
			    String entityType = (String)basedata.getPkValue();
				String baseDataCtrlPlugin = (String) this.getModel().getValue("plugin");
				// 更新基础资料控制插件
				BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPlugin);

				DynamicObject appsystem = (DynamicObject) this.getModel().getValue(APPSYSTEM);
				DynamicObject bizclould = appsystem.getDynamicObject("bizcloud");

				// Clears the strategy cache type, the entity's use range entries and its
				// BD_CTRL-prefixed entries so later reads pick up the saved strategy.
				String type = BaseDataCtrlCacheMrg.getType4CtrlStrgy();
				BaseDataCtrlCacheMrg.clearCache(type);
			    BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityType);
			    BaseDataCtrlCacheMrg.clearCacheWithPrefix("BD_CTRL", entityType);
			    
			    Map<String, String> data = new HashMap<>();
			    data.put("entityType", entityType);
			    data.put("clould", (String) bizclould.getPkValue());
			    // The parent receives the entity type plus the primary key of the app system's
			    // cloud.
			    this.getView().returnDataToParent(data);
				break;
			default:
				break;
		}
    }
    
    /**
     * Returns a filter limiting the solidify object F7 to entity numbers whose inherit path
     * contains a fixed marker.
     */
    private QFilter getSolidifyObjFilter() {
    	String sql = "select fnumber from t_meta_entitydesign where FINHERITPATH like '%360UHRKD8/UQ%';";
        List<String> solidifyObjs =  DB.query(DBRoute.meta, sql, (ResultSet rs) -> {
        	List<String> result = new ArrayList<>(10);
        	while (rs.next()) {
        		result.add(rs.getString("fnumber"));
        	}
			return result;
		});
        return new QFilter("number", "in", solidifyObjs);
    }

	/**
	 * Sets datatype to 1 when the business app's number is BASEDATA, otherwise 2; a null id leaves
	 * datatype unchanged.
	 */
	private void setDatatype(String appSystemId) {
		if (appSystemId == null) {
			return;
		} else {
			QFilter idfilter = new QFilter("id", "=", appSystemId);
			DynamicObject obj = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number", new QFilter[]{ idfilter });
			if ("BASEDATA".equals(obj.getString(NUMBER))) {
				this.getModel().setValue("datatype", Integer.valueOf(1));
			} else {
				this.getModel().setValue("datatype", Integer.valueOf(2));
			}
		}
	}
	
}
