/*
 * Tests the base data control log screens through the Host helper: the bd_log list with its custom
 * and scheme filters and toolbar items, the bd_log form, the archive settings dialog, the
 * bdlog_optype lookup and the bd_rpt_log report with its F7 and org filters. Before each test,
 * logs() calls Host.reset() and then builds two orgs, two operation types, two object types and
 * three saved logs. Each test opens views over those rows, drives them with Host calls and
 * compares log numbers through numbers(). Because the fixtures are rebuilt each time, a test may
 * change them without affecting the others.
 */
package kd.bos.form.plugin.bdlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.log.enums.BDCtrlOperateType;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;
import standin.Types;

class BDLogTest {

    /**
     * Fixture rows filled by logs() before every test; the log fields are the rows the list, form
     * and report assertions expect back.
     */
    private DynamicObject assign;
    private DynamicObject permChange;
    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject currency;
    private DynamicObject unit;
    private DynamicObject log1;
    private DynamicObject log2;
    private DynamicObject log3;

    /** Three logs of two operation types on two orgs and two data numbers. */
    @BeforeEach
    void logs() {
        Host.reset();
        orgA = Host.org("A", "组织A", null, true, "16");
        // orgB is built with orgA's pk as its third argument, so orgA has to be created first.
        orgB = Host.org("B", "组织B", orgA.getPkValue(), false, "16");
        assign = Host.load("bdlog_optype", BDCtrlOperateType.ASSIGN.getId());
        permChange = Host.load("bdlog_optype", BDCtrlOperateType.ORG_PERM_CHANGE.getId());
        currency = Host.load("bos_entityobject", "bd_currency");
        unit = Host.load("bos_entityobject", "bd_measureunits");
        // The three logs: log1 (assign, on orgA, minute 1, org entry B, data CNY), log2 (assign,
        // on orgA, minute 2, org entry A, data USD) and log3 (org perm change, on orgB, minute 3,
        // no org entry, data CNY, new create org B).
        log1 = log(assign, orgA, 1, "B", "CNY", null);
        log2 = log(assign, orgA, 2, "A", "USD", null);
        log3 = log(permChange, orgB, 3, null, "CNY", "B");
    }

    /**
     * Builds and saves one bd_log row. The minute sets both the number ("LOG" + minute) and the
     * time, so a higher minute is always a later log. Each log gets exactly one dataentry row and
     * at most one orgentry row.
     */
    private static DynamicObject log(DynamicObject type, DynamicObject org, int minute, String orgNumber, String dataNumber, String newOrg) {
        DynamicObject log = new DynamicObject(Types.of("bd_log"));
        log.set("id", Store.newId());
        log.set("number", "LOG" + minute);
        log.set("operattype", type);
        log.set("operattypenumber", type.getString("number"));
        log.set("operattypename", type.getString("name"));
        log.set("operatobjname", "币别");
        log.set("operatorg", org);
        // 60_000L makes the product long, so minute 2 gives 1_700_000_120_000 ms, two minutes
        // after the base.
        log.set("operattime", new Date(1_700_000_000_000L + minute * 60_000L));
        log.set("operatorname", "管理员");
        // A null orgNumber leaves orgentry empty; log3 relies on this so that only its new create
        // org can match an org filter.
        if (orgNumber != null) {
            log.getDynamicObjectCollection("orgentry").addNew().set("orgnumber", orgNumber);
        }
        DynamicObject data = log.getDynamicObjectCollection("dataentry").addNew();
        data.set("datanumber", dataNumber);
        data.set("newcreateorgnumber", newOrg);
        Store.save(log);
        return log;
    }

    /**
     * Maps list rows (DynamicObject) and report rows (Map) to their "number" values in the same
     * order, so either kind can be compared with the fixtures. Any other element type fails on the
     * Map cast.
     */
    private static List<Object> numbers(List<?> rows) {
        List<Object> numbers = new ArrayList<>();
        for (Object r : rows) {
            numbers.add(r instanceof DynamicObject ? ((DynamicObject) r).getString("number") : ((Map<?, ?>) r).get("number"));
        }
        return numbers;
    }

