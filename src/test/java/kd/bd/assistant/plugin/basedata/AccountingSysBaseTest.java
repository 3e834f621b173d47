/*
 * Tests the accounting-org base-currency list (bd_accountingsys_base): its org tree, row filtering
 * by the clicked node, the new button, tree search, a withdrawn permission and import. Before each
 * test the store is emptied and a root org with two child orgs is created, all with the same flags
 * and views; their ids are kept as strings, the form tree nodes and focus ids are compared in.
 * Rows exist only where a test inserts them, so which orgs have a setting decides what the list
 * shows and what new opens.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Permissions;
import standin.Store;

class AccountingSysBaseTest {

    private String root;
    private String east;
    private String south;

    @BeforeEach
    void orgTree() {
        Host.reset();
        root = id(Host.org("100", "总公司", null, true, "10", "01"));
        east = id(Host.org("101", "华东公司", Long.valueOf(root), true, "10", "01"));
        south = id(Host.org("102", "华南公司", Long.valueOf(root), true, "10", "01"));
    }

    private static String id(kd.bos.dataentity.entity.DynamicObject o) {
        return String.valueOf(o.getPkValue());
    }

    private static List<Long> orgsListed(ListView list) {
        // Sorted so the check does not depend on the order in which the list returns rows.
        return Host.rows(list).stream().map(r -> r.getLong("baseacctorg_id")).sorted().collect(Collectors.toList());
    }

    private static Object focus(ListView list) {
        list.beginRequest();
        return ((TreeView) list.getControl("treeview")).getTreeState().getFocusNode().get("id");
    }

    @Test
    void setBaseCurrencyOnTheAccountingOrgTree() {
        Object eastRow = Host.insert("bd_accountingsys_base", "baseacctorg", east).getPkValue();
        Host.insert("bd_accountingsys_base", "baseacctorg", root);
        ListView list = Host.openList("bd_accountingsys_base");
        assertEquals(root, list.getTreeListView().getRoot().getId());
        Host.expandNode(list, "treeview", null, root);
        // Expanding the root lists the two children in the order they were created, and the
        // comparison is order-sensitive.
        assertEquals(Arrays.asList(east, south), new ArrayList<>(((TreeView) list.getControl("treeview")).getNodes().keySet()));

        Host.clickNode(list, east);
        // Clicking east shows only east's own row.
        assertEquals(Arrays.asList(Long.valueOf(east)), orgsListed(list));
        Host.clickNode(list, root);
        // Clicking root shows root's and east's rows; south has no row to show.
        assertEquals(Arrays.asList(Long.valueOf(root), Long.valueOf(east)), orgsListed(list));
        Host.setValue(list, "chkincludechild", true);
        // Still the same two rows, as they are the only rows stored.
        assertEquals(Arrays.asList(Long.valueOf(root), Long.valueOf(east)), orgsListed(list));

        Host.clickNode(list, south);
        Host.itemClick(list, "new");
        // South has no row, so new opens an empty form with its accounting org preset to south.
        assertEquals(Long.valueOf(south), Host.lastChild(list).getModel().getDataEntity().get("baseacctorg_id"));
        Host.clickNode(list, east);
        Host.itemClick(list, "new");
        // East already has a row, so new opens that row instead of a blank one.
        assertEquals(eastRow, Host.lastChild(list).getModel().getDataEntity().getPkValue());

        Host.search(list, "searchap_tree", "公司");
        // Searching the same keyword again moves to the next match: root first, then east, which
        // also becomes the tree's current node.
        assertEquals(root, focus(list));
        Host.search(list, "searchap_tree", "公司");
        assertEquals(east, focus(list));
        assertEquals(east, list.getTreeListView().getTreeModel().getCurrentNodeId());
        Host.search(list, "searchap_tree", " ");
        // A keyword of only spaces is refused with a message.
        assertEquals("请输入查询关键字。", list.getLastMessage());

        Permissions.withdraw("bd_accountingsys_base", "47156aff000000ac");
        int children = list.getChildren().size();
        Host.itemClick(list, "new");
        // Without the withdrawn permission new shows this message and, as the child count check
        // shows, opens no form.
        assertEquals("您没有当前组织的“核算组织本位币设置”的“新增”权限。", list.getLastMessage());
        assertEquals(children, list.getChildren().size());
    }

    @Test
    void searchAgainAfterAnotherSearchStartsAtTheFirstMatch() {
        ListView list = Host.openList("bd_accountingsys_base");
        Host.search(list, "searchap_tree", "公司");
        Host.search(list, "searchap_tree", "华南");
        // After a search for a different keyword, the later search lands on its match.
        assertEquals(south, focus(list));
        Host.search(list, "searchap_tree", "公司");
        // Searching "公司" again after another keyword starts over at the first match, root, not
        // where the earlier "公司" search stopped.
        assertEquals(root, focus(list));
    }

    @Test
    void importBaseCurrenciesOnlyForAccountingOrgs() {
        // This org is created with false and only the "01" view, unlike the three orgs of the
        // tree.
        Host.org("900", "行政部", Long.valueOf(root), false, "01");
        Host.insert("bd_currency", "number", "CNY", "name", "人民币");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String org : new String[] {"101", "102", "900"}) {
            JSONObject row = new JSONObject();
            row.put("baseacctorg", new JSONObject().fluentPut("number", org));
            row.put("basecurrency", new JSONObject().fluentPut("number", "CNY"));
            rows.add(row);
        }
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", "new");
        List<String> results = Host.importData("bd_accountingsys_base", option, rows);
        // Each import row gets its own result: null for the two rows stored, a message for org
        // 900.
        assertEquals(Arrays.asList(null, null, "请检查900为可用的核算组织。"), results);
        assertEquals(2, Store.loadAll("bd_accountingsys_base").size());
        // The currency number CNY was resolved to the inserted currency's id on both stored rows.
        assertTrue(Store.loadAll("bd_accountingsys_base").stream().allMatch(o -> o.getLong("basecurrency_id") > 0));
    }
}
