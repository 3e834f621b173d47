/*
 * Drives the base data control actions of the bd_material list, and related pages, through Host.
 * They cover changing the control strategy, transferring management, personalising, cancelling
 * assignment, consuming solidify messages, restoring bits with a progress form, and querying and
 * maintaining bitmaps. setUp stores root and its child a, signs in at root, calls
 * BaseDataOperationTest.control with both orgs, and saves R1 and R2 created by root. Most tests
 * tick rows, click an action, answer its confirm, then check the stored rows, bd_log entries and
 * the last message. poll and the restore loop sleep and retry until a later request shows the
 * expected state.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.bd.service.BaseDataRelBitRestoreService;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import standin.Filters;
import standin.Host;
import standin.Permissions;
import standin.Store;

/** The base data control actions of the list, on rows the root org created. */
class BdCtrlActionsTest {

    /**
     * Org ids and the two materials that setUp saves with root as creator.
     */
    long root;
    long a;
    DynamicObject r1;
    DynamicObject r2;

    @BeforeEach
    void setUp() {
        Host.reset();
        root = (Long) Host.org("100", "总公司", null, true, "16").getPkValue();
        a = (Long) Host.org("101", "甲公司", root, true, "16").getPkValue();
        Host.signIn(1L, root);
        BaseDataOperationTest.control("2", root, "2", a, "2");
        r1 = BaseDataOperationTest.saved("bd_material", "R1", root);
        r2 = BaseDataOperationTest.saved("bd_material", "R2", root);
    }

    /**
     * The bd_material list filtered to rows whose use org is org, with the given pks ticked. With
     * no pks nothing is ticked, as when only the rows are read.
     */
    ListView list(long org, Object... selected) {
        ListView list = Host.openList("bd_material");
        Host.filterSearch(list, "customfilter", new QFilter("useorg.id", "=", org));
        Host.select(list, selected);
        return list;
    }

    /**
     * Asks for a strategy change of R1 and R2 under root, answers the confirm Yes, and returns the
     * page it opens.
     */
    FormView changePage() {
        ListView list = list(root, r1.getPkValue(), r2.getPkValue());
        Host.itemClick(list, "bdctrlchange");
        Host.answer(list, MessageBoxResult.Yes);
        return Host.lastChild(list);
    }

    @Test
    void changeStrategyOfTwoRows() {
        FormView page = changePage();
        assertEquals("bdctrlchangepage", page.getFormShowParameter().getFormId());
        Host.setValue(page, "targetbdctrl", "5");
        Host.click(page, "save");
        assertTrue(page.isClosed());
        assertEquals("操作成功。", ((FormView) page.getParentView()).getLastMessage());
        assertEquals("5", Host.load("bd_material", r1.getPkValue()).getString("ctrlstrategy"));
        assertEquals("5", Host.load("bd_material", r2.getPkValue()).getString("ctrlstrategy"));
    }

