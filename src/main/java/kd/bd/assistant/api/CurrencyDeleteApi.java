/*
 * Deletes one currency record from the bd_currency entity by the id in the request map and wraps
 * the outcome in an ApiResult, turning any exception into a logged failure result whose text
 * carries the exception message.
 */
package kd.bd.assistant.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * 删除币别
 */
public class CurrencyDeleteApi extends AbstractCurrencyApi {

    private static final Log logger = LogFactory.getLog(CurrencyDeleteApi.class);

    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            ORM orm = ORM.create();
            // Only a null map or a missing id is rejected here; any other id value is passed to
            // delete as given.
            if (null != params && null != params.get("id")) {
                orm.delete("bd_currency", params.get("id"));
            } else {
                return ApiResult.fail(ResManager.loadKDString("id不能为空", "CurrencyDeleteApi_0", "bos-bd-formplugin", new Object[0]));
            }
            return ApiResult.success(ResManager.loadKDString("币种删除成功", "CurrencyDeleteApi_1", "bos-bd-formplugin", new Object[0]));
        } catch (Exception e) {
            logger.error("删除币别信息失败...", e);
            return ApiResult.fail(String.format(ResManager.loadKDString("删除币种信息失败: %s", "CurrencyDeleteApi_2", "bos-bd-formplugin", new Object[0]), e.getMessage()));
        }
    }

}
