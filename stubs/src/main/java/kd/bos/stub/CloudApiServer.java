// Stand-in for the host platform's cloud API: a small HTTP server on 127.0.0.1 that serves the
// white-list entries of a JSON file (an array) in pages, by the query parameters pageNo (from 1)
// and pageSize, as {"status":true,"data":[...]}.
package kd.bos.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

public final class CloudApiServer {

    private CloudApiServer() {
    }

    /**
     * Starts the server on a free port and answers its base URL.
     */
    public static String start(Path whiteList) throws IOException {
        JSONArray entries = JSON.parseArray(new String(Files.readAllBytes(whiteList), "UTF-8"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<String, String>();
            String q = exchange.getRequestURI().getRawQuery();
            for (String pair : q == null ? new String[0] : q.split("&")) {
                int i = pair.indexOf('=');
                query.put(pair.substring(0, i), pair.substring(i + 1));
            }
            int pageNo = Integer.parseInt(query.getOrDefault("pageNo", "1"));
            int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "100"));
            int from = Math.min(entries.size(), (pageNo - 1) * pageSize);
            JSONObject answer = new JSONObject();
            answer.put("status", true);
            answer.put("data", entries.subList(from, Math.min(entries.size(), from + pageSize)));
            byte[] body = answer.toJSONString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