    @Test
    void logListFiltersByOperatedOrgAndDataAndOpensSettingsAndReport() {
        ListView list = Host.openList("bd_log");
        // The first filter column is the operation type, and its default is assign's pk as a
        // string.
        FilterColumn type = (FilterColumn) ((List<?>) list.getControlState("filtercontainerap").get("columns")).get(0);
        assertEquals(Arrays.asList(assign.getPkValue().toString()), type.getDefaultValues());
        // Only log1 has an org entry numbered B. log3's new create org is also B, but it is not
        // matched by operatedorgnumber.
        Host.filterSearch(list, "customfilter", new QFilter("operatedorgnumber", "=", "B"));
        assertEquals(numbers(Arrays.asList(log1)), numbers(Host.rows(list)));
        // CNY is the data number of log1 and log3, and they come back in that order.
        Host.filterSearch(list, "customfilter", new QFilter("operateddatanumber", "=", "CNY"));
        assertEquals(numbers(Arrays.asList(log1, log3)), numbers(Host.rows(list)));

        Host.itemClick(list, "tblarchivesettings");
        assertEquals("bdctrl_log_setting", Host.lastChild(list).getFormShowParameter().getFormId());
        Host.itemClick(list, "reportquery");
        assertEquals("bd_rpt_log", Host.lastChild(list).getFormShowParameter().getFormId());
    }

    @Test
    void logListSchemeSearchTakesOnlyEqualsJoinedByAnd() {
        ListView list = Host.openList("bd_log");
        // Two "=" conditions joined by and match log1 and log2; log3 is excluded because its type
        // is org perm change.
        Host.filterSearch(list, "schemefilter", new QFilter("operattypename", "=", "分配").and(new QFilter("operatobjname", "=", "币别")));
        assertEquals(numbers(Arrays.asList(log1, log2)), numbers(Host.rows(list)));

        // A like operator, a "!=" operator and an or join are each rejected with KDBizException.
        // The first also checks the "日志查询时：" message prefix.
        KDBizException like = assertThrows(KDBizException.class, () -> Host.filterSearch(list, "schemefilter",
                new QFilter("operattypename", "=", "分配").and(new QFilter("operatobjname", "like", "币%"))));
        assertTrue(like.getMessage().startsWith("日志查询时："));
        assertThrows(KDBizException.class, () -> Host.filterSearch(list, "schemefilter",
                new QFilter("operattypename", "!=", "分配").and(new QFilter("operatobjname", "=", "币别"))));
        assertThrows(KDBizException.class, () -> Host.filterSearch(list, "schemefilter",
                new QFilter("operattypename", "=", "分配").or(new QFilter("operatobjname", "=", "币别"))));
    }

    @Test
    void logFormHidesAndRelabelsByOperationType() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_log");
        p.setPkId(log1.getPkValue());
        FormView view = Host.open(p);
        // log1 is an assign log, so the instruction and new create org are hidden and the org tab
        // is relabelled.
        assertFalse(view.isVisible("operatinstruction"));
        assertFalse(view.isVisible("newcreateorg"));
        assertTrue(view.isVisible("taborg"));
        assertEquals("分配组织", view.getControlState("operatorg").get("caption"));
        assertEquals("被分配组织列表", view.getControlState("taborg").get("caption"));

