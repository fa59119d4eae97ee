// Stand-in for a renamed copy of fastjson's JSON: each call hands on to fastjson.
package w;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

import b0.c1_2;

public class a_2 {

    public static e_2 k(String text) {
        return new e_2(JSON.parseObject(text));
    }

    public static String n(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> List<T> g(String text, Class<T> clazz) {
        return JSON.parseArray(text, clazz);
    }

    public static String r(Object object, c1_2... features) {
        SerializerFeature[] serializerFeatures = new SerializerFeature[features.length];
        for (int i = 0; i < features.length; i++) {
            serializerFeatures[i] = SerializerFeature.valueOf(features[i].name());
        }
        return JSON.toJSONString(object, serializerFeatures);
    }
}
