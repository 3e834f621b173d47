/*
 * Dialog plugin that lets a user set, for each field of one base data type, whether it may be
 * shared and whether it may be modified, then passes the settings back to the calling form. When
 * the model is created it clears the entryentity grid and fills it from the first source
 * available: a previous result string passed as FOLDDATA, the detail rows stored for the strategy
 * entry id in T_BD_CtrlStgyFieldDtl, or the field configuration records in bd_ctrlstgyfieldcfg for
 * that base data. Changing a row's share flag locks or unlocks its modify flag. The OK button
 * turns the grid back into the same ';' and '-' separated string that the FOLDDATA branch parses.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 字段控制策略转换弹框
 */
public class BDCtrlStrategeDetailDialog extends AbstractFormPlugin {
	/**
	 * 入参：自定义参数
	 */
	//字段控制策略字段控制策略id
	public static final String FENTRYID = "fentryid";
	//基础数据名称
	public static final String FBASEID = "FBASEID";
	//应用组织id
	public static final String FORGID = "FOrgId";
	//应用组织id
	public static final String FCURRENTORGID = "currentOrg";
	//数据常量
	public static final String FOLDDATA = "FOLDDATA";
	//数据常量
	private static final  String PROP_FIELDSTRTGY_ID = "detailid";
	//数据常量
	private static final  String PROP_FIELDNUMBER = "fieldname";
	//数据常量
	private static final  String PROP_ISALLOWSHARE = "isallowshare";
	//数据常量
	private static final  String PROP_ISALLOWUPDATE = "isallowmodify";
	//数据常量
	private static final  String PROP_CNAME = "cname";
	//数据常量
	private static final  String PROP_NUMBER = "number";
	//数据常量
	private static final  String PROP_NAME = "name";
	// 基础资料属性列表的页面缓存键后缀
	private static final  String PAGECACHE_BDPROPLIST = "baseDataPropListCache";
	//基础资料控制策略字段配置表
	private static final  String ENTITY_CTRLSTGYFIELDCFG = "bd_ctrlstgyfieldcfg";
	//字段控制策略层分录主表
	private static final  String MAIN_LIST = "entryentity";
	//已加载完数据标识
	public static final String LOADED = "DATA_LOADED";
	
	/**
	 * Only the OK button is registered for clicks here; click() tells buttons apart by key.
	 */
	@Override
    public void initialize(){
        this.addClickListeners(new String[]{"btnok"});
    }
	