    @Test
    void changeStrategyOfTreeRowsAndTheirChildren() {
        DynamicObject g7 = BaseDataOperationTest.saved("bd_materialgroup", "G7", root);
        assertTrue(BaseDataOperationTest.op("save", "bd_materialgroup", null, BaseDataOperationTest.child("G7.01", root, g7)).isSuccess());
        DynamicObject g8 = BaseDataOperationTest.saved("bd_materialgroup", "G8", root);
        ListView list = Host.openList("bd_materialgroup");
        Host.select(list, g7.getPkValue(), g8.getPkValue());
        Host.itemClick(list, "bdctrlchange");
        Host.answer(list, MessageBoxResult.Yes);
        FormView page = Host.lastChild(list);
        @SuppressWarnings("unchecked")
        List<ComboItem> choices = (List<ComboItem>) page.getControlState("targetbdctrl").get("comboItems");
        // "5" is the only target strategy offered for these group rows.
        assertEquals(Arrays.asList("5"), choices.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        Host.setValue(page, "targetbdctrl", "5");
        Host.click(page, "save");
        assertEquals(Arrays.asList("5", "5", "5"), Store.loadAll("bd_materialgroup").stream().map(o -> o.getString("ctrlstrategy")).collect(Collectors.toList()));
    }

    @Test
    void clearTheTargetStrategyOfTreeRows() {
        DynamicObject g7 = BaseDataOperationTest.saved("bd_materialgroup", "G7", root);
        ListView list = Host.openList("bd_materialgroup");
        Host.select(list, g7.getPkValue());
        Host.itemClick(list, "bdctrlchange");
        Host.answer(list, MessageBoxResult.Yes);
        FormView page = Host.lastChild(list);
        Host.setValue(page, "targetbdctrl", "5");
        // Clearing the target after choosing one hides both notices again.
        Host.setValue(page, "targetbdctrl", null);
        assertFalse(page.isVisible("privatenotice"));
        assertFalse(page.isVisible("assignnotice"));
    }

    @Test
    void changeStrategyRefusals() {
        FormView page = changePage();
        Host.click(page, "save");
        assertEquals("“新控制策略”不能为空。", page.getLastMessage());
        // A second change page on the same rows, opened while the first is still open, comes with
        // save disabled.
        FormView second = changePage();
        assertFalse(second.isEnable("save"));
        // Withdraws the named permission of bd_material, so the action is refused with the
        // no-permission message before any page opens.
        Permissions.withdraw("bd_material", "/IN0GIK354+3");
        ListView list = list(root, r1.getPkValue());
        Host.itemClick(list, "bdctrlchange");
        assertEquals("您没有“bd_material”的“变更控制策略”操作的功能权限。", list.getLastMessage());
    }

    @Test
    void transferManagementOfTwoRows() {
        // Assigns R1 to a. Under a, R1 is listed, but a is not its creator, so transfer from a is
        // refused.
        BaseDataServiceHelper.batchAssignWithDetail("bd_material", root, Arrays.asList((Long) r1.getPkValue()), Arrays.asList(a));
        ListView refused = list(a, r1.getPkValue());
        Host.itemClick(refused, "orgpermchange");
        assertEquals("编码“R1”：组织“甲公司”不是资料的创建组织，不能管理权转让。", refused.getLastMessage());
        ListView list = list(root, r1.getPkValue(), r2.getPkValue());
        Host.itemClick(list, "orgpermchange");
        FormView page = Host.lastChild(list);
        assertEquals("orgpermchangepage", page.getFormShowParameter().getFormId());
        // The target org field's filters pass exactly one stored org.
        @SuppressWarnings("unchecked")
        List<QFilter> allowed = (List<QFilter>) page.getControlState("targetorg").get("qfilters");
        assertEquals(1, Filters.filter(Store.loadAll("bos_org"), allowed.toArray(new QFilter[0])).size());
        // Save with no target leaves the page open and R1's creator unchanged. With a as target,
        // both rows move to a and two log rows are written.
        Host.click(page, "save");
        assertFalse(page.isClosed());
        assertEquals(root, Host.load("bd_material", r1.getPkValue()).getLong("createorg"));
        Host.setValue(page, "targetorg", a);
        Host.click(page, "save");
        assertTrue(page.isClosed());
        assertEquals("操作成功。", list.getLastMessage());
        assertEquals(a, Host.load("bd_material", r1.getPkValue()).getLong("createorg"));
        assertEquals(a, Host.load("bd_material", r2.getPkValue()).getLong("createorg"));
        assertEquals(2, Store.loadAll("bd_log").size());
    }

    @Test
    void personaliseAnAssignedRow() {
        BaseDataServiceHelper.batchAssignWithDetail("bd_material", root, Arrays.asList((Long) r1.getPkValue()), Arrays.asList(a));
        // Single personalisation with two rows ticked is refused.
        ListView list = list(a, r1.getPkValue(), r2.getPkValue());
        Host.itemClick(list, "bar_individuation_single");
        assertEquals("不支持同时个性化多条数据，请选择一条数据。", list.getLastMessage());
        list = list(a, r1.getPkValue());
        Host.itemClick(list, "bar_individuation");
        Host.answer(list, MessageBoxResult.Yes);
        // After personalising, a's list holds one R1 row, created by a. Clearing the cache keeps
        // that same row.
        List<DynamicObject> rows = Host.rows(list(a));
        assertEquals(1, rows.size());
        assertEquals("R1", rows.get(0).getString("number"));
        assertEquals(a, Host.load("bd_material", rows.get(0).getPkValue()).getLong("createorg"));
        Host.itemClick(list(a), "tbl_clearcache");
        assertEquals(Arrays.asList(rows.get(0).getPkValue()), Host.rows(list(a)).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        // R2 is personalised through the single form. Renaming and saving it there lists it under
        // the new name and logs the success message.
        BaseDataServiceHelper.batchAssignWithDetail("bd_material", root, Arrays.asList((Long) r2.getPkValue()), Arrays.asList(a));
        list = list(a, r2.getPkValue());
        Host.itemClick(list, "bar_individuation_single");
        FormView form = Host.lastChild(list);
        Host.setValue(form, "name", "R2-甲");
        Host.invoke(form, "save");
        assertEquals(Arrays.asList("R1", "R2-甲"), Host.rows(list(a)).stream().map(o -> o.getString("name")).collect(Collectors.toList()));
        assertEquals(1, Filters.filter(Store.loadAll("bd_log"), new QFilter("operatinstruction", "=", "R2:个性化成功。")).size());
    }

    @Test
    void cancelAssignmentToTheChildOrg() {
        // Once assigned, R1 shows in a's list. Cancelling the assignment to a removes it again.
        BaseDataServiceHelper.batchAssignWithDetail("bd_material", root, Arrays.asList((Long) r1.getPkValue()), Arrays.asList(a));
        assertEquals(1, Host.rows(list(a)).size());
        ListView list = list(root, r1.getPkValue());
        Host.itemClick(list, "btn_bd_unassign");
        ListView orgs = (ListView) Host.lastChild(list);
        assertEquals("bos_bd_orgtreelistf7", orgs.getFormShowParameter().getFormId());
        // OK with no org ticked is refused.
        Host.click(orgs, "btnok");
        assertEquals("请选择需要取消分配的组织。", orgs.getLastMessage());
        Host.select(orgs, a);
        Host.click(orgs, "btnok");
        assertEquals("取消分配成功。", orgs.getLastMessage());
        assertTrue(Host.rows(list(a)).isEmpty());
    }

    /** The client polls its timer until the form shows the message. */
    static void poll(FormView view, String name, String message) throws InterruptedException {
        // Up to 100 ticks, 50 ms apart (about 5 s), each firing the named callback, until the
        // message appears. The final assert then fails with the last message seen.
        for (int i = 0; i < 100 && !message.equals(view.getLastMessage()); i++) {
            Thread.sleep(50);
            Host.clientCallBack(view, name);
        }
        assertEquals(message, view.getLastMessage());
    }

    @Test
    void consumeTwoSolidifyMessages() throws InterruptedException {
        // Two solidify messages of bd_material, one for each org.
        Object m1 = Host.insert("bd_relsolidifymessage", "entity", "bd_material", "useorg", root).getPkValue();
        Object m2 = Host.insert("bd_relsolidifymessage", "entity", "bd_material", "useorg", a).getPkValue();
        ListView list = Host.openList("bd_relsolidifymessage");
        Host.itemClick(list, "tblconsume");
        assertEquals("请选择数据。", list.getLastMessage());
        Host.select(list, m1, m2);
        Host.itemClick(list, "tblconsume");
        // Consuming finishes in a later callback, so the test polls for the done message. The
        // consumed messages then leave the list.
        poll(list, "call_back_msg_consume", "消息消费完毕。");
        assertTrue(Host.rows(list).isEmpty());
    }

    /**
     * Starts a restore of bd_material, then opens its progress form on the same entity.
     */
    FormView restoreProgress() {
        new BaseDataRelBitRestoreService("bd_material").relBitRestore();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_bitsolidify_progress");
        p.setCustomParam("param_entity", "bd_material");
        return Host.open(p);
    }

    @Test
    void watchAndStopARestore() throws InterruptedException {
        BaseDataServiceHelper.batchAssignWithDetail("bd_material", root, Arrays.asList((Long) r1.getPkValue()), Arrays.asList(a));
        FormView progress = restoreProgress();
        // Waits up to about 5 s for the restore to drop its progress info. The bar then reads 100,
        // the label shows success and btnok is visible.
        for (int i = 0; i < 100 && BaseDataRelBitRestoreService.getSolidifyProgressInfo("bd_material") != null; i++) {
            Thread.sleep(50);
        }
        assertEquals(100, Host.progress(progress, "progressbarap").getProgress());
        assertEquals("固化任务执行成功。", progress.getControlState("labelap").get("text"));
        assertTrue(progress.isVisible("btnok"));

        synchronized (Store.class) {
            // the store held, the restore waits at its first org while the user closes its form
            progress = restoreProgress();
            Host.close(progress);
        }
        // Closing during the restore leaves the form open. Only cancel, answered Yes, closes it,
        // interrupts the restore and clears its progress info.
        assertFalse(progress.isClosed());
        Host.click(progress, "btncancel");
        Host.answer(progress, MessageBoxResult.Yes);
        assertTrue(progress.isClosed());
        assertTrue(BaseDataRelBitRestoreService.manualInterrupt("bd_material"));
        assertEquals(null, BaseDataRelBitRestoreService.getSolidifyProgressInfo("bd_material"));
    }

    /** The bit query of the root's bit base data rows for an org: the numbers it lists. */
    List<String> bitQuery(long org) {
        FormView query = Host.open("bd_basedatabitquery");
        Host.setValue(query, "entity", "bd_bitmaterial");
        Host.setValue(query, "org", org);
        Host.click(query, "query");
        List<String> numbers = new java.util.ArrayList<>();
        // Each row as number#bit: B1 with bit index 1 reads "B1#1".
        query.getModel().getEntryEntity("entry").forEach(r -> numbers.add(r.getString("number") + "#" + r.getInt("bit")));
        // Each call ends by clearing the bit cache and checking its reply.
        Host.click(query, "btnclearcache");
        assertEquals("clear bit cache success.", query.getLastMessage());
        return numbers;
    }

    @Test
    void queryAndMaintainBitmaps() {
        // A view row for bd_bitmaterial with ctrlview 16, then two rows created by root with bit
        // indexes 1 and 2. Root's query lists both; a's lists none.
        Host.insert("bd_basedataview", "basedata", "bd_bitmaterial", "ctrlview", 16L);
        Object b1 = Host.insert("bd_bitmaterial", "number", "B1", "createorg", root, "ctrlstrategy", "2", "bitindex", 1).getPkValue();
        Host.insert("bd_bitmaterial", "number", "B2", "createorg", root, "ctrlstrategy", "2", "bitindex", 2);
        assertEquals(new HashSet<>(Arrays.asList("B1#1", "B2#2")), new HashSet<>(bitQuery(root)));
        assertTrue(bitQuery(a).isEmpty());

        FormView m = Host.open("bd_basedataorgbitmaintenance");
        Host.setValue(m, "basedataentity", "bd_bitmaterial");
        Host.selectTab(m, "tabap", "addtap");
        // Add with no org chosen is refused. After a and B1 are picked and entry row 0 is ticked,
        // add succeeds and a's query lists B1#1.
        Host.click(m, "add");
        assertTrue(m.getMessages().contains("请添加组织。"));
        Host.invoke(m, "batch_select_org");
        AssignJobsTest.pick(m, a);
        Host.invoke(m, "batch_select_bd");
        AssignJobsTest.pick(m, b1);
        Host.selectRows(m, "addorgentry", 0);
        Host.click(m, "add");
        assertEquals("添加成功。", m.getLastMessage());
        assertEquals(Arrays.asList("B1#1"), bitQuery(a));
    }

    @Test
    void fillBitmapsOfSharedRows() {
        Host.insert("bd_basedataview", "basedata", "bd_bitmaterial", "ctrlview", 16L);
        // A row with ctrlstrategy "6". Fill alone gives a its bit, and btnfill stays visible
        // afterwards.
        Host.insert("bd_bitmaterial", "number", "B1", "createorg", root, "ctrlstrategy", "6", "bitindex", 1);
        FormView m = Host.open("bd_basedataorgbitmaintenance");
        Host.setValue(m, "basedataentity", "bd_bitmaterial");
        Host.selectTab(m, "tabap", "filltap");
        Host.click(m, "btnfill");
        assertEquals(Arrays.asList("B1#1"), bitQuery(a));
        assertTrue(m.isVisible("btnfill"));
    }
}
