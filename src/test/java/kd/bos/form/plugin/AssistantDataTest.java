/*
 * Exercises the item form (bos_assistantdata_detail), the category form (bos_assistantdatagroup)
 * and the category tree list built over them. Host calls open forms, set values and click controls
 * as a user would. Each test starts from the store that setUp rebuilds: a root org with two child
 * orgs, a sign-in at root, and two top-level categories, colors created by root and sizes created
 * by east. Tests then check the view's model, its last message or confirm prompt, the tree node
 * ids, and the stored rows read back through QueryServiceHelper, Store or Host.load.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;
import standin.Store;

class AssistantDataTest {

    /**
     * Primary keys of the three orgs; root is the parent of east and west.
     */
    private long root;
    private long east;
    private long west;
    /**
     * Cloud id, used as each category's fbizcloudid and, prefixed with "cloud_", as the id of its
     * tree node.
     */
    private String cloud;
    /**
     * Category keys made in setUp: colors is created by root and sizes by east.
     */
    private long colors;
    private long sizes;

    @BeforeEach
    void setUp() {
        // Runs before any insert. categoryWithoutControlViewIsNotSaved expects exactly two
        // categories, which holds only if nothing from another test remains.
        Host.reset();
        root = (Long) Host.org("100", "集团", null, true, "16").getPkValue();
        east = (Long) Host.org("101", "华东", root, true, "16").getPkValue();
        west = (Long) Host.org("102", "华西", root, true, "16").getPkValue();
        // Signs in user 1 at root; tests that need another current org sign in again before
        // opening a list.
        Host.signIn(1L, root);
        cloud = "1";
        colors = group("C01", "颜色", root);
        sizes = group("C02", "尺码", east);
    }

    /**
     * Inserts a top-level category straight into the store, bypassing forms, with the shared cloud
     * id, control view 16L and control strategy "5", and returns its primary key.
     */
    private long group(String number, String name, long createOrg) {
        return (Long) Host.insert("bos_assistantdatagroup", "number", number, "name", name, "fbizcloudid", cloud,
                "createorg", createOrg, "ctrlview", 16L, "ctrlstrategy", "5").getPkValue();
    }

    /**
     * Inserts a level-1 item of the given category whose fullname equals its name and whose
     * longnumber equals its number; enable is not set here, unlike the row the F7 test inserts
     * with enable "0".
     */
    private long item(long group, String number, String name, long createOrg) {
        return (Long) Host.insert("bos_assistantdata_detail", "group", group, "number", number, "name", name,
                "fullname", name, "createorg", createOrg, "ctrlview", 16L, "ctrlstrategy", "5", "level", 1,
                "longnumber", number).getPkValue();
    }

    /**
     * Opens a new item form. The category id goes in as a string under _Assistant_Group_, and a
     * null id leaves the parameter out, so the form opens with no category.
     */
    private static FormView openItem(Object groupId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_assistantdata_detail");
        if (groupId != null) {
            p.setCustomParam("_Assistant_Group_", String.valueOf(groupId));
        }
        return Host.open(p);
    }

    @Test
    void itemFormTakesItsCategoryAndFindsParentByNumber() {
        // Existing item "a" in sizes is the parent that the new item must find by number.
        item(sizes, "a", "大", east);
        FormView view = openItem(sizes);
        DynamicObject data = view.getModel().getDataEntity();
        // Create org, strategy and control view are taken from the category sizes: east, "5" and
        // 16.
        assertEquals(east, data.getLong("createorg_id"));
        assertEquals("5", data.getString("ctrlstrategy"));
        assertEquals(16L, data.getLong("ctrlview_id"));
        // Number "a.b" names "a" as its parent, so the parent becomes the item inserted above;
        // fullname then joins the parent's name and the new name with "!".
        Host.setValue(view, "number", "a.b");
        Host.setValue(view, "name", "特大");
        assertEquals("大", view.getModel().getDataEntity().getDynamicObject("parent").getString("name"));
        assertEquals("大!特大", view.getModel().getValue("fullname"));
    }

    @Test
    void itemFormWithoutCategoryAsksForOne() {
        FormView view = openItem(null);
        // Typing a number needs a category, and with none set the form answers with a prompt to
        // choose one.
        Host.setValue(view, "number", "x");
        assertEquals("请先选择类别。", view.getLastMessage());
    }

    /**
     * Opens a new category form as if from the cloud node: the id parameter carries the node id
     * "cloud_1", and createOrg is root.
     */
    private FormView openGroupUnderCloud() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_assistantdatagroup");
        p.setCustomParam("id", "cloud_" + cloud);
        p.setCustomParam("operate", "addnew");
        p.setCustomParam("createOrg", String.valueOf(root));
        return Host.open(p);
    }

    @Test
    void categoryFormTakesCloudClearsParentAndSavesIntoTheTree() {
        ListView list = Host.openList("bos_assistantdata_detail");
        // btnnew opens a category form here because a cloud node is selected; the tree-list test
        // shows it refused on a category node.
        Host.clickNode(list, "cloud_" + cloud);
        Host.click(list, "btnnew");
        FormView view = Host.lastChild(list);
        assertEquals(cloud, view.getModel().getDataEntity().getString("fbizcloudid_id"));
        // A parent set before the cloud is chosen is cleared once fbizcloudid is set.
        Host.setValue(view, "parent", colors);
        Host.setValue(view, "fbizcloudid", cloud);
        assertNull(view.getModel().getValue("parent"));
        Host.setValue(view, "number", "C03");
        Host.setValue(view, "name", "材质");
        Host.setValue(view, "ctrlview", 16L);
        Host.click(view, "btnsave");
        assertTrue(view.isClosed());
        // The new id is known only after saving, so it is read back by number to build the
        // expected tree.
        DynamicObject saved = QueryServiceHelper.queryOne("bos_assistantdatagroup", "id", new QFilter[] {new QFilter("number", "=", "C03")});
        // Pre-order from the root. sizes does not appear because it was created by east, while the
        // user is signed in at root.
        assertEquals(Arrays.asList("myroot", "cloud_" + cloud, String.valueOf(colors), saved.getString("id")),
                ids(list.getTreeListView().getTreeModel().getRoot()));
    }

    @Test
    void categoryWithoutControlViewIsNotSaved() {
        FormView view = openGroupUnderCloud();
        Host.setValue(view, "number", "C03");
        // Nothing sets ctrlview on this form, so save is refused.
        Host.click(view, "btnsave");
        assertEquals("控制视图为空，不能保存数据。", view.getLastMessage());
        // Still only the two categories from setUp.
        assertEquals(2, Store.loadAll("bos_assistantdatagroup").size());
    }

    @Test
    void deletingTwoCategoriesWritesOneLogEach() {
        // Each category is opened by primary key and deleted through its own form, colors first
        // and then sizes.
        for (long id : new long[] {colors, sizes}) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("bos_assistantdatagroup");
            p.setPkId(id);
            Host.invoke(Host.open(p), "delete");
        }
        assertEquals(0, Store.loadAll("bos_assistantdatagroup").size());
        List<DynamicObject> logs = Host.rows(Host.openList("bd_log"));
        assertEquals(2, logs.size());
        // Logs come back in deletion order, and the first names colors by its number C01.
        assertEquals("编码C01，删除成功", logs.get(0).getString("operatinstruction"));
        // The second log is for sizes, which east created, yet its operating org is root, the
        // signed-in org.
        assertEquals(root, logs.get(1).getLong("operatorg_id"));
    }

    /**
     * Flattens a tree into node ids in pre-order, parent before children; a node whose children
     * list is null counts as a leaf.
     */
    private static List<String> ids(TreeNode node) {
        List<String> ids = new ArrayList<>();
        ids.add(node.getId());
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> ids.addAll(ids(c)));
        }
        return ids;
    }

    @Test
    void categoryTreeListsItemsAndMaintainsCategories() {
        long full = group("C08", "材质", west);
        long item = item(full, "m", "棉", west);
        long empty = group("C09", "空类", west);
        // Signing in at west makes west's categories full and empty appear, while sizes, created
        // by east, stays out.
        Host.signIn(1L, west);
        ListView list = Host.openList("bos_assistantdata_detail");
        TreeNode top = list.getTreeListView().getTreeModel().getRoot();
        assertEquals("辅助资料", top.getText());
        // The cloud node sits under the root, followed by colors (created by root) and then west's
        // two categories.
        assertEquals(Arrays.asList("myroot", "cloud_" + cloud, String.valueOf(colors), String.valueOf(full), String.valueOf(empty)), ids(top));

        // Selecting a category node filters the rows to that category's items, here only the one
        // item inserted into full.
        Host.clickNode(list, String.valueOf(full));
        assertEquals(Arrays.asList(item), pks(Host.rows(list)));
        // On a category node the list refuses a new category, and it refuses to delete a category
        // that still holds items.
        Host.click(list, "btnnew");
        assertEquals("请在云节点下新增分类。", list.getLastMessage());
        Host.click(list, "btndel");
        assertEquals("该类别下存在辅助资料，不允许删除。", list.getLastMessage());
        // tblnew opens an item form preset with the selected category.
        Host.itemClick(list, "tblnew");
        assertEquals(full, Host.lastChild(list).getModel().getDataEntity().getLong("group_id"));

        // On the cloud node delete is refused and btnnew opens the category form.
        Host.clickNode(list, "cloud_" + cloud);
        Host.click(list, "btndel");
        assertEquals("不允许删除云节点。", list.getLastMessage());
        Host.click(list, "btnnew");
        assertEquals("bos_assistantdatagroup", Host.lastChild(list).getFormShowParameter().getFormId());

        // An empty category is deleted only after the confirmation is answered Yes, and its node
        // then leaves the tree.
        Host.clickNode(list, String.valueOf(empty));
        Host.click(list, "btndel");
        assertNotNull(list.getConfirmMessage());
        Host.answer(list, MessageBoxResult.Yes);
        assertNull(Host.load("bos_assistantdatagroup", empty));
        assertFalse(ids(list.getTreeListView().getTreeModel().getRoot()).contains(String.valueOf(empty)));
    }

    @Test
    void savingANestedCategoryKeepsItsPlaceInTheTree() {
        // Builds a three-level chain (colors, C01.1, C01.1.1) by setting parent directly; C03 adds
        // a sibling at the top level.
        long mid = (Long) Host.insert("bos_assistantdatagroup", "number", "C01.1", "name", "浅色", "fbizcloudid", cloud,
                "parent", colors, "createorg", root, "ctrlview", 16L, "ctrlstrategy", "5").getPkValue();
        long leaf = (Long) Host.insert("bos_assistantdatagroup", "number", "C01.1.1", "name", "米色", "fbizcloudid", cloud,
                "parent", mid, "createorg", root, "ctrlview", 16L, "ctrlstrategy", "5").getPkValue();
        group("C03", "材质", root);
        ListView list = Host.openList("bos_assistantdata_detail");
        // Editing and saving the deepest node must leave it in the tree.
        Host.clickNode(list, String.valueOf(leaf));
        Host.click(list, "btnedit");
        FormView view = Host.lastChild(list);
        Host.setValue(view, "name", "奶白");
        Host.click(view, "btnsave");
        assertTrue(view.isClosed());
        assertTrue(ids(list.getTreeListView().getTreeModel().getRoot()).contains(String.valueOf(leaf)));
    }

    /**
     * Primary keys of the rows, in list order.
     */
    private static List<Object> pks(List<DynamicObject> rows) {
        List<Object> pks = new ArrayList<>();
        rows.forEach(r -> pks.add(r.getPkValue()));
        return pks;
    }

    @Test
    void transferringTwoItemsMovesTheirCreateOrgAndLogs() {
        long a = item(sizes, "a", "大", east);
        long b = item(sizes, "b", "小", east);
        // Signed in at east, which created sizes and both items.
        Host.signIn(1L, east);
        ListView list = Host.openList("bos_assistantdata_detail");
        Host.clickNode(list, String.valueOf(sizes));
        Host.select(list, a, b);
        Host.itemClick(list, "tborgchange");
        FormView change = Host.lastChild(list);
        // Saving the transfer form with no target org is refused with a message.
        Host.click(change, "save");
        assertEquals("目标创建组织不能为空。", change.getLastMessage());
        Host.setValue(change, "targetorg", west);
        Host.click(change, "save");

        // The success message appears on the list, not on the transfer form.
        assertEquals("操作成功。", list.getLastMessage());
        // Both items now have west as create org, and two log rows end with the transfer success
        // text.
        assertEquals(2, QueryServiceHelper.query("bos_assistantdata_detail", "id",
                new QFilter[] {new QFilter("createorg.id", "=", west)}).size());
        assertEquals(2, QueryServiceHelper.query("bd_log", "id",
                new QFilter[] {new QFilter("operatinstruction", "like", "%管理权转让成功")}).size());
    }

    @Test
    void transferringInAStrategySixCategoryMovesEveryLevel() {
        // A category with control strategy "6"; w1 gets a level-2 child w1.c that is never
        // selected.
        long s6 = (Long) Host.insert("bos_assistantdatagroup", "number", "S6", "name", "共享", "fbizcloudid", cloud,
                "createorg", east, "ctrlview", 16L, "ctrlstrategy", "6").getPkValue();
        long w1 = item(s6, "w1", "一", east);
        long w2 = item(s6, "w2", "二", east);
        Host.insert("bos_assistantdata_detail", "group", s6, "number", "w1.c", "name", "一子", "createorg", east,
                "parent", w1, "level", 2, "longnumber", "w1.c");
        Host.signIn(1L, east);
        ListView list = Host.openList("bos_assistantdata_detail");
        Host.clickNode(list, String.valueOf(s6));
        Host.select(list, w1, w2);
        Host.itemClick(list, "tborgchange");
        // In this strategy the list asks for confirmation before it opens the transfer form, and
        // the form asks again on save; both are answered Yes.
        Host.answer(list, MessageBoxResult.Yes);
        FormView change = Host.lastChild(list);
        Host.setValue(change, "targetorg", west);
        Host.click(change, "save");
        Host.answer(change, MessageBoxResult.Yes);

        assertEquals("操作成功。", list.getLastMessage());
        // Three rows move, including the unselected child, but the log table holds only two rows,
        // matching the two selected items.
        assertEquals(3, QueryServiceHelper.query("bos_assistantdata_detail", "id",
                new QFilter[] {new QFilter("createorg.id", "=", west)}).size());
        assertEquals(2, QueryServiceHelper.query("bd_log", "id", null).size());
    }

    @Test
    void transferringACategoryReturnsTheTargetOrgToItsForm() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_assistantdatagroup");
        p.setPkId(sizes);
        p.setCustomParam("createOrg", String.valueOf(east));
        FormView form = Host.open(p);
        // The transfer form is opened from the category form itself rather than from the list.
        Host.click(form, "btnorgchange");
        FormView change = Host.lastChild(form);
        Host.setValue(change, "targetorg", root);
        Host.click(change, "save");

        // The store and the still-open category form both carry root afterwards, so the target org
        // reaches the form.
        assertEquals(root, Host.load("bos_assistantdatagroup", sizes).getLong("createorg_id"));
        assertEquals(root, form.getModel().getDataEntity().getLong("createorg_id"));
    }

    @Test
    void itemF7ListsTheCategorysEnabledItemsTheOrgMayUse() {
        // Four items: a is the only one that is in sizes, created by east and not given enable
        // "0". b belongs to west, c has enable "0", and d sits in colors.
        long a = item(sizes, "a", "大", east);
        item(sizes, "b", "小", west);
        Host.insert("bos_assistantdata_detail", "group", sizes, "number", "c", "name", "中", "createorg", east, "enable", "0");
        item(colors, "d", "红", east);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bos_assistantdata_detail");
        p.setLookUp(true);
        p.setCustomParam("group", String.valueOf(sizes));
        p.setUseOrgId(east);
        ListView f7 = (ListView) Host.open(p);
        // The F7 shows a in its tree and lists only a, and a fuzzy search with empty text returns
        // the same single row.
        assertTrue(ids(f7.getTreeListView().getTreeModel().getRoot()).contains(String.valueOf(a)));
        assertEquals(Arrays.asList(a), pks(Host.rows(f7)));
        assertEquals(Arrays.asList(a), pks(Host.fuzzyF7(p, "")));
    }

    /**
     * A reference to base data by number, the form the import rows below use for group, createorg
     * and parent.
     */
    private static Map<String, Object> byNumber(String number) {
        Map<String, Object> ref = new HashMap<>();
        ref.put("number", number);
        return ref;
    }

    @Test
    void importedItemsTakeOrgCategoryAndParentByNumber() {
        long a = item(sizes, "a", "大", east);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String number : new String[] {"a.1", "a.2"}) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("group", byNumber("C02"));
            row.put("createorg", byNumber("101"));
            row.put("number", number);
            row.put("name", "款" + number);
            row.put("parent", byNumber("a"));
            rows.add(row);
        }
        // One null per row means both rows imported without an error message.
        assertEquals(Arrays.asList(null, null), Host.importData("bos_assistantdata_detail", new HashMap<>(), rows));
        // Category, create org and parent were resolved from C02, 101 and "a" to sizes, east and
        // item a.
        DynamicObjectCollection saved = QueryServiceHelper.query("bos_assistantdata_detail", "group.id,createorg.id,parent.id",
                new QFilter[] {new QFilter("number", "like", "a.%")});
        assertEquals(2, saved.size());
        for (DynamicObject o : saved) {
            assertEquals(sizes, o.getLong("group.id"));
            assertEquals(east, o.getLong("createorg.id"));
            assertEquals(a, o.getLong("parent.id"));
        }
    }

    @Test
    void exportingCategoriesAsksForRowsThenForATemplate() {
        Host.signIn(1L, east);
        ListView list = Host.openList("bos_assistantdata_detail");
        // exportgroup opens a tree F7 whose OK button reads as export. OK with nothing selected
        // only prompts; with sizes selected it opens the export template chooser.
        Host.itemClick(list, "exportgroup");
        ListView export = (ListView) Host.lastChild(list);
        assertEquals("bos_treelistf7", export.getFormShowParameter().getFormId());
        assertEquals("导出", String.valueOf(export.getControlMetadata("btnok").get("text")));
        Host.click(export, "btnok");
        assertEquals("请选择需要导出的数据。", export.getLastMessage());
        Host.select(export, sizes);
        Host.click(export, "btnok");
        assertEquals("bos_selectexporttemplate", Host.lastChild(export).getFormShowParameter().getFormId());
    }

    @Test
    void categoryLookupListsTheCategoriesOnTheUseOrgsChain() {
        // For use org west the lookup lists colors, created by root above west, and west's own
        // category; sizes, created by sibling east, is left out.
        long own = group("C05", "产地", west);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bos_assistantdatagroup");
        p.setLookUp(true);
        p.setUseOrgId(west);
        assertEquals(Arrays.asList(colors, own), pks(Host.rows((ListView) Host.open(p))));
    }

    @Test
    void lowerOrgQueryListsTheItemsOfTheSubordinateOrgs() {
        // Items of colors at every level plus one in sizes. The lower-org query opened from colors
        // lists only east's and west's items in colors, in that order, and not root's own item.
        item(colors, "r", "红", root);
        long e = item(colors, "g", "绿", east);
        long w = item(colors, "b", "蓝", west);
        item(sizes, "q", "小", east);
        ListView list = Host.openList("bos_assistantdata_detail");
        Host.clickNode(list, String.valueOf(colors));
        Host.itemClick(list, "tblowerdataquery");
        ListView query = (ListView) Host.lastChild(list);
        assertEquals("bos_assistantdata_query", query.getBillFormId());
        assertEquals(Arrays.asList(e, w), pks(Host.rows(query)));
    }
}
