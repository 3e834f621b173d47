/*
 * Loads currencies from bd_currency, reading only their id and number fields, filtered by an
 * optional number and an optional id taken from the request map; an exception becomes a logged
 * failure result carrying its message.
 */
package kd.bd.assistant.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查询币别
 */
public class CurrencyQueryApi extends AbstractCurrencyApi {

    private static final Log logger = LogFactory.getLog(CurrencyQueryApi.class);

    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            // Both filters, when present, are passed together, so a request with number and id
            // matches only a record meeting both conditions.
            List<QFilter> list = new ArrayList<>();
            // A null or empty-string value counts as absent, so {"number": ""} adds no filter and,
            // with no id, every currency is returned.
            if (null != params && null != params.get("number") && !"".equals(params.get("number"))) {
                list.add(new QFilter("number", "=", params.get("number")));
            }
            if (null != params && null != params.get("id") && !"".equals(params.get("id"))) {
                list.add(new QFilter("id", "=", params.get("id")));
            }
            // 无过滤条件时查询全部币别
            DynamicObject[] currencies = BusinessDataServiceHelper.load("bd_currency", "id,number", list.size() > 0 ? list.toArray(new QFilter[0]) : null);
            return ApiResult.success(currencies);
        } catch (Exception e) {
            logger.error("查询币别信息失败...", e);
            return ApiResult.fail(String.format(ResManager.loadKDString("查询币种信息失败: %s", "CurrencyQueryApi_0", "bos-bd-formplugin", new Object[0]), e.getMessage()));
        }
    }

}
