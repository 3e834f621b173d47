/*
 * Drives two work calendar forms, told apart by form id: "bd_workcalendar" builds the day-by-day
 * dateEntry from weekday rest and half-day flags before save, while "bd_workcalendar_init"
 * backfills past months into the organization's stored calendar after save. initialize fills the
 * year combos, afterCreateNewData seeds the period and organization, beforeDoOperation runs the
 * validators and, for the editing form, generateDate, and afterDoOperation runs initGenerateDate
 * and individuationData for the init form. All steps share the data entity's period fields
 * (expiring year and month, from and to), the two sets of seven weekday flags and the morning and
 * afternoon time fields. Validators report through error notifications and return false so the
 * save is cancelled.
 */
package kd.bd.assistant.plugin.basedata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.TimeUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WorkCalendarEntityPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(WorkCalendarEntityPlugin.class);
    /**
     * Span of the year combos on the "bd_workcalendar" form: items run from the current year to
     * that year plus 100 inclusive, so 101 choices.
     */
    private static final int DEFAULT_YEAR_COUNT = 100;
    private static final String EXPIRING_YEAR_FROM = "expiringyearfrom";
    private static final String EXPIRING_MONTH_FROM = "expiringmonthfrom";
    private static final String EXPIRING_YEAR_TO = "expiringyearto";
    private static final String EXPIRING_MONTH_TO = "expiringmonthto";
    /**
     * Resource group passed with each message key to ResManager.loadKDString.
     */
    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

    /**
     * Formats the workdate strings that generateDate writes into dateEntry; being an instance
     * field, each plugin instance holds its own formatter.
     */
    public final SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");
    /**
     * Keys of the daily calendar entry and its date and day-type columns, used both on the form
     * model and on the stored "bd_workcalendar" object.
     */
    private static final String DATEENTRY = "dateEntry";
    private static final String WORKDATE = "workdate";
    private static final String DATETYPE = "datetype";

    @Override
    public void initialize() {
        // Registers the "btnsave" click listener and fills the year combos each time the form is
        // initialized.
        addClickListeners("btnsave");
        initProperty();
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // Only the editing form gets a default start period; the init form leaves the period for
        // the user to pick.
        String formId = this.getView().getFormShowParameter().getFormId();
        if ("bd_workcalendar".equals(formId)) {
            // 设置默认的初始日期(当前日期)
            Calendar cal = Calendar.getInstance();
            this.getModel().setValue(EXPIRING_YEAR_FROM, cal.get(Calendar.YEAR));
            // Calendar.MONTH is zero-based, so +1 stores the month as 1 to 12, the form every
            // period check in this class expects.
            this.getModel().setValue(EXPIRING_MONTH_FROM, cal.get(Calendar.MONTH) + 1);
        }
        // 设置组织Id
        editOrgId();
    }

    // 初始化参数
    private void initProperty() {
        // The editing form offers the current year through 100 years ahead, since
        // expiringDateValidate rejects a start before the current month; the init form offers the
        // current year and the three before it, matching initValidate's rule that the period may
        // not end after the current month.
        String formId = this.getView().getFormShowParameter().getFormId();
        Calendar cal = Calendar.getInstance();
        // 初始化年生成器
        int currentYear = cal.get(Calendar.YEAR);
        if ("bd_workcalendar".equals(formId)) {
            genYearComboItems(EXPIRING_YEAR_FROM, currentYear, currentYear + DEFAULT_YEAR_COUNT);
            genYearComboItems(EXPIRING_YEAR_TO, currentYear, currentYear + DEFAULT_YEAR_COUNT);
        } else {
            genYearComboItems(EXPIRING_YEAR_FROM, currentYear - 3, currentYear);
            genYearComboItems(EXPIRING_YEAR_TO, currentYear - 3, currentYear);
        }
    }

    // 年生成器
    private void genYearComboItems(String propertyName, int startYear, int endYear) {
        // Replaces the combo's items with one per year from startYear to endYear inclusive,
        // caption and value both the year as text; a start S and end S+3 give four items, S to
        // S+3.
        ComboEdit propertyField = (ComboEdit) this.getControl(propertyName);
        List<ComboItem> propertyItems = new ArrayList<>(endYear - startYear);
        for (int i = startYear; i <= endYear; i++) {
            String month = String.valueOf(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(month));
            comboItem.setValue(month);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the save operation is intercepted; every other operation passes through untouched.
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) source;
            if ("save".equalsIgnoreCase(op.getOperateKey())) {
                // An unchanged form is not saved at all: the save is cancelled and the view
                // closed. afterDoOperation clears the dirty flag on the init form, so saving again
                // after a completed init lands here.
                if (!this.getModel().getDataChanged()) {
                    args.cancel = true;
                    this.getView().close();
                    return;
                }
                String formId = this.getView().getFormShowParameter().getFormId();
                if ("bd_workcalendar".equals(formId)) {
                    // On the editing form validation must pass before editOrgId and generateDate
                    // run, because generateDate rewrites the dateEntry rows that the save then
                    // persists.
                    if (this.validate()) {
                        log.debug("开始保存数据");
                        // 编辑组织Id
                        this.editOrgId();
                        this.generateDate();
                    } else {
                        args.cancel = true;
                    }
                } else if ("bd_workcalendar_init".equals(formId)) {
                    // After validation, isExistCalendarDetail lists the month ranges in the period
                    // that are already fully covered by stored entries; any hit cancels the save
                    // and shows those ranges one per line. That call may also pull the model's end
                    // month and year back to yesterday.
                    if (this.initValidate()) {
                        List<String> monthList = this.isExistCalendarDetail();
                        if (!monthList.isEmpty()) {
                            this.getView().showMessage(ResManager.loadKDString("设置失败。已经设置的历史期间不能被修改，请重新选择期间。以下期间已经存在日历数据：",
                                    "WorkCalendarEntityPlugin_11", BOS_BD_FORMPLUGIN), String.join("\n", monthList),
                                    MessageTypes.Default);
                            args.setCancel(true);
                        }
                    } else {
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs only for the init form and only after a save that got past beforeDoOperation; the
        // key check here is case-sensitive, unlike the one there.
        String formId = this.getView().getFormShowParameter().getFormId();
        // 工作日历初始化
        if ("bd_workcalendar_init".equals(formId)) {
            if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
                // isSkip true makes initGenerateDate keep the day type of any stored entry for a
                // date instead of regenerating it from the weekday flags; the same flag is handed
                // on to individuationData.
                boolean isSkip = true;
                this.initGenerateDate(isSkip);
                this.individuationData(isSkip);
                // The rows added by initGenerateDate change the model; clearing the flag makes the
                // form read as unchanged, so a further save is cancelled and the view closed by
                // beforeDoOperation.
                this.getModel().setDataChanged(false);
            }
        }
    }

    private void editOrgId() {
        // The organization comes from the "orgId" custom parameter of the show parameter and is
        // written to both org and createorg.
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        this.getModel().setValue("org", orgId);
        this.getModel().setValue("createorg", orgId);
    }

    private void individuationData(boolean isSkip) {
        // Each exception row of entryentity is expanded into its daily dates, inclusive of both
        // ends, and handed with its datetype1 value and the organization id to one shared
        // WorkCalendarEditPlugin instance. A row missing either date yields an empty list but is
        // still passed on.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        WorkCalendarEditPlugin calendarEditPlugin = new WorkCalendarEditPlugin();
        for (DynamicObject dy : entryentity) {
            Date startDate = dy.getDate("startdate");
            Date endDate = dy.getDate("enddate");
            String dateType = dy.getString("datetype1");
            List<String> dateList = WorkCalendarEntityPlugin.findEveryDay(startDate, endDate);
            calendarEditPlugin.recordMarkWorkCalendar(((DynamicObject) this.getModel().getValue("org")).getString("id"),
                    dateList, dateType, isSkip);
        }
    }

    /**
     * Returns every day from dBegin to dEnd inclusive as yyyy-MM-dd strings; a null on either side
     * gives an empty list. With begin the 1st and end the 3rd at midnight, the 1st is added up
     * front, the loop adds the 2nd and the 3rd, then stops once the cursor equals dEnd. An end
     * before the begin still yields just the begin date. Time of day takes part in the comparison,
     * since the cursor keeps dBegin's time.
     */
    public static List<String> findEveryDay(Date dBegin, Date dEnd) {
        List<String> dates = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (dBegin == null || dEnd == null) {
            return dates;
        }
        // The start day is added before the loop, so once both dates are present the list is never
        // empty.
        dates.add(sdf.format(dBegin));
        Calendar calBegin = Calendar.getInstance();
        // 使用给定的 Date 设置此 Calendar 的时间
        calBegin.setTime(dBegin);
        // 测试此日期是否在指定日期之后
        while (dEnd.after(calBegin.getTime())) {
            // 根据日历的规则，为给定的日历字段添加或减去指定的时间量
            calBegin.add(Calendar.DAY_OF_MONTH, 1);
            dates.add(sdf.format(calBegin.getTime()));
        }
        return dates;
    }

    /**
     * Checks for the init form in order: rest and half-day clash, morning and afternoon times, a
     * complete period, period end not before start, period end not past the current month, no
     * overlapping exception rows, and every exception row inside the period. The first failure
     * shows its notification and stops the chain.
     */
    private boolean initValidate() {
        if (!this.dateExclusionValidate()) {
            return false;
        }
        if (!this.amTimeValidate()) {
            return false;
        }
        if (!this.pmTimeValidate()) {
            return false;
        }
        DynamicObject obj = this.getDynamicObject();
        if ((obj.get(EXPIRING_YEAR_FROM)) == null || (obj.get(EXPIRING_MONTH_FROM) == null)
                || (obj.get(EXPIRING_YEAR_TO)) == null || (obj.get(EXPIRING_MONTH_TO)) == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("有效期间不能为空。", "WorkCalendarEntityPlugin_5", BOS_BD_FORMPLUGIN));
            return false;
        }
        int yearFrom = obj.getInt(EXPIRING_YEAR_FROM);
        int monthFrom = obj.getInt(EXPIRING_MONTH_FROM);
        int yearTo = obj.getInt(EXPIRING_YEAR_TO);
        int monthTo = obj.getInt(EXPIRING_MONTH_TO);
        // Lexicographic (year, month) comparison, true when the end is at or after the start: from
        // 3/Y to 2/Y fails on the month, while from 11/Y to 1/Y+1 passes because the years differ.
        if (yearTo >= yearFrom && (yearTo != yearFrom || monthTo >= monthFrom)) {
            Calendar currDate = Calendar.getInstance();
            int currYear = currDate.get(Calendar.YEAR);
            int currMonth = currDate.get(Calendar.MONTH);
            // Same comparison of the end against today; currMonth is zero-based, hence +1. With
            // today in month 5, an end of 5/Y passes, while 6/Y or any later year fails.
            if (yearTo <= currYear && (currYear != yearTo || monthTo <= currMonth + 1)) {
                DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
                if (!dateIsOverlapValidate(entity)) {
                    return false;
                }
                // 构造Date格式
                Calendar fromDate = Calendar.getInstance();
                // The period runs from midnight on the first of the start month, milliseconds
                // cleared, to midnight on the last day of the end month.
                fromDate.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);
                fromDate.set(Calendar.MILLISECOND, 0);
                Calendar toDate = Calendar.getInstance();
                toDate.set(yearTo, monthTo - 1, 1, 0, 0, 0);
                // getActualMaximum is evaluated before this set call, so the day-1 set on the line
                // above makes it measure the target month rather than whatever month the instance
                // held; end month 2 in a non-leap year gives day 28.
                toDate.set(yearTo, monthTo - 1, toDate.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
                toDate.set(Calendar.MILLISECOND, 0);

                return dateInValidate(entity, fromDate.getTime(), toDate.getTime());
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("有效期间结束日期不能大于当前日期。",
                        "WorkCalendarEntityPlugin_13", BOS_BD_FORMPLUGIN));
                return false;
            }
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("有效期间结束日期不能小于开始日期。", "WorkCalendarEntityPlugin_7", BOS_BD_FORMPLUGIN));
            return false;
        }
    }

    /**
     * Compares each pair of exception rows once; two ranges overlap unless one starts after the
     * other ends, so a shared boundary day counts. Rows covering days 1 to 10 and days 10 to 20
     * clash and are reported as 1-based row numbers. Null rows or rows missing a date are skipped.
     */
    private boolean dateIsOverlapValidate(DynamicObjectCollection entity) {
        for (int i = 0; i < entity.size() - 1; i++) {
            for (int j = i + 1; j < entity.size(); j++) {
                DynamicObject dy = entity.get(i);
                DynamicObject dy1 = entity.get(j);
                if (dy == null || dy1 == null) {
                    continue;
                }
                Date startdate = dy.getDate("startdate");
                Date startdate1 = dy1.getDate("startdate");
                Date enddate = dy.getDate("enddate");
                Date enddate1 = dy1.getDate("enddate");
                if (startdate == null || startdate1 == null || enddate == null || enddate1 == null) {
                    continue;
                }
                if (!(startdate.after(enddate1) || enddate.before(startdate1))) {
                    String message = ResManager.loadKDString("例外日期第%1$s行和第%2$s行的有效期重叠，请检查并更改日期范围。",
                            "WorkCalendarEntityPlugin_10", BOS_BD_FORMPLUGIN);
                    this.getView().showErrorNotification(String.format(message, i + 1, j + 1));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fails on the first exception row that starts before fromDate or ends after toDate, reporting
     * its 1-based row number. toDate is midnight of the last day, so an end date at midnight on
     * that day still fits. Null rows and rows missing a date are skipped.
     */
    private boolean dateInValidate(DynamicObjectCollection entity, Date fromDate, Date toDate) {
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = entity.get(i);
            if (dynamicObject == null) {
                continue;
            }
            Date startdate = dynamicObject.getDate("startdate");
            Date enddate = dynamicObject.getDate("enddate");
            if (startdate == null || enddate == null) {
                continue;
            }
            if (startdate.before(fromDate) || (enddate.after(toDate))) {
                String message = ResManager.loadKDString("例外日期第%s行不在有效期间内，请检查并更改日期范围。",
                        "WorkCalendarEntityPlugin_12", BOS_BD_FORMPLUGIN);
                this.getView().showErrorNotification(String.format(message, i + 1));
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the period as initValidate does, then clamps its end to yesterday when it lies
     * after now, writing the clamped month (and, on the first of a month, the year) back into the
     * model, so initGenerateDate later reads the clamped period. Returns labels for the months in
     * that window already fully covered by stored entries.
     */
    private List<String> isExistCalendarDetail() {
        DynamicObject obj = this.getDynamicObject();
        int yearFrom = obj.getInt(EXPIRING_YEAR_FROM);
        int monthFrom = obj.getInt(EXPIRING_MONTH_FROM);
        int yearTo = obj.getInt(EXPIRING_YEAR_TO);
        int monthTo = obj.getInt(EXPIRING_MONTH_TO);

        // 构造Date格式
        Calendar fromDate = Calendar.getInstance();
        fromDate.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);
        fromDate.set(Calendar.MILLISECOND, 0);
        Calendar toDate = Calendar.getInstance();
        toDate.set(yearTo, monthTo - 1, 1, 0, 0, 0);
        toDate.set(yearTo, monthTo - 1, toDate.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
        toDate.set(Calendar.MILLISECOND, 0);

        Calendar currDate = Calendar.getInstance();
        // 结束日期如果大于当前日期，设置其默认值为当前日期的前一天
        if (toDate.after(currDate)) {
            toDate.set(currDate.get(Calendar.YEAR), currDate.get(Calendar.MONTH), currDate.get(Calendar.DAY_OF_MONTH) - 1);
            this.getModel().setValue(EXPIRING_MONTH_TO, currDate.get(Calendar.MONTH) + 1);
            // On the first of a month yesterday falls in the previous month, so end month and year
            // are reset from it; in January, month −1 rolls back to December of the prior year
            // under the lenient Calendar, which is why the year is read back from toDate.
            if (currDate.get(Calendar.DAY_OF_MONTH) == 1) {
                toDate.set(currDate.get(Calendar.YEAR), currDate.get(Calendar.MONTH) - 1,
                        toDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                this.getModel().setValue(EXPIRING_YEAR_TO, toDate.get(Calendar.YEAR));
                this.getModel().setValue(EXPIRING_MONTH_TO, toDate.get(Calendar.MONTH) + 1);
            }
        }
        // The yyyy-MM pattern drives both the month grouping in getOverlapMonthList and the labels
        // in the message.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        List<Calendar> monthList = getOverlapMonthList(fromDate, toDate, format);
        return getFormatDateIntervalList(monthList, format);
    }

    /**
     * Loads the organization's stored calendar with isindividuation "0"; without one the result is
     * empty. Entries whose workdate lies in [fromDate, toDate] are counted per month, and only
     * months whose count equals their length survive, the end month being measured up to toDate's
     * day since it may be clamped. Survivors come back as Calendars at each month's first day,
     * sorted ascending.
     */
    private List<Calendar> getOverlapMonthList(Calendar fromDate, Calendar toDate, SimpleDateFormat format) {
        long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
        QFilter[] qFilters = {new QFilter("org", "=", orgId), new QFilter("isindividuation", "=", "0")};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bd_workcalendar",
                "id, workdate, dateentry", qFilters);
        if (dynamicObject != null) {
            // 遍历已经存在的日历列表,统计每个月的天数
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("dateentry");
            // 只保留起止日期范围内的日历数据
            List<DynamicObject> dyList = collection.stream().filter(entry1 -> !entry1.getDate("workdate").after(toDate.getTime())
                    && !entry1.getDate("workdate").before(fromDate.getTime())).collect(Collectors.toList());
            Map<Date, Long> dateMap = dyList.stream().map(v -> {
                try {
                    // DateFormat.parse reads from the start of the text and ignores what follows
                    // the pattern, so, provided the text starts with year and month, every day of
                    // a month maps to the same first-of-month key.
                    return format.parse(v.getString("workdate"));
                } catch (ParseException e) {
                    log.error("日期格式转换失败");
                }
                return null;
                // 按月分组并统计天数
            }).collect(Collectors.groupingBy(e -> e, Collectors.counting()));
            // 统计每个月的天数,如果没有达到该月的天数,过滤掉
            Iterator<Map.Entry<Date, Long>> iterator = dateMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Date, Long> entry = iterator.next();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(entry.getKey());
                // 判断是否为结束日期所在月
                if (calendar.get(Calendar.YEAR) == toDate.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == toDate.get(Calendar.MONTH)) {
                    // Example: with toDate clamped to the 14th its month is kept only with exactly
                    // 14 entries, while any other month of 30 days needs 30.
                    if (entry.getValue() != toDate.get(Calendar.DAY_OF_MONTH)) {
                        iterator.remove();
                    }
                } else {
                    if (!entry.getValue().equals(Long.valueOf(calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))) {
                        iterator.remove();
                    }
                }
            }
            // 需要排序的起止日期对象
            List<Calendar> monthList = new ArrayList<>(10);
            for (Date date : dateMap.keySet()) {
                if (date.before(fromDate.getTime()) || date.after(toDate.getTime())) {
                    continue;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                monthList.add(calendar);
            }
            // 排序起止日期
            return monthList.stream().sorted().collect(Collectors.toList());
        }
        // No stored calendar means no month can collide.
        return new ArrayList<>(10);
    }

    /**
     * Merges runs of consecutive months into "start ～ end" labels. For months 1, 2 and 4 of year
     * Y, the first pass opens a group for 1, finds 1+1 equal to 2 and extends it; the next finds 3
     * unequal to 4 and opens a new group, giving "Y-01 ～ Y-02" and "Y-04 ～ Y-04". An empty list
     * gives no labels.
     */
    private List<String> getFormatDateIntervalList(List<Calendar> monthList, SimpleDateFormat format) {
        // 对其格式化日期区间
        List<Map<String, String>> dateMapList = new ArrayList<>();
        int flag = 0;
        // Each pass compares element i with i+1, so the loop stops one short of the end; a single
        // month never enters it and is handled below.
        for (int i = 0; i < monthList.size() - 1; i++) {
            if (i == 0) {
                HashMap<String, String> dateMap = new HashMap<>();
                dateMap.put("startDate", format.format(monthList.get(0).getTime()));
                dateMap.put("endDate", format.format(monthList.get(0).getTime()));
                dateMapList.add(dateMap);
            }
            Calendar calendar = monthList.get(i);
            // Advances the element in place, leaving every Calendar but the last a month later; it
            // was already formatted, and isExistCalendarDetail does not read the list afterwards.
            calendar.add(Calendar.MONTH, 1);
            // 表示连续的两个时间区间的月相连接
            if (calendar.equals(monthList.get(i + 1))) {
                Map<String, String> map = dateMapList.get(flag);
                map.put("startDate", map.get("startDate"));
                map.put("endDate", format.format(monthList.get(i + 1).getTime()));
            } else {
                // flag indexes the group currently being extended in dateMapList.
                flag++;
                HashMap<String, String> dateMap = new HashMap<>();
                dateMap.put("startDate", format.format(monthList.get(i + 1).getTime()));
                dateMap.put("endDate", format.format(monthList.get(i + 1).getTime()));
                dateMapList.add(dateMap);
            }
        }
        // 组合时间消息提示日期
        List<String> finalDateList = new ArrayList<>(10);
        for (Map<String, String> map : dateMapList) {
            finalDateList.add(map.get("startDate") + " ～ " + map.get("endDate"));
        }
        // 如果有效日期期间只有一个月,则显示为该月
        if (monthList.size() == 1) {
            finalDateList.add(format.format(monthList.get(0).getTime()));
        }
        return finalDateList;
    }

    /**
     * Checks for the editing form: weekday clash, morning and afternoon times, then the period;
     * the first failure stops the chain.
     */
    private boolean validate() {
        if (!this.dateExclusionValidate()) {
            return false;
        }
        if (!this.amTimeValidate()) {
            return false;
        }
        if (!this.pmTimeValidate()) {
            return false;
        }
        if (!this.expiringDateValidate()) {
            return false;
        }
        return true;
    }

    /**
     * Index i of both arrays is the same weekday, Sunday first; a day flagged both as rest day and
     * as half work day fails, with one notification however many days clash.
     */
    private boolean dateExclusionValidate() {
        boolean result = true;
        boolean[] isRestDay = this.getRestDays(this.getModel());
        boolean[] isHalfWorkDay = this.getHalfWorkDays(this.getModel());
        if (isRestDay.length != isHalfWorkDay.length) {
            return result;
        }
        for (int i = 0; i < isRestDay.length; i++) {
            if (isRestDay[i] && isHalfWorkDay[i]) {
                result = false;
                this.getView().showErrorNotification(
                        ResManager.loadKDString("固定休息日和半天工作日不能勾选同一天。", "WorkCalendarEntityPlugin_0", BOS_BD_FORMPLUGIN));
                break;
            }
        }
        return result;
    }

    /**
     * validateNotNull is true when any morning field is empty, so that branch reports missing
     * input; otherwise TimeUtils.compareHourAndMinute gets begin hour and minute then end hour and
     * minute, and a false result is reported as the end not being after the start.
     */
    private boolean amTimeValidate() {
        boolean result = false;
        DynamicObject obj = this.getDynamicObject();
        if (this.validateNotNull(obj)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("工作日上午时间必须录入。", "WorkCalendarEntityPlugin_1", BOS_BD_FORMPLUGIN));
        } else {
            result = TimeUtils.compareHourAndMinute(obj.getInt("hourofbegintimeam"), obj.getInt("minofbegintimeam"),
                    obj.getInt("hourofendtimeam"), obj.getInt("minofendtimeam"));
            if (!result) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("“工作日上午”的“结束时间”必须大于“开始时间”。",
                                "WorkCalendarEntityPlugin_8", BOS_BD_FORMPLUGIN));
            }
        }
        return result;
    }

    /**
     * Short-circuit evaluation stops at the first empty field, so only that field is zeroed by
     * nullToZero.
     */
    private boolean validateNotNull(DynamicObject obj) {
        return this.nullToZero(obj, "hourofbegintimeam") || this.nullToZero(obj, "minofbegintimeam")
                || this.nullToZero(obj, "hourofendtimeam") || this.nullToZero(obj, "minofendtimeam");
    }

    /**
     * Same missing-input and begin/end checks for the afternoon, then one more comparison with the
     * afternoon start in the begin slot and the morning end in the end slot; a true result there
     * is reported as the morning ending after the afternoon begins, so the method passes only when
     * that comparison returns false.
     */
    private boolean pmTimeValidate() {
        DynamicObject obj = this.getDynamicObject();
        if (this.nullToZero(obj, "hourofbegintimepm") || this.nullToZero(obj, "minofbegintimepm")
                || this.nullToZero(obj, "hourofendtimepm") || this.nullToZero(obj, "minofendtimepm")) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("工作日下午时间必须录入。", "WorkCalendarEntityPlugin_3", BOS_BD_FORMPLUGIN));
            return false;
        } else {
            boolean result = TimeUtils.compareHourAndMinute(obj.getInt("hourofbegintimepm"),
                    obj.getInt("minofbegintimepm"), obj.getInt("hourofendtimepm"), obj.getInt("minofendtimepm"));
            if (!result) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("“工作日下午”的“结束时间”必须大于“开始时间”。",
                                "WorkCalendarEntityPlugin_9", BOS_BD_FORMPLUGIN));
                return false;
            } else {
                result = TimeUtils.compareHourAndMinute(obj.getInt("hourofbegintimepm"), obj.getInt("minofbegintimepm"),
                        obj.getInt("hourofendtimeam"), obj.getInt("minofendtimeam"));
                if (result) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("“工作日上午”的“结束时间”不能大于“工作日下午”的“开始时间”。",
                                    "WorkCalendarEntityPlugin_14", BOS_BD_FORMPLUGIN));
                    return false;
                }
                return true;
            }

        }
    }

    /**
     * A null or empty value counts as missing: 0 is written into the data entity in its place and
     * true is returned, so a failed check leaves 0 in that field.
     */
    private boolean nullToZero(DynamicObject obj, String propertyName) {
        Object property = obj.get(propertyName);
        if (property == null || property.toString().length() == 0) {
            obj.set(propertyName, 0);
            return true;
        }
        return false;
    }

    /**
     * For the editing form the period may not start before the current month nor end before it
     * starts. Month fields are 1 to 12 while Calendar.MONTH is zero-based, hence monthFrom − 1:
     * with the current month index 4, start month 5 passes and 4 fails in the current year, and
     * any later year passes.
     */
    private boolean expiringDateValidate() {
        DynamicObject obj = this.getDynamicObject();
        if (obj.get(EXPIRING_YEAR_FROM) == null || (obj.get(EXPIRING_MONTH_FROM) == null)
                || obj.get(EXPIRING_YEAR_TO) == null || (obj.get(EXPIRING_MONTH_TO) == null)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("有效期间不能为空。", "WorkCalendarEntityPlugin_5", BOS_BD_FORMPLUGIN));
            return false;
        } else {
            Calendar curDate = Calendar.getInstance();
            int yearFrom = obj.getInt(EXPIRING_YEAR_FROM);
            int monthFrom = obj.getInt(EXPIRING_MONTH_FROM);
            int curYear = curDate.get(Calendar.YEAR);
            if (yearFrom >= curYear && (yearFrom != curYear || monthFrom - 1 >= curDate.get(Calendar.MONTH))) {
                int yearTo = obj.getInt(EXPIRING_YEAR_TO);
                int monthTo = obj.getInt(EXPIRING_MONTH_TO);
                if (yearTo >= yearFrom && (yearTo != yearFrom || monthTo >= monthFrom)) {
                    return true;
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("有效期间结束日期不能小于开始日期。", "WorkCalendarEntityPlugin_7", BOS_BD_FORMPLUGIN));
                    return false;
                }
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("有效期间开始日期不能小于当前日期。", "WorkCalendarEntityPlugin_6", BOS_BD_FORMPLUGIN));
                return false;
            }
        }
    }

    /**
     * The form's data entity, whose fields every validator reads and nullToZero writes.
     */
    private DynamicObject getDynamicObject() {
        IDataModel model = this.getModel();
        return model.getDataEntity();
    }

    /**
     * Builds the editing form's dateEntry from the later of today and the first of the start month
     * to the last day of the end month. Rows before that start are kept by removeDuplicateRecord;
     * the rest are regenerated, TimeUtils.daysBetween giving the row count, each typed "4" when
     * its weekday is a rest day, else "2" for a half work day, else "1". A rest flag wins over a
     * half-day flag for the same weekday.
     */
    private void generateDate() {
        IDataModel model = this.getModel();
        DynamicObject obj = model.getDataEntity();
        int yearFrom = obj.getInt(EXPIRING_YEAR_FROM);
        int monthFrom = obj.getInt(EXPIRING_MONTH_FROM);
        int yearTo = obj.getInt(EXPIRING_YEAR_TO);
        int monthTo = obj.getInt(EXPIRING_MONTH_TO);

        // 构造Date格式
        Calendar curDate = Calendar.getInstance();
        // 只截取到天，不需要时分秒的时间
        curDate.set(curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH), curDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // 起始日期如果小于当前日期，设置其默认值为当前日期
        Calendar fromDate = Calendar.getInstance();
        fromDate.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);
        // A period starting in the current month starts today instead, so rows for earlier days of
        // that month are kept rather than regenerated.
        if (curDate.after(fromDate)) {
            fromDate.setTime(curDate.getTime());
        }
        Calendar toDate = Calendar.getInstance();
        toDate.set(yearTo, monthTo - 1, 1, 0, 0, 0);
        toDate.set(yearTo, monthTo - 1, toDate.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);

        boolean[] isRestDay = this.getRestDays(model);
        boolean[] isHalfWorkDay = this.getHalfWorkDays(model);

        // 存在所选日期范围内的日历数据时,只删除所选日期范围内的日历数据
        int oldCalendarCount = this.removeDuplicateRecord(fromDate);

        // New rows are appended after the oldCalendarCount kept rows, which is why each index
        // below is offset by that count.
        int days = TimeUtils.daysBetween(fromDate, toDate);
        model.batchCreateNewEntryRow(DATEENTRY, days);
        for (int i = 0; i < days; i++) {
            int index = oldCalendarCount + i;
            model.setValue(WORKDATE, SDF.format(fromDate.getTime()), index);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; −1 maps it onto the
            // Sunday-first flag arrays.
            if (isRestDay[fromDate.get(Calendar.DAY_OF_WEEK) - 1]) {
                model.setValue(DATETYPE, "4", index);
            } else if (isHalfWorkDay[fromDate.get(Calendar.DAY_OF_WEEK) - 1]) {
                model.setValue(DATETYPE, "2", index);
            } else {
                model.setValue(DATETYPE, "1", index);
            }
            // fromDate itself serves as the day cursor, so it ends one day past the last generated
            // row.
            fromDate.add(Calendar.DATE, 1);
        }
    }

    /**
     * Backfills the init period into the organization's stored calendar, creating one with zeroed
     * times when none exists. The form's dateEntry is rebuilt in date order: stored entries before
     * the period, one row per day of the period, then stored entries after it; that collection
     * replaces the stored object's entries and is saved. With isSkip true a day that already has a
     * stored entry keeps its stored type; other days get "4", "2" or "1" from the weekday flags as
     * in generateDate.
     */
    private void initGenerateDate(boolean isSkip) {
        IDataModel model = this.getModel();
        DynamicObject obj = model.getDataEntity();
        int yearFrom = obj.getInt(EXPIRING_YEAR_FROM);
        int monthFrom = obj.getInt(EXPIRING_MONTH_FROM);
        int yearTo = obj.getInt(EXPIRING_YEAR_TO);
        int monthTo = obj.getInt(EXPIRING_MONTH_TO);

        // 构造Date格式
        Calendar fromDate = Calendar.getInstance();
        fromDate.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);
        // Clearing milliseconds keeps fromDate at exact midnight, which the equality lookup of
        // stored workdates below depends on.
        fromDate.set(Calendar.MILLISECOND, 0);
        Calendar toDate = Calendar.getInstance();
        toDate.set(yearTo, monthTo - 1, 1, 0, 0, 0);
        toDate.set(yearTo, monthTo - 1, toDate.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
        toDate.set(Calendar.MILLISECOND, 0);
        Calendar currDate = Calendar.getInstance();
        // 结束日期如果大于当前日期，设置其默认值为当前日期的前一天
        if (toDate.after(currDate)) {
            toDate.set(currDate.get(Calendar.YEAR), currDate.get(Calendar.MONTH), currDate.get(Calendar.DAY_OF_MONTH) - 1);
            if (currDate.get(Calendar.DAY_OF_MONTH) == 1) {
                toDate.set(currDate.get(Calendar.YEAR), currDate.get(Calendar.MONTH) - 1,
                        toDate.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        }

        boolean[] isRestDay = this.getRestDays(model);
        boolean[] isHalfWorkDay = this.getHalfWorkDays(model);

        long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
        QFilter[] qFilters = {new QFilter("org", "=", orgId), new QFilter("isindividuation", "=", "0")};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bd_workcalendar", qFilters);

        // First backfill for this organization: a new enabled calendar in status "A", with the
        // current user and time as both creator and modifier.
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("bd_workcalendar");
            dynamicObject.set("org", orgId);
            dynamicObject.set("isindividuation", "0");
            dynamicObject.set("createorg", orgId);
            dynamicObject.set("enable", "1");
            dynamicObject.set("status", "A");
            dynamicObject.set("enable", "1");
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            Date date = new Date();
            dynamicObject.set("createtime", date);
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", date);

            dynamicObject.set("minofendtimepm", 0);
            dynamicObject.set("hourofendtimepm", 0);
            dynamicObject.set("minofbegintimepm", 0);
            dynamicObject.set("hourofbegintimepm", 0);
            dynamicObject.set("minofendtimeam", 0);
            dynamicObject.set("hourofendtimeam", 0);
            dynamicObject.set("minofbegintimeam", 0);
            dynamicObject.set("hourofbegintimeam", 0);
        }

        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("dateEntry");

        // Entries strictly before fromDate and strictly after toDate are carried over unchanged;
        // those inside the period are rebuilt day by day below.
        List<DynamicObject> beforeCalendarList = this.initBeforeFromDate(fromDate, entrys);
        List<DynamicObject> afterCalendarList = this.initAfterToDate(toDate, entrys);


        // Carried-over rows go to indices 0 upward, which line up with the appended rows only
        // while the form's dateEntry starts out empty.
        for (int i = 0; i < beforeCalendarList.size(); i++) {
            DynamicObject oldObj = beforeCalendarList.get(i);
            this.getModel().createNewEntryRow("dateEntry");
            this.getModel().setValue(WORKDATE, oldObj.getDate(WORKDATE), i);
            this.getModel().setValue(DATETYPE, oldObj.get(DATETYPE), i);
        }

        int days = TimeUtils.daysBetween(fromDate, toDate);
        // batchCreateNewEntryRow is skipped when the period yields no days.
        if (days > 0) {
            model.batchCreateNewEntryRow(DATEENTRY, days);
        }
        for (int i = 0; i < days; i++) {
            int index = beforeCalendarList.size() + i;
            if (isSkip) {
                // Matches a stored entry by exact Date equality with the midnight cursor; the
                // first match supplies both workdate and type.
                List<DynamicObject> dynamicObjectList = entrys.stream().filter(entry -> fromDate.getTime().equals(entry.getDate(WORKDATE))).collect(Collectors.toList());
                if (dynamicObjectList.size() > 0) {
                    DynamicObject dy = dynamicObjectList.get(0);
                    this.getModel().setValue(WORKDATE, dy.getDate(WORKDATE), index);
                    this.getModel().setValue(DATETYPE, dy.get(DATETYPE), index);
                } else {
                    model.setValue(WORKDATE, fromDate.getTime(), index);
                    if (isRestDay[fromDate.get(Calendar.DAY_OF_WEEK) - 1]) {
                        model.setValue(DATETYPE, "4", index);
                    } else if (isHalfWorkDay[fromDate.get(Calendar.DAY_OF_WEEK) - 1]) {
                        model.setValue(DATETYPE, "2", index);
                    } else {
                        model.setValue(DATETYPE, "1", index);
                    }
                }
            }

            fromDate.add(Calendar.DATE, 1);
        }

        for (int i = 0; i < afterCalendarList.size(); i++) {
            // Later entries follow the carried-over and generated rows, so their index is offset
            // by both counts.
            int entryIndex = beforeCalendarList.size() + days + i;
            DynamicObject oldObj = afterCalendarList.get(i);
            this.getModel().createNewEntryRow("dateEntry");
            this.getModel().setValue(WORKDATE, oldObj.getDate(WORKDATE), entryIndex);
            this.getModel().setValue(DATETYPE, oldObj.get(DATETYPE), entryIndex);
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dateEntry");
        // The model's rows become the stored object's entries, replacing what it held, and the
        // object is saved through SaveServiceHelper rather than by the form's own save.
        dynamicObject.set(DATEENTRY, entryEntity);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Keeps only dateEntry rows dated strictly before fromDate's day and returns their count. It
     * walks backwards so deletions do not shift rows still to be visited, then clears whatever
     * remains, rows without a workdate included, and re-creates the kept rows; since they were
     * collected in reverse, reading the list backwards restores their original order.
     */
    private int removeDuplicateRecord(Calendar fromDate) {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(DATEENTRY);
        Calendar oldCal = Calendar.getInstance();
        List<DynamicObject> oldCalendarList = new ArrayList<>();
        for (int i = rowCount - 1; i >= 0; i--) {
            DynamicObject oldObj = (DynamicObject) model.getEntryRowEntity(DATEENTRY, i);
            if (oldObj.getDate(WORKDATE) != null) {
                oldCal.setTime(oldObj.getDate(WORKDATE));
                // A row is kept when its day is earlier than fromDate's: fromDate is not before it
                // and not on the same calendar day. Same-day and later rows are dropped so
                // generateDate can regenerate them.
                if (!fromDate.before(oldCal) && !TimeUtils.isSameDate(fromDate, oldCal)) {
                    oldCalendarList.add(oldObj);
                } else {
                    model.deleteEntryRow(DATEENTRY, i);
                }
            }
        }
        rowCount = model.getEntryRowCount(DATEENTRY);
        // 清空所有日历数据
        for (int i = rowCount - 1; i >= 0; i--) {
            model.deleteEntryRow(DATEENTRY, i);
        }
        // 重新生成可以保留的日历数据
        int oldRecordCount = oldCalendarList.size();
        int entryIndex = 0;
        for (int i = oldRecordCount - 1; i >= 0; i--) {
            DynamicObject oldObj = oldCalendarList.get(i);
            model.createNewEntryRow(DATEENTRY);
            model.setValue(WORKDATE, oldObj.getDate(WORKDATE), entryIndex);
            model.setValue(DATETYPE, oldObj.get(DATETYPE), entryIndex);
            ++entryIndex;
        }
        return oldRecordCount;
    }

    /**
     * Collects stored entries whose workdate is strictly after toDate; an entry exactly at
     * toDate's midnight belongs to the period and is not carried. Entries without a workdate are
     * skipped.
     */
    private List<DynamicObject> initAfterToDate(Calendar toDate, DynamicObjectCollection entrys) {
        Calendar oldCal = Calendar.getInstance();
        List<DynamicObject> afterCalendarList = new ArrayList<>();
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject oldObj = entrys.get(i);
            if (oldObj.getDate(WORKDATE) != null) {
                oldCal.setTime(oldObj.getDate(WORKDATE));
                if (toDate.before(oldCal)) {
                    afterCalendarList.add(oldObj);
                }
            }
        }
        return afterCalendarList;
    }

    /**
     * Collects stored entries strictly before fromDate, which sits at midnight on the period's
     * first day; entries without a workdate are skipped.
     */
    private List<DynamicObject> initBeforeFromDate(Calendar fromDate, DynamicObjectCollection entrys) {
        Calendar oldCal = Calendar.getInstance();
        List<DynamicObject> beforeCalendarList = new ArrayList<>();
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject oldObj = entrys.get(i);
            if (oldObj.getDate(WORKDATE) != null) {
                oldCal.setTime(oldObj.getDate(WORKDATE));
                if (fromDate.after(oldCal)) {
                    beforeCalendarList.add(oldObj);
                }
            }
        }
        return beforeCalendarList;
    }

    /**
     * Seven weekday rest flags, Sunday first, so index DAY_OF_WEEK − 1 selects a date's flag.
     */
    private boolean[] getRestDays(IDataModel model) {
        DynamicObject obj = model.getDataEntity();
        boolean[] isRestDay = {
                obj.getBoolean("issunrest"), obj.getBoolean("ismonrest"),
                obj.getBoolean("istuerest"), obj.getBoolean("iswedrest"),
                obj.getBoolean("isthurest"), obj.getBoolean("isfrirest"),
                obj.getBoolean("issatrest")};
        return isRestDay;
    }

    /**
     * Half work day flags in the same Sunday-first order as getRestDays, which
     * dateExclusionValidate relies on when it compares the two arrays index by index.
     */
    private boolean[] getHalfWorkDays(IDataModel model) {
        DynamicObject obj = model.getDataEntity();
        boolean[] isHalfWorkDay = {
                obj.getBoolean("ishalfsunrest"), obj.getBoolean("ishalfmonrest"),
                obj.getBoolean("ishalftuerest"), obj.getBoolean("ishalfwedrest"),
                obj.getBoolean("ishalfthurest"), obj.getBoolean("ishalffrirest"),
                obj.getBoolean("ishalfsatrest")};
        return isHalfWorkDay;
    }
}
