// Stand-in for the host platform: the view of a report form. Each request asks the plugins for the
// model's entity type (getEntityType); a query checks the form plugins' verifyQuery, runs the query
// plugin that the metadata names ("reportQuery") on the filter the model holds and keeps its rows.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import standin.Meta;
import standin.Types;

public class ReportView extends FormView {

    private final List<Map<String, Object>> reportRows = new ArrayList<>();

    public ReportView(FormShowParameter parameter, Meta meta) {
        super(parameter, meta);
    }

    @Override
    public void beginRequest() {
        super.beginRequest();
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(Types.of(meta.id));
        fire(AbstractFormPlugin.class, p -> p.getEntityType(args));
        if (args.getNewEntityType() != null) {
            retype(args.getNewEntityType());
        }
    }

    /** The model takes the new type; the values move over (multi-select references by id). */
    private void retype(MainEntityType type) {
        DynamicObject old = model.getDataEntity();
        BillModel now = new BillModel(type, this);
        DynamicObject data = now.getDataEntity();
        for (IDataEntityProperty p : type.getProperties()) {
            if (old.getDynamicObjectType().getProperty(p.getName()) == null) {
                continue;
            }
            if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : old.getDynamicObjectCollection(p.getName())) {
                    ids.add(row.get("fbasedataid_id"));
                }
                data.set(p.getName(), ids);
            } else {
                data.set(p.getName(), old.get(p.getName()));
            }
        }
        now.push(data);
        now.setDataChanged(model.getDataChanged());
        model = now;
    }

    /** The user queries: the form plugins verify the filter, then the query plugin fills the list. */
    public void query() {
        ReportQueryParam param = new ReportQueryParam(new FilterInfo(model.getDataEntity()));
        boolean[] ok = {true};
        fire(AbstractReportFormPlugin.class, p -> ok[0] = ok[0] && p.verifyQuery(param));
        if (!ok[0]) {
            return;
        }
        reportRows.clear();
        try {
            AbstractReportListDataPlugin q = (AbstractReportListDataPlugin) Class.forName(meta.raw.getString("reportQuery"))
                    .getDeclaredConstructor().newInstance();
            DataSet ds = q.query(param, null);
            for (Row r : ds) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String name : ds.getFieldNames()) {
                    row.put(name, r.get(name));
                }
                reportRows.add(row);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows the report list shows. */
    public List<Map<String, Object>> getReportRows() {
        return reportRows;
    }
}
