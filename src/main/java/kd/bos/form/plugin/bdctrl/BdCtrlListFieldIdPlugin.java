/*
 * Shows an entity's list fields as a tree in a modal view and returns the chosen field or fields
 * to the view that opened it. afterCreateNewData builds a field map from the designer "context" or
 * from the "entityId" parameter, filters it, and converts it with parse into TreeNodes with unique
 * ids. It adds the root to the bd_fieldtree control and caches the tree JSON and the field type in
 * the page cache. The OK button or a double click calls returnData, which reads that cache back.
 * In multi-select mode it joins the checked ids; otherwise postReturnData emits value, Name, Key,
 * _Type_, ShowStyle and SeqColumnType rows. The "$n" suffixes that parse adds are cut off before
 * any id is returned.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;

/**
 * 选择列表字段插件
 */
public class BdCtrlListFieldIdPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ClickListener {

    /**
     * Names of the custom parameters and map keys this view works with; the methods below read the
     * same keys as string literals.
     */
    private static final String IS_NEED_BASE_DATA = "isNeedBaseData";
    private static final String IS_NEED_SEQ = "isNeedSeq";
    private static final String CHECKED_FIELDS = "checkedFields";
    private static final String REGEX = ",";
    private static final String BILL_LIST_AP = "BillListAp";
    private static final String ID = "id";
    private static final String ORG_VALUE = "orgValue";
    private static final String TYPE = "Type";
    private static final String CARD = "Card";
    private static final String SEQ_TYPE = "SeqType";
    private static final String FIELD_TYPES = "fieldTypes";
    private static final String FIELDTREE = "bd_fieldtree";
    private static final String ITEMS = "Items";
    private static final String TYPE_KEY = "_Type_";
    private static final String ITEM_ID = "itemId";
    private static final String IS_MULTI = "isMulti";
    private static final String FIELD_TREE = "FieldTree";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String VALUE = "value";
    private static final String SHOW_STYLE = "ShowStyle";
    private static final String ALIAS = "alias";
    private static final String NAME = "Name";
    private static final String KEY = "Key";
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    /**
     * The tree node listener is what routes a double click to returnData, so it must be registered
     * along with the two buttons.
     */
    public void initialize() {
        super.initialize();
        addClickListeners(new String[]{"btnok", "btncancel"});
        TreeView treeView = (TreeView)this.getControl(FIELDTREE);
        treeView.addTreeNodeClickListener(this);
    }

    public void click(EventObject e) {
        Control c = (Control)e.getSource();
        TreeView treeView = (TreeView)this.getControl(FIELDTREE);
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            Map<String, Object> focusNodes = treeView.getTreeState().getFocusNode();
            // OK goes on only when a node has focus and that node is not flagged as a parent;
            // otherwise a tip is shown and nothing is returned.
            if (focusNodes == null || (Boolean)focusNodes.get("isParent")) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个字段。", "BdCtrlListFieldIdPlugin_0", "bos-bd-formplugin", new Object[0]));
                return;
            }