    @Override
    public void afterCreateNewData(EventObject e)
    {
    	//获取下层字段控制策略树形传过来的根上策略id
    	Object entryId = this.getView().getFormShowParameter().getCustomParams().get(FENTRYID);
    	//获取下层字段控制策略树形传过来的根上基础资料id
    	Object baseId = this.getView().getFormShowParameter().getCustomParams().get(FBASEID);
    	//获取下层字段控制策略树形传过来建模组织id
    	Object orgId = this.getView().getFormShowParameter().getCustomParams().get(FORGID);
		// Without an organisation id the method returns before the grid is cleared, so no rows are
		// loaded or removed.
		if(orgId == null)
		{
			return;
		}
		// The base data id parameter is cast to String and used as the base data name both for the
		// display-name lookup and for the fallback seeding.
		String basedataName = (String) baseId;
		//获取名称字段map
    	Map<String, String> proMap = getProMap(basedataName); 
    	//清理分录
    	cleanAllEntry();
    	//获取browser上一次的字段策略树形结构
    	Object oldData = this.getView().getFormShowParameter().getCustomParams().get(FOLDDATA);
    	// The grid has just been emptied, so rows appended below start at index 0 and each loop
    	// index equals its row index. A previous result string takes priority over stored detail
    	// rows.
    	if(oldData != null)
    	{
    		String lastRule = (String) oldData;
    		// An empty string yields no rows instead of one malformed entry. Entries are separated
    		// by ';'.
    		String[] fieldArray = lastRule.isEmpty() ? new String[0] : lastRule.split(";");
    		for(int i =0;i<fieldArray.length;i++)
    		{
    			// Each entry looks like number:code-allowshare:true-allowupdate:false. Splitting
    			// on '-' gives three parts, and the text after ':' in each is the value, here
    			// code, true and false.
    			String[] field = fieldArray[i].split("-");
    			String numberValue = field[0].split(":")[1];
    			String allowShare = field[1].split(":")[1];
    			String allowUpdate = field[2].split(":")[1];
				// createNewEntryRow appends a row. The index is then taken as row count minus one,
				// which is the row just appended. Every fill loop in this class uses the same
				// pattern.
				int currentRow = this.getModel().createNewEntryRow(MAIN_LIST);
				currentRow = this.getModel().getEntryRowCount(MAIN_LIST);
				currentRow = currentRow-1;
				// The display name comes from the config map, so a number missing from it leaves
				// cname null. The share and modify values are written as the parsed strings.
				this.getModel().setValue(PROP_CNAME, proMap.get(numberValue), currentRow);
				this.getModel().setValue(PROP_FIELDNUMBER, numberValue, currentRow);
				this.getModel().setValue(PROP_ISALLOWSHARE, allowShare, currentRow);
				this.getModel().setValue(PROP_ISALLOWUPDATE, allowUpdate, currentRow);
    		}
    	}
    	else 
    	{
    		//查找上层传过来的上层策略数据
        	if(entryId != null && !StringUtils.isEmpty(entryId.toString().trim())) {
        		//根据字段控制策略查询字段控制策略明细
        		final String sql="select fdetailId,ffieldnumber,fisallowshare,fisallowupdate from T_BD_CtrlStgyFieldDtl where FENTRYID = ? order by fseq asc";
        		// Reads the detail rows of the strategy entry in fseq order. Each row becomes a
        		// map keyed by this form's property names, so the loop below can copy the values
        		// by key.
        		List<Map<String, Object>> docFieldStrtgy = 
        				DB.query(DBRoute.basedata, sql, new Object[]{entryId}, new ResultSetHandler<List<Map<String, Object>>>() {
        			@Override
        			public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
        				List<Map<String, Object>> result = new ArrayList<>(16);
        				while (rs.next()) {
        					Map<String, Object> map = new HashMap<>();  
        					map.put(PROP_FIELDSTRTGY_ID, rs.getObject("fdetailId"));//id
        					map.put(PROP_FIELDNUMBER, rs.getObject("ffieldnumber"));//字段number
        					map.put(PROP_ISALLOWSHARE, rs.getObject("fisallowshare"));//是否允许共享
        					map.put(PROP_ISALLOWUPDATE, rs.getObject("fisallowupdate"));//是否允许修改
        					result.add(map);
        				}
        				return result;
        			}
        		});
	    		// When the entry has no stored details, or no entry id was passed, the grid is
	    		// seeded from the field configuration instead.
	    		if(docFieldStrtgy != null && docFieldStrtgy.size() > 0) {
	    			for(int i =0;i<docFieldStrtgy.size();i++) {
	    				int currentRow = this.getModel().createNewEntryRow(MAIN_LIST);
	    				currentRow = this.getModel().getEntryRowCount(MAIN_LIST);
	    				currentRow = currentRow-1;
	    				this.getModel().setValue(PROP_FIELDSTRTGY_ID, docFieldStrtgy.get(i).get(PROP_FIELDSTRTGY_ID), currentRow);//明细id
	    				this.getModel().setValue(PROP_CNAME, proMap.get(docFieldStrtgy.get(i).get(PROP_FIELDNUMBER)), currentRow);//基础资料名称
	    				this.getModel().setValue(PROP_FIELDNUMBER, docFieldStrtgy.get(i).get(PROP_FIELDNUMBER), currentRow);//基础资料编码
	    				// The share flag counts as set only when the column value equals the
	    				// String "1". The raw column value is still what goes into the grid.
	    				boolean isAllowShare = "1".equals(docFieldStrtgy.get(i).get(PROP_ISALLOWSHARE));//是否允许共享
	    				this.getModel().setValue(PROP_ISALLOWSHARE, docFieldStrtgy.get(i).get(PROP_ISALLOWSHARE), currentRow);
	    				this.getModel().setValue(PROP_ISALLOWUPDATE, docFieldStrtgy.get(i).get(PROP_ISALLOWUPDATE), currentRow);
	    				// Applies the share/modify lock to row i right after loading. Because the
	    				// argument is a Boolean, false forces modify to false and disables it, and
	    				// true enables it.
	    				setRowRule(PROP_ISALLOWSHARE,isAllowShare,isAllowShare,i);
	    			}
	    		}else {
	    			handleBaseData(basedataName);
	    		}
        	}else {
           	    handleBaseData(basedataName);
        	}	
    	}
    }
    
    /**
     * Builds a map from field number to display name using the cached bd_ctrlstgyfieldcfg records
     * for this base data. The map is empty when no record matches, and a repeated number keeps the
     * last name seen.
     */
    private Map<String, String> getProMap(String basedataName)
    {
    	Map<String, String> proMap = new HashMap<>(16);
    	final String selectProperties = "name ,number ,isallowshare ,isallowupdate";
        final QFilter[] filters = {new QFilter("basedata", "=", basedataName)};
        
        Map<Object, DynamicObject> dots = BusinessDataServiceHelper.loadFromCache(ENTITY_CTRLSTGYFIELDCFG, 
        		selectProperties,  filters);
        if (null == dots || dots.size() == 0)
        {
        	return proMap;
        }
        
        String proNumber = null;
        String proName = null;
        for (final DynamicObject dot : dots.values()) {
        	proNumber = dot.getString(PROP_NUMBER);
        	proName = dot.getString(PROP_NAME);
        	proMap.put(proNumber, proName);
        }        
		return proMap;
    }
    
    /**
     * Only the first entry of the change set is read, so a change touching several rows applies
     * the rule to the first of them alone.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String propName = e.getProperty().getName();
        //新值
        Object newValue = e.getChangeSet()[0].getNewValue();
        //老值
        Object oldValue = e.getChangeSet()[0].getOldValue();
        //改变行
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        //是否可配置
        if(PROP_ISALLOWSHARE.equals(propName) || PROP_ISALLOWUPDATE.equals(propName) ){
        	setRowRule(propName,newValue,oldValue,rowIndex);
        }
    }
    
    /**
     * Acts only on the share property when its new value is a Boolean; oldValue is not used.
     * Example: unticking share on row 2 sets isallowmodify on row 2 to false and disables that
     * cell. Ticking it again re-enables the cell but leaves the modify value as it is.
     */
    private void setRowRule(String propName,Object newValue,Object oldValue,int rowIndex) {
        if(PROP_ISALLOWSHARE.equals(propName) && newValue instanceof Boolean){
            if(!(boolean)newValue){
                //不允许共享时，同步设置不允许修改
                this.getModel().setValue(PROP_ISALLOWUPDATE, newValue, rowIndex);
                //不可操作
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{PROP_ISALLOWUPDATE});
            }else{
                //可设置
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{PROP_ISALLOWUPDATE});
            }
        }
    }
    
    /**
     * Adds one grid row per bd_ctrlstgyfieldcfg record for the base data, with no detail id,
     * taking name, number and both flags from the record. Nothing is added when no record matches.
     */
    private void handleBaseData(final String basedataName)
    {
    	final String selectProperties = "name ,number ,isallowshare ,isallowupdate";
        final QFilter[] filters = {new QFilter("basedata", "=", basedataName)};
        
        final DynamicObject[] dots = BusinessDataServiceHelper.load(ENTITY_CTRLSTGYFIELDCFG, 
        		selectProperties,  filters);
        if (null == dots || dots.length == 0)
        {
        	return;
        }
        //查找初始化
        for (final DynamicObject dot : dots) {
			int currentRow = this.getModel().createNewEntryRow(MAIN_LIST);
			currentRow = this.getModel().getEntryRowCount(MAIN_LIST);
			currentRow = currentRow-1;
			this.getModel().setValue(PROP_FIELDSTRTGY_ID, null, currentRow);//明细id
        	//基础资料名称
			this.getModel().setValue(PROP_CNAME, dot.get(PROP_NAME), currentRow);
			//基础资料编码
			this.getModel().setValue(PROP_FIELDNUMBER, dot.get(PROP_NUMBER), currentRow);
			//是否允许共享
			this.getModel().setValue(PROP_ISALLOWSHARE, dot.get(PROP_ISALLOWSHARE), currentRow);
			//是否允许修改
			this.getModel().setValue(PROP_ISALLOWUPDATE, dot.get("isallowupdate"), currentRow);
		} 	
    }
    
    private void handleMetaData(final Object baseId)
    {
    	final String basedataName = (String) baseId;
    	//初始化分录
    	initialSubEntry(basedataName);
    }
    
    /**
     * Fills rows from a page-cache string stored under the base data name plus the suffix
     * constant, written as number:name pairs separated by commas. A pair without exactly two parts
     * is skipped, and each added row starts with share on and modify off.
     */
    private void initialSubEntry(String basedataName)
    {
    	String strBdProp = getPageCache().get(basedataName + PAGECACHE_BDPROPLIST);
		if (StringUtils.isEmpty(strBdProp)) 
		{
			return;
		}
		String[] arrFields = strBdProp.split(",");
		//选中行
        EntryGrid eg = (EntryGrid) this.getView().getControl(MAIN_LIST);
        // 当前选中行
        eg.getEntryState().getSelectedRows();
		for (int i = 0; i < arrFields.length; i++)
		{
			String[] filedArray = arrFields[i].split(":");
			if (filedArray.length != 2) {
				continue;
			}
			int currentRow = this.getModel().createNewEntryRow(MAIN_LIST);
			currentRow = this.getModel().getEntryRowCount(MAIN_LIST);
			currentRow = currentRow-1;
			this.getModel().setValue(PROP_FIELDSTRTGY_ID, null, currentRow);//明细id
        	//基础资料名称
			this.getModel().setValue(PROP_CNAME, filedArray[1], currentRow);
			//基础资料编码
			this.getModel().setValue(PROP_FIELDNUMBER, filedArray[0], currentRow);
			//是否允许共享
			this.getModel().setValue(PROP_ISALLOWSHARE, true, currentRow);
			//是否允许修改
			this.getModel().setValue(PROP_ISALLOWUPDATE, false, currentRow);
		}
    }    
    
    private void cleanAllEntry() 
    {
    	this.getModel().deleteEntryData(MAIN_LIST);
    }
    
    /**
     * Returns the caller's itemId, metaType, propertyName and strategy entry id together with the
     * grid as a string, then closes the dialog.
     */
    private void closeAndreturnData()
    {
    	Map<String, Object> para = new HashMap<>();
    	//对应上一层字段id
    	para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
    	//基础资料元数据类型
    	para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
    	//第二层字段
    	para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
    	//上层控制策略id
    	Object entryId = this.getView().getFormShowParameter().getCustomParams().get(FENTRYID);
    	para.put(FENTRYID, entryId);
    	int rowNumber = this.getModel().getEntryRowCount(MAIN_LIST); 
    	StringBuilder sb = new StringBuilder();
    	// Example: rows (code, true, false) and (name, false, false) give
    	// number:code-allowshare:true-allowupdate:false;number:name-allowshare:false-allowupdate:false.
    	// This is the format afterCreateNewData parses from FOLDDATA.
    	for(int i =0;i<rowNumber;i++)
    	{
    		if(i!=0)
    		{
    			sb.append(";");
    		}
    		sb.append("number:").append(this.getModel().getValue(PROP_FIELDNUMBER,i)).append("-");
    		sb.append("allowshare:").append(this.getModel().getValue(PROP_ISALLOWSHARE,i)).append("-");
    		sb.append("allowupdate:").append(this.getModel().getValue(PROP_ISALLOWUPDATE,i));
        }
    	// The result string is stored under the organisation id itself as key, and the same id is
    	// also put under currentOrg. A missing id becomes the text "null".
    	String orgId = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get(FORGID));
    	para.put(orgId, sb.toString());
    	para.put(FCURRENTORGID, orgId);
    	this.getView().returnDataToParent(para);
    	this.getView().close();
    }
    
    /**
     * btnok closes the dialog with data and exit closes it without data; any other key is ignored.
     */
    @Override
    public void click(EventObject evt){
    	Button btn = (Button)evt.getSource();
    	if("btnok".equalsIgnoreCase(btn.getKey())){
    		closeAndreturnData();
    	} else if("exit".equalsIgnoreCase(btn.getKey())){
    		this.getView().close();
    	}
    }
    
}
