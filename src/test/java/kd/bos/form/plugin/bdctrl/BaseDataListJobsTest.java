package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Permissions;
import standin.Types;

/** The base data list's add and the F7 use-org filter, on a root control unit with two children. */
class BaseDataListJobsTest {

    long root;
    long a;
    long b;

    @BeforeEach
    void setUp() {
        Host.reset();
        root = (Long) Host.org("100", "总公司", null, true, "16").getPkValue();
        a = (Long) Host.org("101", "甲公司", root, true, "16").getPkValue();
        b = (Long) Host.org("102", "乙公司", root, false, "16").getPkValue();
        Host.signIn(1L, root);
        Host.insert("bos_entityobject", "id", "bd_material", "number", "bd_material", "name", "物料");
        Host.insert("bd_basedataview", "basedata", "bd_material", "ctrlview", 16L);
        DynamicObject def = BaseDataOperationTest.defaultStrategy("bd_material");
        def.set("ctrlstrategy", "2");
        assertTrue(BaseDataOperationTest.op("save", "bd_bddefctrlstrtgy", null, def).isSuccess());
        DynamicObject s = new DynamicObject(Types.of("bd_bdctrlstrtgy"));
        s.set("basedataview", BaseDataOperationTest.view("bd_material"));
        for (long org : new long[] {root, a}) {
            DynamicObject row = s.getDynamicObjectCollection("entryentity").addNew();
            row.set("createorg", org);
            row.set("ctrltype", "D");
            row.set("ctrlstrategy", "2");
        }
        assertTrue(BaseDataOperationTest.op("save", "bd_bdctrlstrtgy", null, s).isSuccess());
        BaseDataOperationTest.saved("bd_material", "R1", root);
        BaseDataOperationTest.saved("bd_material", "A1", a);
    }

    static Set<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(o -> o.getString("number")).collect(Collectors.toCollection(HashSet::new));
    }

    ListShowParameter f7(long useOrg) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bd_material");
        p.setLookUp(true);
        p.setUseOrgId(useOrg);
        return p;
    }

    @Test
    void f7ForChildOrgListsOnlyItsRows() {
        assertEquals(new HashSet<>(java.util.Arrays.asList("A1")), numbers(Host.fuzzyF7(f7(a), "")));
        assertEquals(new HashSet<>(java.util.Arrays.asList("R1")), numbers(Host.fuzzyF7(f7(root), "")));
    }

    @Test
    void f7WithNoOrgListsAsTheCallersFilterSays() {
        assertEquals(new HashSet<>(java.util.Arrays.asList("R1", "A1")), numbers(Host.fuzzyF7(f7(0L), "")));
        assertEquals(new HashSet<>(java.util.Arrays.asList("A1")), numbers(Host.fuzzyF7(f7(0L), "A")));
    }

    /** The list's org filter has put the chosen org into the page cache, as the list plugin does. */
    ListView list(long org) {
        ListView list = Host.openList("bd_material");
        list.getPageCache().put("createOrg", String.valueOf(org));
        return list;
    }

    @Test
    void newFromListOpensTheFormForAnOrgThatMayCreate() {
        ListView list = list(a);
        assertTrue(Host.invoke(list, "new").isSuccess());
        FormView form = Host.lastChild(list);
        assertEquals("bd_material", form.getEntityId());
        assertEquals(String.valueOf(a), list.getPageCache().get("useOrg"));

        ListView other = list(b);
        assertFalse(Host.invoke(other, "new").isSuccess());
        assertEquals("组织“乙公司”在基础资料的控制视图上不是管控单元或不在控制视图上，不允许创建基础数据。", other.getLastMessage());
        assertNull(Host.lastChild(other));
    }

    @Test
    void newWithoutPermissionIsCancelled() {
        Permissions.withdraw("bd_material", "47156aff000000ac");
        ListView list = list(a);
        assertFalse(Host.invoke(list, "new").isSuccess());
        assertEquals("没有当前组织下的操作权限，禁止操作。", list.getLastMessage());
        assertNull(Host.lastChild(list));
    }
}
