/*
 * Form plugin for inspecting base data usage bitmaps. Query takes the selected organisation and
 * entity name, asks the query engine for the bit indexes that organisation may use, and loads the
 * entity records carrying those indexes. It then resolves the names of their creating
 * organisations in one query and rebuilds the entry grid from the results. The clear-cache button
 * removes the cached bitmap for the same entity and organisation pair.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 *基础资料位图查询插件
 *
 */
public class BaseDataBitQueryPlugin extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(BaseDataBitQueryPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
		addClickListeners("query");
		addClickListeners("btnclearcache");
	}
	
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control control = (Control)evt.getSource();
        if ("query".equals(control.getKey())){
        	queryBit();
        }else if("btnclearcache".equals(control.getKey())) {
        	// Both the entity name and the organisation must be chosen; otherwise the click does
        	// nothing.
        	Object entity = this.getModel().getValue("entity");
        	Object object = this.getModel().getValue("org");
        	if (null == object || null == entity) {
        		return;
        	}
        	DynamicObject org = (DynamicObject)object;
        	Long orgId = (Long)org.getPkValue();
        	BaseDataUseRelUpdateEngine.removeRelBitCache(entity.toString(), orgId);
        	this.getView().showSuccessNotification("clear bit cache success.");
        }
    }
    
    private void queryBit()
    {
    	Object object = this.getModel().getValue("org");
    	Object entity = this.getModel().getValue("entity");
    	IDataModel model = this.getModel();
    	if (null == object || null == entity) {
    		model.deleteEntryData("entry");
    		return;
    	}
    	
    	DynamicObject org = (DynamicObject)object;
    	Long orgId = (Long)org.getPkValue();
    	
    	// If the engine throws, the error is logged and indexes stays null, so the grid is cleared
    	// below as if nothing matched.
    	List<Integer> indexes = null;
    	try {
    		indexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(orgId, entity.toString());
    	}catch (Exception e) {
    		logger.error("查询位图数据异常", e);
    	}
    	
    	if (CollectionUtils.isEmpty(indexes)) {
    		model.deleteEntryData("entry");
    		return;
    	}
    	//select
    	final QFilter[] filters = {new QFilter("bitindex", "in", indexes)};
    	DynamicObjectCollection collection = QueryServiceHelper.query(entity.toString(), "number,name,bitindex,createorg", filters);
    	if (CollectionUtils.isEmpty(collection)) {
    		model.deleteEntryData("entry");
    		return;
    	}
    	
    	List<Long> orgIds = new ArrayList<>(10);
    	// createorg may come back as a DynamicObject or as a raw id value, so both forms are
    	// turned into a Long.
    	for (DynamicObject dynamicObject : collection) {
    		Object createOrg = dynamicObject.get("createorg");
    		if (createOrg instanceof DynamicObject) {
    			orgIds.add((Long)((DynamicObject)createOrg).getPkValue());
    		}else {
    			orgIds.add(Long.valueOf(createOrg.toString()));
    		}
    	}
    	// A single query resolves the names of all creating organisations, rather than one lookup
    	// per row.
    	Map<Long, String> orgName = getOrgName(orgIds);
    	
    	//set value
    	model.deleteEntryData("entry");
    	
    	// New rows are built from the entry's own item type and added straight to the entry
    	// collection. The cache and view are then refreshed explicitly so the grid shows them.
    	EntryProp entryProp = (EntryProp) model.getDataEntityType().getProperty("entry");
        EntryType entryType = (EntryType) entryProp.getItemType();
        DynamicObjectCollection doc = model.getEntryEntity("entry");
    	for (DynamicObject baseData : collection) {
    		DynamicObject dynamicObject = new DynamicObject(entryType);
    		dynamicObject.set("number", baseData.get("number"));
    		dynamicObject.set("bit", baseData.get("bitindex"));
    		dynamicObject.set("name", baseData.get("name"));
    		Object createOrg = baseData.get("createorg");
    		dynamicObject.set("createorg", createOrg);
    		if (createOrg instanceof DynamicObject) {
    			Long createOrgId = (Long)((DynamicObject)createOrg).getPkValue();
    			dynamicObject.set("orgid", createOrgId);
    			// An organisation missing from the name map leaves createorgname null while orgid
    			// is still set.
    			dynamicObject.set("createorgname", orgName.get(createOrgId));
    		}else {
    			Long createOrgId = Long.valueOf(createOrg.toString());
    			dynamicObject.set("orgid", createOrgId);
    			dynamicObject.set("createorgname", orgName.get(createOrgId));
    		}
    		doc.add(dynamicObject);
		}
    	getModel().updateEntryCache(doc);
    	getView().updateView("entry");
    }
    
    private Map<Long, String> getOrgName(List<Long> orgIds) {
    	// Maps each organisation id to its name. Ids not found in bos_org are simply absent from
    	// the map.
    	DynamicObjectCollection collection = QueryServiceHelper.query("bos_org", "id, name", new QFilter[] {new QFilter("id", "in", orgIds)});
    	Map<Long, String> map = new HashMap<>(16);
    	for (DynamicObject org: collection) {
    		Long orgId = org.getLong("id");
    		String name = org.getString("name");
    		map.put(orgId, name);
    	}
    	return map;
    }

}
