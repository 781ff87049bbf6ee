// Stand-in for NoHttp's MultiValueMap: request parameters, each name with its values in order.
package com.yanzhenjie.nohttp.tools;

import java.util.LinkedHashMap;
import java.util.List;

public class MultiValueMap extends LinkedHashMap<String, List<Object>> {
    public Object getValue(String key, int index) {
        return get(key).get(index);
    }
}
