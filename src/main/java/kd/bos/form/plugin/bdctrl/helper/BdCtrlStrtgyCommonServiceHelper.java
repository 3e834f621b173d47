/*
 * Helpers for the base-data control-strategy forms: they delete strategy records by view id, prune
 * or clear the entry rows of a loaded strategy object, test an id against a comma-separated list
 * in the page cache, and build a cached "propId:displayName" list of a base-data entity's
 * properties. loadBaseDataProp drives the last part. It looks up the entity's form id, collects
 * the visible form controls into a key map through loadFormMetaData, then walks every property
 * through the recursive loadProp, which filters by that map and prefixes entry properties with
 * their entry path. The result is stored under the entity name plus a suffix, and a non-blank
 * cached value short-circuits later calls.
 */
package kd.bos.form.plugin.bdctrl.helper;

import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IPageCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 基本资料属性控制策略Helper
 */
public class BdCtrlStrtgyCommonServiceHelper {
	private final static String PROP_ID = "id";
	/**
	 * Page cache key whose value is a comma-separated id list read by isInBdViewUpdateCache.
	 */
	private final static String PGCACHE_FOR_UPDATE_BDVIEW_ROWS = "forUpdateBdViewRows";
	private final static String ENTRY_ORGSTRTGY = "entryentity";
	private final static String SUBENTRY_FIELDSTRTGY = "subentry_fieldstrtgy";
	private final static String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";
	private final static String PROP_BASEDATAVIEW = "basedataview";
	/**
	 * Suffix appended to the base-data name to form the page cache key, so each entity gets its
	 * own cached property list.
	 */
	private final static String PAGECACHE_BDPROPLIST = "baseDataPropListCache";
	private final static String ENTITY_ENTITYFORM = "bos_entitymeta";
	private final static String PROP_NUMBER = "number";
	
	/**
	 * 根据BdView删除相应的BdCtrlStrtgy
	 * @param arrId：bdView的Id的集合
	 * @param name：查询标识
	 * @return：删除结果
	 */
	public static boolean deleteBdCtrlStrtgyByBdViewId(String[] arrId,String name){
		MainEntityType bdCtrlStrtgyType = EntityMetadataCache.getDataEntityType(ENTITY_BDCTRLSTRTGY);
		// Only the ids of strategies whose basedataview is one of arrId are fetched, since
		// deletion needs nothing else.
		DynamicObjectCollection doc = 
				QueryServiceHelper.query(name, ENTITY_BDCTRLSTRTGY, PROP_ID, 
						new QFilter[]{ new QFilter(PROP_BASEDATAVIEW,"in",arrId)},null);
		Long[] arrBdCtrlStrtgyId = new Long[doc.size()];
		for(int i = 0; i< doc.size(); i++){
			arrBdCtrlStrtgyId[i] = doc.get(i).getLong(PROP_ID);
		}
		// The method returns true whatever the delete yields; no result from this call is
		// inspected.
		DeleteServiceHelper.delete(bdCtrlStrtgyType, arrBdCtrlStrtgyId);
		return true;
	}
	
