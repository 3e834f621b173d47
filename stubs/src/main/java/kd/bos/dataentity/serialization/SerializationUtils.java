// Stand-in for the host platform: JSON serialisation; parsed objects come back as plain lists and ordered maps.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        if (type != Object.class && !Map.class.isAssignableFrom(type) && !List.class.isAssignableFrom(type)) {
            // a bean such as a tree node
            return JSON.parseObject(json, type);
        }
        Object parsed = JSON.parse(json, Feature.OrderedField);
        return (T) plain(parsed);
    }

    @SuppressWarnings("unchecked")
    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<?> type) {
        return json == null ? null : (java.util.List<T>) JSON.parseArray(json, type);
    }

    private static Object plain(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object item : (List<?>) o) {
                l.add(plain(item));
            }
            return l;
        }
        return o;
    }
}