            this.returnData();
        } else if ("btncancel".equalsIgnoreCase(c.getKey())) {
            this.getView().close();
        }

    }

    /**
     * Keeps only items whose property resolves on the bill entity type to a non-empty alias, and
     * drops base data items when isNeedBaseData is false. Items of type Entity are kept without
     * their children. Dotted sub-properties are collapsed into one item per main property. The
     * kept item maps are changed in place.
     */
    private List<Map<String, Object>> filterItems(String entityId, List<Map<String, Object>> items, boolean isNeedBaseData) {
        List<Map<String, Object>> newItems = new ArrayList(10);
        BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityTypeById(entityId);
        Set<String> propertys = new HashSet(items.size());

        for (Map<String, Object> item : items) {
            boolean isBaseData = false;
            if (item.get("IsBaseData") != null) {
                isBaseData = (Boolean)item.get("IsBaseData");
            }

            // An item without IsBaseData counts as not base data, so only items flagged true are
            // filtered out by isNeedBaseData=false.
            if (isNeedBaseData || !isBaseData) {
                if (item.get("Type") != null && "Entity".equalsIgnoreCase(item.get("Type").toString())) {
                    // For an entry, the alias is taken from the item type of its collection
                    // property; a missing property leaves the alias empty and the entry is
                    // dropped.
                    EntryProp property = (EntryProp)dt.getProperty((String)item.get("Id"));
                    DynamicObjectType propertyDynamicCollectionItemPropertyType = null;
                    if (property != null) {
                        propertyDynamicCollectionItemPropertyType = property.getDynamicCollectionItemPropertyType();
                    }

                    String alias = "";
                    if (propertyDynamicCollectionItemPropertyType != null) {
                        alias = propertyDynamicCollectionItemPropertyType.getAlias();
                    }

                    if (!StringUtils.isEmpty(alias)) {
                        // Clearing Items makes the entry show as one node with no child fields
                        // under it.
                        item.put("Items", null);
                        newItems.add(item);
                    }
                } else {
                    String propertyNumber = (String)item.get("Id");
                    String propertyName = (String)item.get("Name");
                    // 带'.'的子属性只保留其所属的主属性
                    if (propertyNumber.indexOf(46) >= 1) {
                        // For example, the ids "org.name" and "org.number" both become "org", and
                        // the first one seen is the one kept.
                        propertyNumber = propertyNumber.substring(0, propertyNumber.indexOf(46));
                        // Only ids that had a dot are recorded here, so an undotted item with the
                        // same main id is not counted as a duplicate.
                        if (propertys.contains(propertyNumber)) {
                            continue;
                        }

                        propertys.add(propertyNumber);
                        item.put("Id", propertyNumber);
                        // The display name is cut only if it also has a dot after its first
                        // character, so "Org.Name" becomes "Org" and an undotted name stays whole.
                        if (propertyName.indexOf(46) >= 1) {
                            propertyName = propertyName.substring(0, propertyName.indexOf(46));
                            item.put("Name", propertyName);
                        }
                    }

                    // The lookup uses the shortened id, so a dotted item survives only if its main
                    // property has an alias.
                    IDataEntityProperty property = dt.getProperty(propertyNumber);
                    String alias = "";
                    if (property != null) {
                        alias = property.getAlias();
                    }

                    if (!StringUtils.isEmpty(alias)) {
                        newItems.add(item);
                    }
                }
            }
        }

        return newItems;
    }

    /**
     * Defaults are an empty fieldTypes list and isNeedBaseData=true. Only the top level of Items
     * is filtered. The filtered list replaces Items only when fieldTypes is non-empty; the
     * contents of fieldTypes are never compared, and with an empty list the fields stay
     * unfiltered.
     */
    private void filterFields(String entityId, Map<String, Object> fields) {
        List<Map<String, Object>> items = (List)fields.get("Items");
        List<String> fieldTypes = new ArrayList(10);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("fieldTypes") != null) {
            fieldTypes = (List)customParams.get("fieldTypes");
        }

        boolean isNeedBaseData = true;
        if (customParams.get("isNeedBaseData") != null) {
            isNeedBaseData = (Boolean)customParams.get("isNeedBaseData");
        }

        List<Map<String, Object>> newItems = this.filterItems(entityId, items, isNeedBaseData);
        if (!fieldTypes.isEmpty()) {
            fields.put("Items", newItems);
        }

    }

    /**
     * The "context" parameter is a list of two lists: index 0 holds the designer items and the
     * first map of index 1 describes the current control. A non-blank "type" builds the tree
     * straight from those items. Otherwise the entity is resolved from "itemId". A null context or
     * an unresolved entity falls back to the "entityId" parameter.
     */
    public void afterCreateNewData(EventObject e) {
        List<List<Map<String, Object>>> contextList = (List)this.getView().getFormShowParameter().getCustomParams().get("context");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean isNeedSeq = true;
        // The sequence column is included unless isNeedSeq is explicitly false.
        if (customParams.get("isNeedSeq") != null && !(Boolean)customParams.get("isNeedSeq")) {
            isNeedSeq = false;
        }

        if (contextList != null) {
            List<Map<String, Object>> items = (List)contextList.get(0);
            String type = (String)customParams.get("type");
            // The first map of index 1 must exist; its _Type_ becomes the cached field type that
            // postReturnData uses for the Card prefix.
            String fieldType = (String)contextList.get(1).get(0).get("_Type_");
            Map<String, Object> itemMap = new HashMap(items.size());

            // Items are indexed by Id so getEntityId can walk ParentId links; a later item with
            // the same Id replaces an earlier one.
            for (Map<String, Object> item : items) {
                itemMap.put((String)item.get("Id"), item);
            }

            // On this path there is no filtering and no multi-select setup.
            if (!StringUtils.isBlank(type)) {
                this.addFieldListToModel(EntityMetadataUtil.getFieldlist(items), fieldType);
                return;
            }

            String itemId = (String)customParams.get("itemId");
            // Without itemId the method returns with no tree built and skips the fallback below.
            if (itemId == null) {
                return;
            }

            String entityId;
            // Base data filter columns carry their entity in BaseEntityId; any other control gets
            // it from its nearest BillListAp ancestor.
            if (!"CommonBaseDataFilterColumnAp".equals(fieldType) && !"SchemeBaseDataFilterColumnAp".equals(fieldType)) {
                entityId = this.getEntityId(itemId, itemMap);
            } else {
                entityId = contextList.get(1).get(0).get("BaseEntityId").toString();
            }

            if (entityId != null) {
                Map<String, Object> fields = EntityMetadataUtil.getListFields(entityId, isNeedSeq);
                this.filterFields(entityId, fields);
                this.addFieldListToModel(fields, fieldType);
                this.setTreeNodeMultiSelect(customParams, entityId);
                return;
            }
        }

        // Reached when there is no context, or when no entity id could be resolved from it.
        this.doWithNullContextList(isNeedSeq, customParams);
    }

    /**
     * The tree is cached with a null field type, so postReturnData never adds the Card prefix on
     * this path. Multi-select is still set up when entityId is null.
     */
    private void doWithNullContextList(boolean isNeedSeq, Map<String, Object> customParams) {
        String entityId = (String)customParams.get("entityId");
        if (entityId != null) {
            Map<String, Object> fields = EntityMetadataUtil.getListFields(entityId, isNeedSeq);
            this.filterFields(entityId, fields);
            this.addFieldListToModel(fields, null);
        }

        this.setTreeNodeMultiSelect(customParams, entityId);
    }

    /**
     * Acts only when isMulti is true. checkedFields is split on commas and each id is checked with
     * entityId as its parent, so "a,b" checks nodes a and b.
     */
    private void setTreeNodeMultiSelect(Map<String, Object> customParams, String entityId) {
        if (customParams.get("isMulti") != null && (Boolean)customParams.get("isMulti")) {
            TreeView treeView = (TreeView)this.getControl(FIELDTREE);
            treeView.setMulti(true);
            if (customParams.get("checkedFields") == null) {
                return;
            }

            String checkFields = customParams.get("checkedFields").toString();
            for (String checkField : checkFields.split(",")) {
                treeView.checkNode(new TreeNode(entityId, checkField, checkField));
            }
        }

    }

    /**
     * existIds starts empty for each build, so "$n" suffixes count only within this tree. The
     * cached JSON and field type must be written before returnData or postReturnData runs, because
     * both read them back from the page cache.
     */
    private void addFieldListToModel(Map<String, Object> fields, String fieldType) {
        Map<String, Integer> existIds = new HashMap(10);
        TreeNode root = this.parse("", fields, "Id", "Name", "Items", existIds);
        root.setIsOpened(true);
        TreeView treeView = (TreeView)this.getControl(FIELDTREE);
        treeView.addNode(root);
        this.getPageCache().put("FieldTree", SerializationUtils.toJsonString(root));
        this.getPageCache().put("FieldType", fieldType);
    }

    /**
     * Depth-first and recursive. Each node keeps its source map as data and is marked as a parent
     * whenever the map has an Items value, even when that value is not a list.
     */
    private TreeNode parse(String rootParentId, Map<String, Object> map, String idKey, String textKey, String itemsKey, Map<String, Integer> existIds) {
        Object items = map.get(itemsKey);
        String id = (String)map.get(idKey);
        Integer repeat = existIds.get(id);
        // 重复的节点ID追加"$序号"以保证唯一
        if (repeat != null) {
            // For example, three nodes with id "name" become "name", "name$1" and "name$2".
            ++repeat;
            existIds.put(id, repeat);
            id = String.format("%s$%s", id, repeat);
        } else {
            existIds.put(id, 0);
        }

        TreeNode root = new TreeNode(rootParentId, id, (String)map.get(textKey), items != null, map);
        if (items instanceof List) {
            List<Map<String, Object>> children = (List)items;

            for (Map<String, Object> item : children) {
                // Children get the parent's final id, including any suffix, as their parent id.
                TreeNode node = this.parse(root.getId(), item, idKey, textKey, itemsKey, existIds);
                root.addChild(node);
            }
        }

        return root;
    }

    /**
     * Walks up ParentId links until it reaches an item of type BillListAp and returns its
     * EntityId. It returns null if the item is missing, has no parent, or has a parent that is not
     * in the map. For example, a column whose parent is a BillListAp with EntityId X yields X.
     */
    private String getEntityId(String id, Map<String, Object> itemMap) {
        Map<String, Object> item = (Map)itemMap.get(id);
        if (item == null) {
            return null;
        } else if ("BillListAp".equals(item.get("_Type_"))) {
            return (String)item.get("EntityId");
        } else {
            String parentId = (String)item.get("ParentId");
            if (parentId == null) {
                return null;
            } else {
                Map<String, Object> parentItem = (Map)itemMap.get(parentId);
                if (parentItem == null) {
                    return null;
                } else {
                    return "BillListAp".equals(parentItem.get("_Type_")) ? (String)parentItem.get("EntityId") : this.getEntityId((String)parentItem.get("Id"), itemMap);
                }
            }
        }
    }

    /**
     * Echoes itemId, metaType and propertyName from the open parameters so the parent knows which
     * property each returned value is for; callers add the "value" entry.
     */
    private Map<String, Object> getReturnPara() {
        Map<String, Object> para = new HashMap(4);
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        return para;
    }

    /**
     * Multi-select returns one row built from all checked nodes. Single select returns rows for
     * the focused node, or an empty list when no usable node has focus.
     */
    protected void returnData() {
        TreeView treeView = (TreeView)this.getControl(FIELDTREE);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Map<String, Object>> paras = new ArrayList();
        if (customParams.get("isMulti") != null && (Boolean)customParams.get("isMulti")) {
            TreeView.TreeState treeState = treeView.getTreeState();
            // The tree is rebuilt from the cache only to learn the root id, so the root is left
            // out of the returned ids.
            TreeNode root = (TreeNode)SerializationUtils.fromJsonString((String)this.getPageCache().get("FieldTree"), TreeNode.class);
            boolean isFormDesign = customParams.get("isFormDesign") != null && (Boolean)customParams.get("isFormDesign");
            Map<String, Object> para;
            // The form designer expects a typed SummaryFieldIds map holding one SummaryFieldId
            // entry per checked node, rather than a joined string.
            if (isFormDesign) {
                para = this.getReturnPara();
                Map<String, Object> valueMap = new HashMap(16);
                valueMap.put("_Type_", "SummaryFieldIds");
                List<Map<String, Object>> summaryFieldIdList = new ArrayList(10);

                for (String selectedNodeId : treeState.getSelectedNodeId()) {
                    if (!selectedNodeId.equalsIgnoreCase(root.getId())) {
                        Map<String, Object> subValueMap = new HashMap(16);
                        subValueMap.put("_Type_", "SummaryFieldId");
                        // Splitting on "$" removes the suffix from parse, so "name$1" becomes
                        // "name".
                        subValueMap.put("FieldName", selectedNodeId.split("\\$")[0]);
                        summaryFieldIdList.add(subValueMap);
                    }
                }

                valueMap.put("SummaryFieldIds", summaryFieldIdList);
                para.put("value", valueMap);
            } else {
                List<String> selectedNodeIds = new ArrayList(10);

                for (String selectedNodeId : treeState.getSelectedNodeId()) {
                    if (!selectedNodeId.equalsIgnoreCase(root.getId())) {
                        selectedNodeIds.add(selectedNodeId.split("\\$")[0]);
                    }
                }

                para = this.getReturnPara();
                // For example, checked nodes "a" and "b$1" give the value "a,b".
                para.put("value", String.join(",", selectedNodeIds));
            }

            paras.add(para);
            this.getView().returnDataToParent(paras);
            this.getView().close();
        } else {
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            // parse gives the root an empty parent id, so a focused root is ignored and the view
            // stays open.
            if (focusNode != null && "".equals(focusNode.get("parentid"))) {
                return;
            }

            if (focusNode != null && focusNode.containsKey("id")) {
                this.postReturnData(customParams, paras, focusNode);
            } else {
                // With no focused node the parent still receives the empty list and the view
                // closes.
                this.getView().returnDataToParent(paras);
                this.getView().close();
            }
        }

    }

    /**
     * Returns the key unchanged when there is no designer context or no item uses it. Otherwise it
     * tries suffixes 1 to 99 and returns the first one not taken; if "name" and "name1" exist, the
     * result is "name2". If all 99 are taken it returns "", and postReturnData then adds no Key
     * row.
     */
    private String getNewKey(String key) {
        List<List<Map<String, Object>>> contextList = (List)this.getView().getFormShowParameter().getCustomParams().get("context");
        if (contextList == null) {
            return key;
        } else {
            List<Map<String, Object>> items = (List)contextList.get(0);
            Set<String> set = new HashSet(16);

            for (Map<String, Object> item : items) {
                set.add((String)item.get("Key"));
            }

            if (!set.contains(key)) {
                return key;
            } else {
                for(int i = 1; i < 100; ++i) {
                    if (!set.contains(key + i)) {
                        return key + i;
                    }
                }

                return "";
            }
        }
    }

    /**
     * The first row is always the focused id without its suffix. When orgValue is true only that
     * row is returned. Otherwise rows for Name, Key, _Type_, ShowStyle and SeqColumnType follow,
     * in that order, taken from the node's source map. Callers read rows by position, for example
     * index 0 for value and index 1 for Name.
     */
    private void postReturnData(Map<String, Object> customParams, List<Map<String, Object>> paras, Map<String, Object> focusNode) {
        String focusNodeId = focusNode.get("id").toString().split("\\$")[0];
        Map<String, Object> para = this.getReturnPara();
        para.put("value", focusNodeId);
        paras.add(para);
        if (customParams.get("orgValue") instanceof Boolean && (Boolean)customParams.get("orgValue")) {
            this.getView().returnDataToParent(paras);
            this.getView().close();
        } else {
            String fieldType = (String)this.getPageCache().get("FieldType");
            TreeNode root = (TreeNode)SerializationUtils.fromJsonString((String)this.getPageCache().get("FieldTree"), TreeNode.class);
            // The lookup uses the full id with its suffix, since the cached tree stores the
            // suffixed ids.
            TreeNode node = root.getTreeNode((String)focusNode.get("id"), 16);
            Map<String, Object> data = (Map)node.getData();
            Map<String, Object> namePara;
            String key;
            if (data != null) {
                namePara = new HashMap(10);
                namePara.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
                namePara.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
                namePara.put("propertyName", "Name");
                namePara.put("value", data.get("Name"));
                // alias carries the item Id, which filterItems may already have cut back to its
                // main property.
                namePara.put("alias", data.get("Id"));
                paras.add(namePara);
                key = this.getNewKey(focusNodeId);
                if (!StringUtils.isBlank(key)) {
                    Map<String, Object> keyPara = new HashMap(10);
                    keyPara.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
                    keyPara.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
                    keyPara.put("propertyName", "Key");
                    keyPara.put("value", key);
                    keyPara.put("alias", data.get("Id"));
                    paras.add(keyPara);
                }
            }

            if (data != null && data.containsKey("Type")) {
                para = new HashMap(4);
                para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
                para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
                para.put("propertyName", "_Type_");
                // A Card-prefixed control keeps the prefix; for example, a cached type "CardX" and
                // a data Type "Text" give "CardText".
                if (fieldType != null && fieldType.startsWith("Card")) {
                    fieldType = "Card" + data.get("Type");
                } else {
                    fieldType = (String)data.get("Type");
                }

                para.put("value", fieldType);
                paras.add(para);
            }

            if (data != null && data.containsKey("ShowStyle")) {
                para = new HashMap(4);
                para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
                para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
                para.put("propertyName", "ShowStyle");
                para.put("value", data.get("ShowStyle"));
                paras.add(para);
            }

            if (data != null && data.containsKey("SeqType")) {
                para = new HashMap(4);
                para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
                para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
                // The SeqType of the data is sent back under the property name SeqColumnType.
                para.put("propertyName", "SeqColumnType");
                para.put("value", data.get("SeqType"));
                paras.add(para);
            }

            this.getView().returnDataToParent(paras);
            this.getView().close();
        }
    }

    /**
     * A single click does nothing; a field is only returned through the buttons or a double click.
     */
    public void treeNodeClick(TreeNodeEvent e) {
    }

    /**
     * A double click goes straight to returnData and skips the parent-node check done for the OK
     * button.
     */
    public void treeNodeDoubleClick(TreeNodeEvent e) {
        this.returnData();
    }
}
