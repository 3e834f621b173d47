/*
 * Creates a new bd_currency record from the request map and inserts it. doCustomService builds an
 * empty dynamic object, lets validateParm copy the required number and name onto it while
 * collecting messages for missing ones, then checks and copies the optional precision and sign
 * values and stamps enabled, status and creation time. The insert happens only after every check
 * passes; otherwise the first failing precision check, or the collected messages, become the
 * failure result.
 */
package kd.bd.assistant.api;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * 保存币别
 */
public class CurrencySaveApi extends AbstractCurrencyApi {

    private static final Log logger = LogFactory.getLog(CurrencySaveApi.class);

    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            ORM orm = ORM.create();
            DynamicObject currency = orm.newDynamicObject("bd_currency");
            if (null == params) {
                return ApiResult.fail(ResManager.loadKDString("参数不能为空", "CurrencySaveApi_0", "bos-bd-formplugin", new Object[0]));
            } else {
                // Messages are only gathered here; the precision type checks below still run
                // first, so a bad amtprecision is reported even when number is also missing.
                String errorMsg = validateParm(params, currency);
                Object amtprecision = params.get("amtprecision");
                if (null != amtprecision) {
                    if (!isNumber(amtprecision)) {
                        return ApiResult.fail(ResManager.loadKDString("Amtprecision参数类型错误。", "CurrencySaveApi_1", "bos-bd-formplugin", new Object[0]));
                    }
                    currency.set("amtprecision", amtprecision);
                }
                Object priceprecision = params.get("priceprecision");
                if (null != priceprecision) {
                    if (!isNumber(priceprecision)) {
                        return ApiResult.fail(ResManager.loadKDString("Priceprecision参数类型错误。", "CurrencySaveApi_2", "bos-bd-formplugin", new Object[0]));
                    }
                    currency.set("priceprecision", priceprecision);
                }
                if (null != params.get("sign")) {
                    currency.set("sign", params.get("sign"));
                }
                // 是否启用
                currency.set("enable", "1");
                // 数据状态 C
                currency.set("status", "C");
                currency.set("createtime", new Date());
                // An empty message string means number and name were both supplied; nothing is
                // written to the database before this point.
                if (StringUtils.isBlank(errorMsg)) {
                    orm.insert(currency);
                    return ApiResult.success(currency);
                } else {
                    return ApiResult.fail(errorMsg);
                }
            }
        } catch (Exception e) {
            logger.error("保存币别信息失败...", e);
            return ApiResult.fail(String.format(ResManager.loadKDString("保存币种信息失败: %s", "CurrencySaveApi_3", "bos-bd-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Copies number and name onto the new record when each is non-null and non-empty, and appends
     * a message for each one missing; when both are missing the two messages are joined with no
     * separator.
     */
    private String validateParm(Map<String, Object> params, DynamicObject currency) {
        StringBuilder msg = new StringBuilder();
        if (null != params.get("number") && !"".equals(params.get("number"))) {
            currency.set("number", params.get("number"));
        } else {
            msg.append(ResManager.loadKDString("请输入number。", "CurrencySaveApi_4", "bos-bd-formplugin", new Object[0]));
        }
        if (null != params.get("name") && !"".equals(params.get("name"))) {
            currency.set("name", params.get("name"));
        } else {
            msg.append(ResManager.loadKDString("请输入name。", "CurrencySaveApi_5", "bos-bd-formplugin", new Object[0]));
        }
        return msg.toString();
    }

}
