/*
 * Calls a cloud API by HTTP GET and returns the "data" list of its JSON answer. The base URL comes
 * from the ISC_CLOUD_API_URL setting via ContextUtil. A missing setting and any IOException are
 * both turned into an IscBizException.
 */
package kd.isc.iscb.platform.core.solution;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * Reads the public resources of the cloud API, whose base URL is the tenant property
 * ISC_CLOUD_API_URL.
 */
public class PublicResourceUtil {

    public static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * The "data" list of the API's answer to a GET with the parameters.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> queryListByGet(String api, Map<String, Object> param) {
        String base = ContextUtil.getTenantProperty("ISC_CLOUD_API_URL");
        if (base == null) {
            throw new IscBizException(ResManager.loadKDString("没有设置云端接口地址（ISC_CLOUD_API_URL）。", "PublicResourceUtil_0", "isc-iscb-platform-core"));
        }
        try {
            // Parameters are appended URL-encoded in the map's iteration order. For api "list" and
            // a map iterating page=1 then size=100, the URL is base/list?page=1&size=100. An empty
            // map adds no query string at all.
            StringBuilder url = new StringBuilder(base).append('/').append(api);
            char separator = '?';
            for (Map.Entry<String, Object> e : param.entrySet()) {
                url.append(separator).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                separator = '&';
            }
            HttpURLConnection cn = (HttpURLConnection) new URL(url.toString()).openConnection();
            try (InputStream in = cn.getInputStream()) {
                Map<String, Object> answer = (Map<String, Object>) Json.toObject(NetUtil.readText(in));
                // A missing "data" key gives null. The finally block disconnects whether reading
                // succeeded or threw.
                return (List<Map<String, Object>>) answer.get("data");
            } finally {
                cn.disconnect();
            }
        } catch (IOException e) {
            throw new IscBizException(String.format(ResManager.loadKDString("调用云端接口失败：%s", "PublicResourceUtil_1", "isc-iscb-platform-core"), e.getMessage()), e);
        }
    }
}
