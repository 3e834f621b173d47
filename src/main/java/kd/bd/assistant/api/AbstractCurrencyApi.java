/*
 * Shared base for the currency open APIs, holding their precision-parameter check.
 */
package kd.bd.assistant.api;

/**
 * 币别开放接口的公共父类
 */
public abstract class AbstractCurrencyApi {

    /**
     * 精度参数是否为数字：数字类型，或者整数的文本
     *
     * @param value 参数值
     * @return 是否为数字
     */
    protected boolean isNumber(Object value) {
        if (value instanceof Number) {
            return true;
        }
        // Text such as " -12 " passes after trimming, while "2.5" fails.
        return value instanceof String && ((String) value).trim().matches("-?\\d+");
    }

}
