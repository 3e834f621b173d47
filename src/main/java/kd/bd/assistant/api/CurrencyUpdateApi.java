/*
 * Updates an existing bd_currency record identified by the id in the request map. The record is
 * read with getById, each of number, name, amtprecision, priceprecision and sign that is non-null
 * in the map overwrites its field, modifytime is stamped, and the record is written back with
 * update. Missing parameters, an unknown id or a precision value failing the inherited isNumber
 * check return a failure result instead.
 */
package kd.bd.assistant.api;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * 修改币别
 */
public class CurrencyUpdateApi extends AbstractCurrencyApi {

    private static final Log logger = LogFactory.getLog(CurrencyUpdateApi.class);
    private static final String NUMBER = "number";

    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            ORM orm = ORM.create();
            if (null == params) {
                return ApiResult.fail(ResManager.loadKDString("参数不能为空", "CurrencyUpdateApi_0", "bos-bd-formplugin", new Object[0]));
            }
            Object id = params.get("id");
            if (null == id || "".equals(id)) {
                return ApiResult.fail(ResManager.loadKDString("请输入id。", "CurrencyUpdateApi_5", "bos-bd-formplugin", new Object[0]));
            }
            DynamicObject currency = orm.getById("bd_currency", id);
            if (null == currency) {
                return ApiResult.fail(ResManager.loadKDString("id不存在。", "CurrencyUpdateApi_1", "bos-bd-formplugin", new Object[0]));
            } else {
                // Fields absent from the map keep their stored values, so {"id": 5, "name": "x"}
                // changes only name and modifytime.
                if (null != params.get(NUMBER)) {
                    currency.set(NUMBER, params.get(NUMBER));
                }
                if (null != params.get("name")) {
                    currency.set("name", params.get("name"));
                }
                Object amtprecision = params.get("amtprecision");
                if (null != amtprecision) {
                    // Returning here leaves the loaded record unsaved, so fields already set
                    // above, such as number and name, are discarded.
                    if (!isNumber(amtprecision)) {
                        return ApiResult.fail(ResManager.loadKDString("Amtprecision参数类型错误。", "CurrencyUpdateApi_2", "bos-bd-formplugin", new Object[0]));
                    }
                    currency.set("amtprecision", amtprecision);
                }
                Object priceprecision = params.get("priceprecision");
                if (null != priceprecision) {
                    if (!isNumber(priceprecision)) {
                        return ApiResult.fail(ResManager.loadKDString("Priceprecision参数类型错误。", "CurrencyUpdateApi_3", "bos-bd-formplugin", new Object[0]));
                    }
                    currency.set("priceprecision", priceprecision);
                }
                if (null != params.get("sign")) {
                    currency.set("sign", params.get("sign"));
                }
                currency.set("modifytime", new Date());
                // Update runs only after all checks pass; any exception from it is caught below,
                // logged and returned as a failure carrying its message.
                orm.update(currency);
                return ApiResult.success(currency);
            }
        } catch (Exception e) {
            logger.error("修改币别信息失败...", e);
            return ApiResult.fail(String.format(ResManager.loadKDString("修改币种信息失败: %s", "CurrencyUpdateApi_4", "bos-bd-formplugin", new Object[0]), e.getMessage()));
        }
    }

}
