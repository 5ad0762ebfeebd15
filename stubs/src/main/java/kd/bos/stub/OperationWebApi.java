// Stand-in for the host platform: another application's web API. save(entity, json) saves the "datas"
// records as records of the entity and answers {"success":true,"data":[{"id":...}]} with their ids.
package kd.bos.stub;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public final class OperationWebApi {

    private OperationWebApi() {
    }

    public static String save(String entity, String json) {
        JSONArray ids = new JSONArray();
        for (Object o : JSON.parseObject(json).getJSONArray("datas")) {
            DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            for (Map.Entry<String, Object> e : ((JSONObject) o).entrySet()) {
                obj.set(e.getKey(), e.getValue());
            }
            obj.set("id", null);
            DataStore.save(obj);
            JSONObject id = new JSONObject();
            id.put("id", obj.getPkValue());
            ids.add(id);
        }
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("data", ids);
        return answer.toJSONString();
    }
}
