// Stand-in for the host platform: starts it from a JSON file that holds the request context
// ("context": tenant, account, userId, userName), the entity types ("entities": name, displayName,
// properties, "name:entity" for a property that refers to a record of that entity, "name:entity[]"
// for an entry) and the records
// ("records": "$entityname", "$id" and the fields; a referring field holds the record's id).
package kd.bos.stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class Host {

    private Host() {
    }

    public static void start(Path file) throws IOException {
        JSONObject host = JSON.parseObject(new String(Files.readAllBytes(file), "UTF-8"));
        JSONObject c = host.getJSONObject("context");
        RequestContext ctx = new RequestContext();
        ctx.setTenantId(c.getString("tenant"));
        ctx.setAccountId(c.getString("account"));
        ctx.setUserId(c.getString("userId"));
        ctx.setUserName(c.getString("userName"));
        ctx.setTraceId(UUID.randomUUID().toString());
        RequestContextCreator.restoreForMQ(ctx);
        for (Object o : host.getJSONArray("entities")) {
            JSONObject e = (JSONObject) o;
            EntityMetadataCache.register(new MainEntityType(e.getString("name"), e.getString("displayName"),
                    e.getJSONArray("properties").toArray(new String[0])));
        }
        for (Object o : host.getJSONArray("records")) {
            JSONObject r = (JSONObject) o;
            DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(r.getString("$entityname")));
            for (Map.Entry<String, Object> f : r.entrySet()) {
                if (!f.getKey().startsWith("$")) {
                    obj.set(f.getKey(), f.getValue());
                }
            }
            obj.set("id", r.get("$id"));
            DataStore.save(obj);
        }
    }
}
