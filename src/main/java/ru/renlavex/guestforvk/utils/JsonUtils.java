package ru.renlavex.guestforvk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Перевод JSON в Map и List. Вложенные объекты становятся HashMap, массивы ArrayList, числа
 * остаются в тех типах, что дал org.json (Integer, Long, Double), null становится null.
 */
public class JsonUtils {

    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return new HashMap<>();
        }
        return toMap(json);
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.get(i)));
        }
        return list;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        return value == JSONObject.NULL ? null : value;
    }
}
