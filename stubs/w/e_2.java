// Stand-in for a renamed copy of fastjson's JSONObject: the work is fastjson's own.
package w;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class e_2 extends JSONObject {

    public e_2(Map<String, Object> map) {
        super(map);
    }

    public String w(String key) {
        return getString(key);
    }

    public Object v(String key) {
        return get(key);
    }

    public int u(String key) {
        return getIntValue(key);
    }
}
