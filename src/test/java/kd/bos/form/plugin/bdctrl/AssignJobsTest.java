/*
 * Runs the assignment and assignment-query forms against two audited bd_material rows, R1 and R2,
 * created by root. setUp builds the org tree, configures control, then saves, submits and audits
 * both rows through BaseDataOperationTest, in that order. Each test opens a form such as bd_assign
 * or bd_assign_query with the row ids, entity and use org as custom parameters. Results are
 * checked through the form's messages, grids and tree, and through childList, which lists the rows
 * a given org may use.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

/** Assigning base data to orgs and querying the assignments, on a root control unit with two child control units. */
class AssignJobsTest {

    /**
     * Org keys; root is the parent of a and b.
     */
    long root;
    long a;
    long b;
    /**
     * The two rows every assignment form is opened with, both saved by root.
     */
    DynamicObject r1;
    DynamicObject r2;

    @BeforeEach
    void setUp() {
        Host.reset();
        root = (Long) Host.org("100", "总公司", null, true, "16").getPkValue();
        a = (Long) Host.org("101", "甲公司", root, true, "16").getPkValue();
        b = (Long) Host.org("102", "乙公司", root, true, "16").getPkValue();
        Host.signIn(1L, root);
        // Control is configured before any row is saved, so R1 and R2 are saved under it.
        BaseDataOperationTest.control("2");
        r1 = BaseDataOperationTest.saved("bd_material", "R1", root);
        r2 = BaseDataOperationTest.saved("bd_material", "R2", root);
        // Both rows are submitted and then audited before any test assigns them.
        BaseDataOperationTest.op("submit", "bd_material", null, r1, r2);
        BaseDataOperationTest.op("audit", "bd_material", null, r1, r2);
    }

