package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;

/**
 * JSON text to and from maps, lists and plain values.
 */
public final class Json {

    private Json() {
    }

    public static Object toObject(String json) {
        return JSON.parse(json);
    }

    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