        // The same parameter is reused with log3's pk. As a perm change log it shows the
        // instruction and relabels the create orgs instead of showing the org tab.
        p.setPkId(log3.getPkValue());
        view = Host.open(p);
        assertFalse(view.isVisible("taborg"));
        assertTrue(view.isVisible("operatinstruction"));
        assertEquals("转让前创建组织", view.getControlState("createorg").get("caption"));
        assertEquals("转让后创建组织", view.getControlState("newcreateorg").get("caption"));
    }

    @Test
    void archiveSettingsListTypesAndSaveDays() {
        ListView list = Host.openList("bd_log");
        Host.itemClick(list, "tblarchivesettings");
        FormView settings = Host.lastChild(list);
        // There is one entry row per operation type: row 0 is assign (分配) and row 1 holds 30 days.
        assertEquals(2, settings.getModel().getEntryRowCount("entryentity"));
        assertEquals("分配", String.valueOf(settings.getModel().getValue("operatetype", 0)));
        assertEquals(30, settings.getModel().getValue("archiveretaindays", 1));

        // Only row 0 is changed to 90, so after OK the assign type stores 90 and perm change keeps
        // 30. The success message appears on the parent list and the dialog closes.
        Host.setValue(settings, "archiveretaindays", 90, 0);
        Host.click(settings, "btnok");
        assertEquals(90, Host.load("bdlog_optype", assign.getPkValue()).getInt("archiveretaindays"));
        assertEquals(30, Host.load("bdlog_optype", permChange.getPkValue()).getInt("archiveretaindays"));
        assertEquals("保存成功。", list.getLastMessage());
        assertTrue(settings.isClosed());
    }

    @Test
    void operationTypeLookupHidesShowDisabledFilter() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bdlog_optype");
        assertTrue(Host.open(p).isVisible("isshowdisabled"));
        p.setLookUp(true);
        // The same parameter in lookup mode hides the show-disabled filter.
        assertFalse(Host.open(p).isVisible("isshowdisabled"));
    }

    @Test
    void logReportQueriesNarrowsAndOpensLog() {
        DynamicObject cny = Host.insert("bd_currency", "number", "CNY", "name", "人民币");
        ReportView report = (ReportView) Host.open("bd_rpt_log");
        // Querying with no operation type chosen gives a prompt instead of rows.
        Host.query(report);
        assertEquals("请先选择“操作类型”。", report.getLastMessage());

        Host.setValue(report, "operattype", assign.getPkValue());
        Host.setValue(report, "operatobj", currency.getPkValue());
        Host.query(report);
        // Assign plus currency gives LOG2 before LOG1 (the later log first), and log3 drops out by
        // type. Index 1 is therefore LOG1.
        assertEquals(Arrays.asList("LOG2", "LOG1"), numbers(report.getReportRows()));
        Map<String, Object> row = report.getReportRows().get(1);
        assertEquals("分配", row.get("operatetype"));
        assertEquals("币别", row.get("operateobj"));
        assertEquals(orgA.getPkValue(), row.get("operateorg"));
        assertEquals("管理员", row.get("operatorname"));

        // The selected currency row is numbered CNY, which matches log1's data number and not
        // log2's USD.
        Host.setValue(report, "operateddatas", new Object[] {cny.getPkValue()});
        Host.query(report);
        assertEquals(Arrays.asList("LOG1"), numbers(report.getReportRows()));
        // The data filter is cleared first so that the two filters don't combine. Both logs ran on
        // orgA, but only log2's org entry is A, so the org filter reads the org entry.
        Host.setValue(report, "operateddatas", null);
        Host.setValue(report, "operatedorgs", new Object[] {orgA.getPkValue()});
        Host.query(report);
        assertEquals(Arrays.asList("LOG2"), numbers(report.getReportRows()));

        // Row 0 is LOG2; clicking its number opens that bd_log in view status.
        Host.hyperLinkClick(report, "reportlistap", "number", 0);
        FormView opened = Host.lastChild(report);
        assertEquals("bd_log", opened.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.VIEW, opened.getFormShowParameter().getStatus());
        assertEquals("LOG2", opened.getModel().getValue("number"));
    }

    @Test
    void logReportDataF7FollowsObjectAndChangingObjectClearsData() {
        DynamicObject cny = Host.insert("bd_currency", "number", "CNY", "name", "人民币");
        ReportView report = (ReportView) Host.open("bd_rpt_log");
        // With no object chosen, the F7 returns the report itself and shows a prompt.
        assertEquals(report, Host.f7(report, "operateddatas"));
        assertEquals("请先选择“操作对象”。", report.getLastMessage());
        Host.setValue(report, "operatobj", currency.getPkValue());
        assertEquals(numbers(Arrays.asList(cny)), numbers(Host.rows((ListView) Host.f7(report, "operateddatas"))));
        Host.setValue(report, "operateddatas", new Object[] {cny.getPkValue()});
        assertEquals(1, report.getModel().getDataEntity().getDynamicObjectCollection("operateddatas").size());
        // Switching the object from currency to measure unit empties the data already picked.
        Host.setValue(report, "operatobj", unit.getPkValue());
        assertTrue(report.getModel().getDataEntity().getDynamicObjectCollection("operateddatas").isEmpty());
    }

    @Test
    void logReportOrgFilterOfPermChangeReadsNewCreateOrg() {
        ReportView report = (ReportView) Host.open("bd_rpt_log");
        Host.setValue(report, "operattype", permChange.getPkValue());
        Host.setValue(report, "operatobj", currency.getPkValue());
        // log3 has no org entry, so orgB can only match through its new create org number B; orgA
        // then finds nothing.
        Host.setValue(report, "operatedorgs", new Object[] {orgB.getPkValue()});
        Host.query(report);
        assertEquals(Arrays.asList("LOG3"), numbers(report.getReportRows()));
        Host.setValue(report, "operatedorgs", new Object[] {orgA.getPkValue()});
        Host.query(report);
        assertTrue(report.getReportRows().isEmpty());
    }
}
