/*
 * Builds the list for the subordinate data query of a service organization: the entity number and
 * the starting organization come in as custom show parameters. The shown rows are limited to base
 * data visible to that organization and every subordinate one. getOrgIds resolves that
 * organization set once and caches it, and getCommonFilter turns it into the base data filter.
 * Search text is stored as JSON in the page cache so that LowerDataQueryProvider can rebuild the
 * same filters when it counts rows.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 服务组织-下属数据查询
 * 
 */
public class LowerDataQueryPlugin extends AbstractListPlugin implements SearchEnterListener {

	public static final String BASEDATAUSEREGSUFFIX = "UseReg";

	public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";

	public static final String ENTITYNUMBER = "entityNumber";

	public static final String USEORGID = "useOrgId";

	private static final String KEY_SEARCH_FIELD = "search_filed";

	//当前组织及其下属组织

	private Set<Long> orgIds = null;

	@Override
	public void initialize() {
		final BillList billList = this.getControl("billlistap");
		final FormShowParameter parameter = this.getView().getFormShowParameter();
		final String entityNumber = (String) parameter.getCustomParam(ENTITYNUMBER);
		billList.setBillFormId(entityNumber);
		//设置数据提供
		billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new LowerDataQueryProvider(entityNumber)));
		//动态列添加
		billList.addCreateListColumnsListener(beforeCreateListColumnsArgs -> {
			if(BaseDataCommonService.isOtherMasterIdType(entityNumber)) {
				beforeCreateListColumnsArgs.getListColumn("name").setVisible(0);
				beforeCreateListColumnsArgs.getListColumn("number").setVisible(0);
			}else {
				beforeCreateListColumnsArgs.getListColumn("masterid.name").setVisible(0);
				beforeCreateListColumnsArgs.getListColumn("masterid.number").setVisible(0);
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object org = parameter.getCustomParam(USEORGID);
		final String entity = (String) parameter.getCustomParam(ENTITYNUMBER);
		// Without a starting organization no filter can be built, so the list gets no organization
		// filter.
		if (StringUtils.isBlank(org)) {
			this.getView().showErrorNotification(ResManager
					.loadKDString("业务组织类型异常", "LowerDataQueryPlugin_0", "bos-bd-formplugin"));
			return;
		}
		final BillList billList = this.getControl("billlistap");
		billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new LowerDataQueryProvider(entity)));
		QFilter commonFilter = getCommonFilter(entity);
		billList.getFilterParameter().getQFilters().add(commonFilter);
		billList.clearSelection();
	}


	/**
	 * Lazily resolves and caches the organization set. The useOrgId parameter must hold a value
	 * that Long.valueOf can parse from its text, else this throws.
	 */
	private Set<Long> getOrgIds() {
		if (this.orgIds == null) {
			FormShowParameter parameter = this.getView().getFormShowParameter();
			Object org = parameter.getCustomParam(USEORGID);
			final String entity = (String) parameter.getCustomParam(ENTITYNUMBER);
			this.orgIds = getAllCuSubordinateOrgIds(Long.valueOf(org.toString()), entity);
		}
		return this.orgIds;
	}
	
	@Override
	public void registerListener(EventObject e) {
		Search search = this.getControl("searchap");
		search.addEnterListener(this);
		//设置数据提供
		String entity = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
		final BillList billList = this.getControl("billlistap");
		billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new LowerDataQueryProvider(entity)));
		
	}

	/***
	 * 重写搜索方法
	 */
	public void search(SearchEnterEvent event) {
		final String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
		Set<Long> subordinateOrgIds = getOrgIds();
		// With no organizations the current filter is left unchanged and the list is not
		// refreshed.
		if (CollectionUtils.isEmpty(subordinateOrgIds)) {
			// 不展示数据
			return;
		}
		final BillList billList = this.getControl("billlistap");
		billList.setBillFormId(entityNumber);
		QFilter commonFilter = getCommonFilter(entityNumber);
		List<Map<String, Object>>  searchFields = event.getSearchFields();
		// The cached copy lets the count provider apply the same search later. Clearing it on an
		// empty search stops an old search from narrowing the count.
		if(null != searchFields && !searchFields.isEmpty()) {
			//缓存搜索值
			this.getPageCache().put(KEY_SEARCH_FIELD, SerializationUtils.toJsonString(searchFields));
		}else {
			this.getPageCache().remove(KEY_SEARCH_FIELD);
		}
		QFilter orFilter = getSearchFilter(entityNumber, event.getSearchFields());
		// Search conditions narrow the organization filter and never replace it.
		if(null != orFilter) {
			billList.setFilter(commonFilter.and(orFilter));
		}else {
			billList.setFilter(commonFilter);
		}
		billList.clearSelection();
		billList.refresh();
	}

	/***
	 * 获取基本过滤
	 * @param entity
	 * @return
	 */
	private QFilter getCommonFilter(String entity) {
		Set<Long> subordinateOrgIds = getOrgIds();
		// 获取初始化的过滤字段
		return BaseDataServiceHelper.getBaseDataFilter(entity, new ArrayList(subordinateOrgIds), false);
	}

	/***
	 * 获取搜素过滤条件
	 * @param entityNumber
	 * @param searchFields
	 * @return
	 */
	private QFilter getSearchFilter(String entityNumber, List<Map<String, Object>> searchFields) {
		if(null != searchFields && !searchFields.isEmpty()) {
			QFilter orFilter = null;
			boolean isOtherMasterIdType = BaseDataCommonService.isOtherMasterIdType(entityNumber);
			for (Map<String, Object> map : searchFields) {
				// Each entry carries a list of field names and a list of search texts.
				List<String> filedList = (List<String>) map.get("fieldName");
				List<String> textList = (List<String>) map.get("value");
				String filelistStr = SerializationUtils.toJsonString(filedList);
				String textlistStr = SerializationUtils.toJsonString(textList);
				// These two cache keys are written on each entry, so only the last entry's lists
				// remain.
				this.getPageCache().put("filedList", filelistStr);
				this.getPageCache().put("searchfiled", textlistStr);
				for (String filed : filedList) {
					if(isOtherMasterIdType) {
						// Entities keyed by another master id hold number and name on masterid, so
						// plain field names are redirected there.
						if("number".equals(filed)) {
							filed = "masterid.number";
						}
						if("name".equals(filed)) {
							filed = "masterid.name";
						}
					}
					// Each field is paired with each text and all pairs are OR-ed. Example: fields
					// [number, name] and text ["a"] give number like %a% OR name like %a%.
					for (String s : textList) {
						if(null == orFilter) {
							orFilter = new QFilter(filed, "like", "%" + s + "%");
						}
						QFilter filter = new QFilter(filed, "like", "%" + s + "%");
						orFilter = QFilter.or(orFilter, filter);
					}
				}
			}
			return orFilter;
		}
		return null;
	}

	/**
	 * 获取所有下级组织的ids，包含自己
	 * @param currentOrgId 当前业务组织
	 * @param entity 当前实体
	 * @return
	 */
	private Set<Long> getAllCuSubordinateOrgIds(Long currentOrgId, String entity){
		// An entity without a control view has no organization tree, so the empty set returned
		// here means search shows nothing.
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
		if(null == ctrlView) {
			return Collections.emptySet();
		}
		AssignQueryService service = new AssignQueryService(entity);
		Set<Long> result = service.getAllCuSubordinateOrgIds((Long)ctrlView.getPkValue(), currentOrgId);
		// The service returns only subordinates, so the starting organization is added to include
		// its own data.
		result.add(currentOrgId);
		return result;
	}

	/***
	 * 根据缓存的搜索值获取搜索过滤条件
	 * @return
	 */
	private QFilter getSearchFilter(String entity) {
		// Rebuilds the search filter from the JSON cached by search(); a blank cache means no
		// search condition.
		String value = this.getPageCache().get(KEY_SEARCH_FIELD);
		if(StringUtils.isBlank(value)) {
			return null;
		}
		List<Map<String, Object>> searchFields = SerializationUtils.fromJsonStringToList(value, Map.class);
 		return getSearchFilter(entity, searchFields);
	}

	/**
	 * 下属数据查询提供
	 */
	private class LowerDataQueryProvider extends ListDataProvider {

		private String entity;

		LowerDataQueryProvider(String entity){
			this.entity = entity;
		}

		public int getRealCount() {
			return getCount();
		}

		@Override
		public void setQueryBuilder(QueryBuilder queryBuilder) {
			// Turns off the builder's exceed-max-count flag before the builder is stored.
			queryBuilder.setExceedMaxCount(false);
			super.setQueryBuilder(queryBuilder);
		}

		/**
		 * The maximum is the real filtered count, the same value getRealCount returns.
		 */
		public int getMaxCount() {
			return getCount();
		}

		private int getCount(){
			QueryBuilder queryBuilder = getQueryBuilder();
			// Copies the builder's filters into a mutable list so the organization filter can be
			// appended.
			List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
			QFilter commonFilter = getCommonFilter(entity);
			QFilter orFilter = getSearchFilter(entity);
			if(null != orFilter) {
				commonFilter.and(orFilter);
			}
			filters.add(commonFilter);
			// Writes the extended filter array back into the builder before counting.
			queryBuilder.setFilters(filters.toArray(new QFilter[0]));
			return CountQuery.getCount(queryBuilder);
		}
	}

}