    /**
     * Builds a show parameter for formId whose custom parameters are read from params in key,
     * value pairs. Keys must be Strings, and an odd count makes params[i + 1] run past the end.
     */
    static FormShowParameter form(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        Map<String, Object> custom = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            custom.put((String) params[i], params[i + 1]);
        }
        p.setCustomParams(custom);
        return p;
    }

    /** The user ticks rows in the lookup list the parent opened last, returns them to the parent and closes the list. */
    static void pick(FormView parent, Object... pks) {
        ListView list = (ListView) Host.lastChild(parent);
        Host.select(list, pks);
        list.returnDataToParent(list.getSelectedRows());
        Host.close(list);
    }

    /**
     * Primary keys of R1 and R2 in that order, passed as the ids parameter.
     */
    List<Object> ids() {
        return Arrays.asList(r1.getPkValue(), r2.getPkValue());
    }

    /**
     * Numbers are sorted, so comparisons don't depend on row order.
     */
    static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(o -> o.getString("number")).sorted().collect(java.util.stream.Collectors.toList());
    }

    /**
     * Numbers of the bd_material rows the list shows when its filter panel picks org as the use
     * org.
     */
    List<String> childList(long org) {
        ListView list = Host.openList("bd_material");
        Host.filterSearch(list, "customfilter", new QFilter("useorg.id", "=", org));
        return numbers(Host.rows(list));
    }

    /** Assigns both rows to the orgs through the org tree form. */
    void assign(long... orgs) {
        // Opened for both rows with root as use org; every org node is checked before the single
        // btn_assign click.
        FormView v = Host.open(form("bd_assign", "ids", ids(), "entityNumber", "bd_material", "useOrgId", root));
        for (long org : orgs) {
            Host.checkNode(v, "treeviewap", String.valueOf(org), true);
        }
        Host.click(v, "btn_assign");
    }

    @Test
    void assignThroughOrgTree() {
        // An org made with false as its fourth argument, which the org tree below must leave out.
        String shop = String.valueOf(Host.org("103", "门店", root, false, "16").getPkValue());
        FormView v = Host.open(form("bd_assign", "ids", ids(), "entityNumber", "bd_material", "useOrgId", root));
        assertEquals(Arrays.asList("R1", "R2"), numbers(Host.listRows(v, "billlistap")));
        java.util.Map<String, kd.bos.entity.tree.TreeNode> nodes = ((kd.bos.form.control.TreeView) v.getControl("treeviewap")).getNodes();
        // Only root, a and b appear as nodes, and no node holds the extra org anywhere beneath it.
        assertEquals(new java.util.HashSet<>(Arrays.asList(String.valueOf(root), String.valueOf(a), String.valueOf(b))), nodes.keySet());
        assertTrue(nodes.values().stream().allMatch(n -> n.getTreeNode(shop) == null));
        // Assigning with no org checked only prompts.
        Host.click(v, "btn_assign");
        assertEquals("请选择要分配的组织。", v.getLastMessage());
        Host.checkNode(v, "treeviewap", String.valueOf(a), true);
        Host.checkNode(v, "treeviewap", String.valueOf(b), true);
        Host.click(v, "btn_assign");
        assertEquals("操作成功。", v.getLastMessage());
        assertEquals(Arrays.asList("R1", "R2"), childList(a));
        assertEquals(Arrays.asList("R1", "R2"), childList(b));
    }

    @Test
    void assignThroughOrgListSkipsOrgWithSameNumber() {
        // b already has its own R1, which collides with root's R1.
        BaseDataOperationTest.saved("bd_material", "R1", b);
        FormView v = Host.open(form("bd_assignorg", "ids", ids(), "numbers", Arrays.asList("R1", "R2"),
                "entityNumber", "bd_material", "useOrgId", root, "query", false));
        // The org list offers a and b by number, but not root, the use org.
        assertEquals(Arrays.asList("101", "102"), numbers(Host.listRows(v, "billListap")));
        Host.selectList(v, "billListap", a, b);
        Host.click(v, "btnok");
        // The collision is reported. a receives both rows, while b receives neither and keeps only
        // its own R1.
        assertEquals("目标组织的基础数据存在相同的编码。", v.getLastMessage());
        assertEquals(Arrays.asList("R1", "R2"), childList(a));
        assertEquals(Arrays.asList("R1"), childList(b));
        // Searching the tree for b's name moves the focus to b's node.
        Host.search(v, "searchap_tree", "乙");
        assertEquals(String.valueOf(b), ((kd.bos.form.control.TreeView) v.getControl("treeviewap")).getTreeState().getFocusNodeId());
    }

    /**
     * Assigns the given rows of an entity to a through the list's org F7. The list is filtered to
     * root, the rows are selected, and the F7 is confirmed with a ticked; the F7 is returned so
     * callers can read its messages.
     */
    ListView assignFromList(String entity, Object... pks) {
        ListView list = Host.openList(entity);
        Host.filterSearch(list, "customfilter", new QFilter("useorg.id", "=", root));
        Host.select(list, pks);
        Host.itemClick(list, "tblassign");
        ListView f7 = (ListView) Host.lastChild(list);
        assertEquals("bos_orgtreelistf7_assign", f7.getFormShowParameter().getFormId());
        Host.select(f7, a);
        Host.click(f7, "btnok");
        return f7;
    }

    @Test
    void assignFromOrgF7() {
        ListView f7 = assignFromList("bd_material", r1.getPkValue());
        assertEquals("分配成功。", f7.getLastMessage());
        assertEquals(Arrays.asList("R1"), childList(a));
    }

    @Test
    void assignTreeRowFromOrgF7Confirms() {
        // Tree-type rows need a Yes to a confirmation before the assignment runs.
        DynamicObject g1 = BaseDataOperationTest.saved("bd_materialgroup", "G1", root);
        ListView f7 = assignFromList("bd_materialgroup", g1.getPkValue());
        assertTrue(f7.getConfirmMessage() != null);
        Host.answer(f7, kd.bos.form.MessageBoxResult.Yes);
        assertEquals("分配成功。", f7.getLastMessage());
        ListView list = Host.openList("bd_materialgroup");
        Host.filterSearch(list, "customfilter", new QFilter("useorg.id", "=", a));
        assertEquals(Arrays.asList("G1"), numbers(Host.rows(list)));
    }

    @Test
    void queryByDataAndCancel() {
        assign(a, b);
        // In the query by data, the basedata field shows the first id, R1, and the grid shows the
        // orgs it is assigned to.
        FormView v = Host.open(form("bd_assign_query_by_data", "ids", ids(), "entityNumber", "bd_material", "useOrgId", root));
        assertEquals("R1", ((DynamicObject) v.getModel().getValue("basedata")).getString("number"));
        assertEquals(Arrays.asList("101", "102"), numbers(Host.listRows(v, "billlistap")));
        Host.click(v, "btn_assign_cancel");
        assertEquals("请选择要取消分配的数据。", v.getLastMessage());
        // Cancelling for a removes a from the grid and takes R1 away from a, leaving it R2.
        Host.selectList(v, "billlistap", a);
        Host.click(v, "btn_assign_cancel");
        assertEquals("操作成功。", v.getLastMessage());
        assertEquals(Arrays.asList("102"), numbers(Host.listRows(v, "billlistap")));
        assertEquals(Arrays.asList("R2"), childList(a));
    }

    @Test
    void assignmentGridAndUnassign() {
        assign(a, b);
        FormView v = Host.open(form("bd_assign_query", "ids", ids(), "entityNumber", "bd_material", "useOrgId", root));
        // The grid has one row per row-and-org pair, four after assigning two rows to two orgs;
        // useorg holds the org name.
        List<DynamicObject> grid = v.getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("R1乙公司", "R1甲公司", "R2乙公司", "R2甲公司"),
                grid.stream().map(r -> r.getString("number") + r.getString("useorg")).sorted().collect(java.util.stream.Collectors.toList()));
        // Finds the grid row for R1 and a by number and useorgid, so the test does not rely on
        // grid order.
        int row = grid.indexOf(grid.stream().filter(r -> "R1".equals(r.getString("number")) && String.valueOf(a).equals(r.getString("useorgid"))).findFirst().get());
        Host.selectRows(v, "entryentity", row);
        Host.click(v, "btnunassign");
        // Unassigning that row drops it from the grid and from a's usable rows.
        assertEquals(3, v.getModel().getEntryEntity("entryentity").size());
        assertEquals(Arrays.asList("R2"), childList(a));
    }

    @Test
    void queryByOrgAndCancel() {
        assign(a, b);
        FormView v = Host.open(form("bd_assign_query_new", "ids", ids(), "entityNumber", "bd_material", "useOrgId", root));
        // In the query by org, checking a and querying fills the grid with a's assigned rows.
        Host.checkNode(v, "treeviewap", String.valueOf(a), true);
        Host.click(v, "btn_query");
        List<DynamicObject> grid = v.getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("R1", "R2"), numbers(grid));
        Host.selectRows(v, "entryentity", grid.indexOf(grid.stream().filter(r -> "R1".equals(r.getString("number"))).findFirst().get()));
        Host.click(v, "btn_assign_cancel");
        assertEquals("操作成功。", v.getLastMessage());
        assertEquals(Arrays.asList("R2"), numbers(v.getModel().getEntryEntity("entryentity")));
        assertEquals(Arrays.asList("R2"), childList(a));
    }

    @Test
    void unassignedDataAssignedLeaveTheList() {
        FormView v = Host.open(form("bd_unassign_query", "ids", ids(), "entityNumber", "bd_material", "useOrgId", root));
        // a and b appear under root in that order.
        assertEquals(Arrays.asList(String.valueOf(a), String.valueOf(b)), ((kd.bos.form.control.TreeView) v.getControl("treeviewap"))
                .getNodes().get(String.valueOf(root)).getChildren().stream().map(n -> n.getId()).collect(java.util.stream.Collectors.toList()));
        // btn_assign with no org clicked and no row selected adds one message.
        Host.click(v, "btn_assign");
        assertEquals(1, v.getMessages().size());
        // After a's node is clicked, the list shows the rows a has not been given; assigning R1
        // adds a second message and removes R1 from the list.
        Host.clickTreeNode(v, "treeviewap", String.valueOf(a));
        assertEquals(Arrays.asList("R1", "R2"), numbers(Host.listRows(v, "billlistap")));
        Host.selectList(v, "billlistap", r1.getPkValue());
        Host.click(v, "btn_assign");
        assertEquals(2, v.getMessages().size());
        assertEquals(Arrays.asList("R2"), numbers(Host.listRows(v, "billlistap")));
        assertEquals(Arrays.asList("R1"), childList(a));
    }

    @Test
    void lowerOrgData() {
        // a is given R1 and R2 and also creates A1, while b creates B1.
        assign(a);
        BaseDataOperationTest.saved("bd_material", "A1", a);
        BaseDataOperationTest.saved("bd_material", "B1", b);
        FormView v = Host.open(form("bd_lowerdata_query", "entityNumber", "bd_material", "useOrgId", a));
        // For use org a, the query lists a's own and assigned rows but not b's B1.
        assertEquals(Arrays.asList("A1", "R1", "R2"), numbers(Host.listRows(v, "billlistap")));
        // Without useOrgId the form reports an org type error.
        FormView none = Host.open(form("bd_lowerdata_query", "entityNumber", "bd_material"));
        assertEquals("业务组织类型异常", none.getLastMessage());
    }

    @Test
    void assignTreeRowsThroughOrgTree() {
        DynamicObject g1 = BaseDataOperationTest.saved("bd_materialgroup", "G1", root);
        FormView v = Host.open(form("bd_assign", "ids", Arrays.asList(g1.getPkValue()), "entityNumber", "bd_materialgroup", "useOrgId", root));
        Host.checkNode(v, "treeviewap", String.valueOf(a), true);
        Host.checkNode(v, "treeviewap", String.valueOf(b), true);
        // The selected-list control shows the checked orgs by name, in the order they were
        // checked.
        kd.bos.list.F7SelectedList chosen = v.getControl("f7selectedlistap");
        assertEquals(Arrays.asList("甲公司", "乙公司"), chosen.getItems().stream().map(i -> i.getText()).collect(java.util.stream.Collectors.toList()));
        Host.click(v, "btn_assign");
        assertEquals("操作成功。", v.getLastMessage());
        ListView list = Host.openList("bd_materialgroup");
        Host.filterSearch(list, "customfilter", new QFilter("useorg.id", "=", b));
        assertEquals(Arrays.asList("G1"), numbers(Host.rows(list)));
    }
}
