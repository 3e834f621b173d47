// Stand-in for the host platform: the app of a form, read from the design table t_meta_entitydesign.
package kd.bos.servicehelper.devportal;

import java.util.List;
import java.util.Map;

import standin.Store;

public class BizAppServiceHelp {

    /** The id of the app of a number, from the apps' design table. */
    public static String getAppIdByAppNumber(String appNumber) {
        List<Map<String, Object>> rows = Store.query("select fid from t_meta_bizapp where fnumber = ?", appNumber);
        return rows.isEmpty() ? null : String.valueOf(rows.get(0).get("fid"));
    }

    public static String getAppIdByFormNum(String formNumber) {
        List<Map<String, Object>> rows = Store.query("select fbizappid from t_meta_entitydesign where fnumber = ?", formNumber);
        return rows.isEmpty() || rows.get(0).get("fbizappid") == null ? null : rows.get(0).get("fbizappid").toString();
    }
}