	/**
	 * 根据主控传过来的entryRow删除BDCtrlStrtgy
	 * @param entity：bdCtrlStrtgy的Dy
	 * @param arrId： 被点中的entryRow的Id
	 * @return：删除结果
	 */
	public static boolean deleteBdCtrlStrtgy(DynamicObject entity,String[] arrId){
		DynamicObjectCollection doc = entity.getDynamicObjectCollection(ENTRY_ORGSTRTGY);
		int entrySize = doc.size();
	    // Rows are visited from the end so that removing row i does not shift the indexes of rows
	    // still to be visited.
	    for (int i = entrySize - 1; i >= 0; i--) {
	        DynamicObject entry = doc.get(i);
	        // The cast assumes the entry id is stored as a Long.
	        Long entryId = (Long) entry.get(PROP_ID);
	        for (int j = 0; j < arrId.length; j++) {
	    		// Each selected id is parsed from its string form, so a non-numeric element raises
	    		// NumberFormatException.
	    		Long id = Long.parseLong(arrId[j]);
	            if (entryId.equals(id)) {
	                doc.remove(i);
	                // The row is gone after removal, so the remaining ids need not be compared
	                // with it.
	                break;
	            }
	        }
	    }
	    return true;
	}

	
	/**
	 * 清空策略实体分录及其子分录
	 * @param entityEntry
	 */
	public static void clearEntryEntity(DynamicObjectCollection entityEntry){
		int entityEntrySize = entityEntry.size();
	    // Both loops run backwards so removals do not shift the indexes still to be visited;
	    // sub-entries are emptied before their parent row is removed.
	    for (int i = entityEntrySize - 1; i >= 0; i--){
	        DynamicObject entryRow = entityEntry.get(i);
	        DynamicObjectCollection entitySubEntry  = entryRow.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
	        int subEntrySize = entitySubEntry.size();
	        for (int j = subEntrySize - 1; j >= 0; j--){
	        	entitySubEntry.remove(j);
	        }
        	entityEntry.remove(i);
	    }
	}

	
	/**
	 * 判断基础资料选中数据为基础资料被修改后带进来的数据
	 * @param id：已选中的基础资料项id
	 * @param pagecache：传递参数
	 * @return
	 */
	public static boolean isInBdViewUpdateCache(String id,IPageCache pagecache){
		//读取参数，与已选中的id比较
		String forUpdateRows = pagecache.get(PGCACHE_FOR_UPDATE_BDVIEW_ROWS);
		// A missing or empty cache value means no id can match, so the method returns false.
		if(StringUtils.isNotEmpty(forUpdateRows)){
			// Matching is exact per comma piece with no trimming: a cached "1, 2" does not match
			// id "2" because the piece is " 2".
			String[] arrUpdateRows = forUpdateRows.split(",");
			for(int i = 0; i < arrUpdateRows.length;i++){
				if(id.equals(arrUpdateRows[i])){
					return  true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 编译行数据，用","分割
	 * @param pIdep
	 * @param pLangTag
	 * @param pSbBdProp
	 * @param pIndex
	 * @param pDepcCount
	 * @param pPrefixId
	 * @param pPrefixName
	 * @param mapCtrlVisible
	 */
	public static boolean loadProp(IDataEntityProperty pIdep, String pLangTag, 
			StringBuilder pSbBdProp, int pIndex, int pDepcCount, String pPrefixId, String pPrefixName,HashMap<String,String> mapCtrlVisible) {
		//如果是分录标识，进入循环遍历
		if (pIdep instanceof EntryProp) {
			// An entry property adds nothing itself; it extends the id and name prefixes and
			// recurses into each child property, so nested entries chain their keys with dots.
			// Results of the recursive calls are not checked.
			EntryProp ep = (EntryProp) pIdep;
			String entryId = ep.getName();
			// The entry's display name in the request language is used, falling back to the entry
			// key when it is blank.
			String entryName = (String)ep.getDisplayName().get(pLangTag);
			if (entryName == null || entryName.trim().equals("")) {
				entryName = entryId;
			}
			DynamicObjectType dot = ep.getDynamicCollectionItemPropertyType();
			DataEntityPropertyCollection depc = dot.getProperties();
			int depcCount = depc.size();
			// Example: a top-level entry "entryentity" gets the prefix "entryentity", and an entry
			// "sub" nested inside it gets "entryentity.sub".
			if (pPrefixId == null || pPrefixId.trim().equals("")) {
				pPrefixId = entryId;
			} else {
				pPrefixId = pPrefixId + "." + entryId;
			}
			if (pPrefixName == null || pPrefixName.trim().equals("")) {
				pPrefixName = entryName;
			} else {
				pPrefixName = pPrefixName + "." + entryName;
			}
			for (int j = 0;j < depc.size();j++){
				IDataEntityProperty idep = (IDataEntityProperty) depc.get(j);
				loadProp(idep,pLangTag,pSbBdProp,j,depcCount,pPrefixId,pPrefixName,mapCtrlVisible);
			}
		}
		//不是分录，直接编译列数据
		else {
			//取属性名propId和显示名displayName
			DynamicProperty dp = (DynamicProperty) pIdep;
			String propId = dp.getName();
			// The id, any *_Id key, MultiLanguageText, seq, and keys absent from the
			// visible-control map return false without appending. A null key skips these checks.
			if (propId != null) {
				if (propId.equals("id")) {
					return false;
				}else if (propId.endsWith("_Id")) {
					return false;
				}else if (propId.equals("MultiLanguageText")) {
					return false;
				}else if (propId.equals("seq")) {
					return false;
				}else if (!mapCtrlVisible.containsKey(propId)){
					return false;
				}
			}
			String displayName = "";
			if (dp.getDisplayName() != null) {
				displayName = (String)dp.getDisplayName().get(pLangTag);
			}
			// When there is no display name for the language tag, the property key is shown
			// instead.
			if (displayName == null || displayName.trim().equals("")) {
				displayName = propId;
			}
			if (pPrefixId != null && !pPrefixId.trim().equals("")) {
				propId = pPrefixId + "." + propId;
			}
			if (pPrefixName != null && !pPrefixName.trim().equals("")) {
				displayName = pPrefixName + "." + displayName;
			}
			// Example: property "name" shown as "名称" inside entry "entryentity" shown as "分录"
			// appends "entryentity.name:分录.名称,".
			pSbBdProp.append(propId).append(":").append(displayName).append(",");
		}
		return true;
	}
	
	/**
	 * 缓存基础资料实体项集合
	 * @param baseDataName 名称
	 * @param pagecache 缓存
	 */
	public static void loadBaseDataProp(String baseDataName, IPageCache pagecache) {
		String cache = pagecache.get(baseDataName + PAGECACHE_BDPROPLIST);
		// A non-blank cached list ends the call; a blank one is rebuilt.
		if (cache != null && cache.trim().length() != 0){
			return;
		}
		MainEntityType met = EntityMetadataCache.getDataEntityType(baseDataName);
		// 获取基础资料的动态表单Id
		String baseDataId = queryBaseDataIdByName(baseDataName);
		DataEntityPropertyCollection depc = met.getProperties();
		StringBuilder sbBdProp = new StringBuilder();
		// 获取多语言标识
		String langTag = RequestContext.get().getLang().getLangTag();
		// The request locale tag, such as "zh-CN", becomes "zh_CN" before loadProp uses it to look
		// up display names.
		langTag = langTag.replaceAll("-", "_");
		int depcCount = depc.size();
		String prefixId = "";
		String prefixName = "";
		//查询已显示的动态表单字段，从而做相应的动态过滤
		HashMap<String,String> mapCtrlVisible = new HashMap<String,String>();		
		// The visible-control map must be filled before the property walk, because loadProp drops
		// every key not found in it.
		loadFormMetaData(mapCtrlVisible,baseDataId);
		for (int i = 0; i < depcCount; i++) {
			IDataEntityProperty idep = (IDataEntityProperty) depc.get(i);
			loadProp(idep, langTag, sbBdProp, i, depcCount, prefixId, prefixName,mapCtrlVisible);
		}
		String strBdProp = sbBdProp.toString();
		// The trailing comma from the last appended pair is removed. If nothing was appended, an
		// empty string is stored, and the next call rebuilds it because blank values are not
		// treated as cached.
		if (strBdProp.endsWith(",")) {
			strBdProp = strBdProp.substring(0, strBdProp.length() - 1);
		}
		pagecache.put(baseDataName + PAGECACHE_BDPROPLIST, strBdProp);
	}
	
	/**
	 * 通过名称查询基础资料的id
	 * @param baseDataName 名称
	 * @return
	 */
	private static String queryBaseDataIdByName(String baseDataName) {
		ORM orm = ORM.create();
		// The entity-meta row whose number equals the base-data name supplies the form id. Its id
		// is cast to String.
		DynamicObject dyObj = orm.queryOne(ENTITY_ENTITYFORM, PROP_ID, new QFilter[] { 
				new QFilter(PROP_NUMBER, "=", baseDataName) });
		String baseDataId = (String) dyObj.get(PROP_ID);
		return baseDataId;
	}

	/**
	 * 载入动态表单实体
	 * @param mapCtrlVisible
	 * @param formId
	 */
	private static void loadFormMetaData(HashMap<String,String> mapCtrlVisible,String formId){
		MetadataReader reader = new  MetadataReader(false);
		// The form layout is read by the id from queryBaseDataIdByName, and its control list
		// supplies the visible field keys.
		FormMetadata fmd = (FormMetadata)reader.readMeta(formId, MetaCategory.Form);	
		List<ControlAp<?>> listCtrlAp = fmd.getItems();		 
		for (ControlAp<?> ctrlAp : listCtrlAp){
				// Containers and buttons are not data fields, so they never enter the map.
				if ((ctrlAp instanceof ContainerAp) || (ctrlAp instanceof ButtonAp)){
					continue;
				}
			String ctrlKey = ctrlAp.getKey();
			String ctrlVisible = ctrlAp.getVisible();
				// Only controls whose visible setting contains "view" are kept. loadProp checks
				// only the map's keys.
				if (!ctrlVisible.contains("view")){
					continue;
				}
				mapCtrlVisible.put(ctrlKey, ctrlVisible);
		}		
	}
}
