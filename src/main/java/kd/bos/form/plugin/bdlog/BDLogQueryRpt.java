/*
 * Report data plugin that builds a parameterized SQL select over the log table from the report
 * filter and runs it on the log database route. The operation type filter is required and always
 * narrows the query. Operation object, operating org, start time and end time add optional
 * conditions. Operated orgs and operated data add optional subqueries on the data and org entry
 * tables. The operation type number also decides which entry table the operated-org subquery
 * reads. Rows come back with the newest operation time first.
 */
package kd.bos.form.plugin.bdlog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;

/**
 * 描述：主数据日志报表查询插件<br>
 *
 * @see AbstractReportListDataPlugin
 */
public class BDLogQueryRpt extends AbstractReportListDataPlugin {

    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String FILTER_OPERATE_DATA = "operateddatas"; // 被操作数据
    private static final String FILTER_OPERATE_TYPE = "operattype"; // 操作类型
    private static final String FILTER_OPERATE_OBJ = "operatobj"; // 操作对象
    private static final String FILTER_OPERATED_ORG = "operatedorgs"; // 被操作组织
    private static final String FILTER_OPERATE_ORG = "operatorg"; // 操作组织
    private static final String FILTER_START_TIME = "starttime";
    private static final String FILTER_END_TIME = "endtime";
    private static final String OP_TYPE_ORG_PERM_CHANGE = "orgpermchange";


    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select");
        sql.append(" fid as id,");
        sql.append("fnumber as number,");
        sql.append("foperattypename as operatetype,");
        sql.append("foperatobjname as operateobj,");
        sql.append("foperatorgid as operateorg,");
        sql.append("foperattime as operatetime,");
        sql.append("foperatsource as operatesource,");
        sql.append("foperatorname as operatorname,");
        sql.append("foperatornumber as operatornumber,");
        sql.append("fclienttype as clienttype,");
        sql.append("fclientip as clientip");
        sql.append(" from t_bdlog_log");
        appendFilter(sql, reportQueryParam);
        // Sorts by the alias operatetime defined in the select list.
        sql.append(" order by operatetime desc");
        // The class name is passed as the query's name, and DBRoute.log sends the query to the log
        // database.
        return DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql);
    }

    /**
     * 根据查询条件拼接过滤语句
     */
    private void appendFilter(SqlBuilder sql, ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObject operateObj = filterInfo.getDynamicObject(FILTER_OPERATE_OBJ);
        DynamicObject operateType = filterInfo.getDynamicObject(FILTER_OPERATE_TYPE);
        // operateType is used without a null check, so the report filter must always supply an
        // operation type.
        String operateTypeNumber = operateType.getString(NUMBER);
        sql.append(" where foperattypenumber = ?", new Object[]{operateType.getString(NUMBER)});
        if (operateObj != null) {
            // The operation object is matched by its name in the current locale against
            // foperatobjname, not by id.
            String operateObjName = operateObj.getLocaleString(NAME).getLocaleValue();
            sql.append(" and foperatobjname = ?", new Object[]{operateObjName});
        }

        Date startTime = filterInfo.getDate(FILTER_START_TIME);
        Date endTime = filterInfo.getDate(FILTER_END_TIME);
        DynamicObject operateOrg = filterInfo.getDynamicObject(FILTER_OPERATE_ORG);
        DynamicObjectCollection operatedOrgs = filterInfo.getDynamicObjectCollection(FILTER_OPERATED_ORG);
        DynamicObjectCollection operatedDatas = filterInfo.getDynamicObjectCollection(FILTER_OPERATE_DATA);

        // 操作组织、起始时间、结束时间均为可选，被操作组织、被操作数据为可选
        if (operateOrg != null) {
            // The operating org's primary key is cast to Long, so it must be a Long value.
            Long operateOrgId = (Long) operateOrg.getPkValue();
            sql.append(" and foperatorgid = ?", new Object[]{operateOrgId});
        }
        // Both time bounds are exclusive: a log written exactly at the start time or the end time
        // is left out.
        if (startTime != null) {
            sql.append(" and foperattime > ?", new Object[]{startTime});
        }
        if (endTime != null) {
            sql.append(" and foperattime < ?", new Object[]{endTime});
        }

        if (CollectionUtils.isNotEmpty(operatedOrgs)) {
            List<Object> orgNumbers = getFieldListByCol(operatedOrgs, NUMBER);
            // For orgpermchange, operated orgs are matched against the new creating org number in
            // the data entry table; every other type matches the org number in the org entry
            // table.
            if (OP_TYPE_ORG_PERM_CHANGE.equals(operateTypeNumber)) {
                sql.append(" and fid in (select fid from t_bdlog_dataentry where");
                sql.appendIn(" fnewcreateorgnumber", orgNumbers);
            } else {
                sql.append(" and fid in (select fid from t_bdlog_orgentry where");
                sql.appendIn(" forgnumber", orgNumbers);
            }
            // Closes the subquery opened in either branch above.
            sql.append(")");
        }

        if (CollectionUtils.isNotEmpty(operatedDatas)) {
            // Operated data are matched by data number through a subquery on the data entry table,
            // and this condition combines with the org condition using AND.
            List<Object> numberList = getFieldListByCol(operatedDatas, NUMBER);
            sql.append(" and fid in (select fid from t_bdlog_dataentry where");
            sql.appendIn(" fdatanumber", numberList);
            sql.append(")");
        }
    }

    /**
     * 获取集合中DynamicObject的某个字段的所有字段值
     */
    private List<Object> getFieldListByCol(DynamicObjectCollection doc, String fieldName) {
        // Values are collected in collection order, including nulls and duplicates, and become the
        // IN list of the subquery.
        List<Object> result = new ArrayList<>(10);
        for (DynamicObject obj : doc) {
            Object fieldValue = obj.get(fieldName);
            result.add(fieldValue);
        }
        return result;
    }

}
