/*
 * STAND-IN, not the real thing: a small working replacement for the cluster-management service
 * that org.apache.hadoop.mapreduce.ClusterSettingLoader asks for a cluster's Hadoop settings.
 * That service can't be had here. This one answers the one call the client makes (POST
 * /interface, interface "qhbase.galileo.getsettinginfo", para.ClusterId) from the clusters in a
 * JSON data file (stubs/clusters.json by default), on 127.0.0.1, port 2000 unless told otherwise.
 *
 * Run: java -cp <test classpath> settingservice.SettingServiceStub [port] [data file]
 */
package settingservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

public class SettingServiceStub {
  static final String GET_SETTING_INFO = "qhbase.galileo.getsettinginfo";

  /** Starts the service on the loopback address; port 0 picks a free one. */
  public static HttpServer start(int port, File dataFile) throws IOException {
    final JsonObject clusters;
    try (Reader data = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
      clusters = JsonParser.parseReader(data).getAsJsonObject();
    }
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/interface", exchange -> {
      JsonObject call;
      try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
        call = JsonParser.parseReader(body).getAsJsonObject().getAsJsonObject("interface");
      }
      String name = call.get("interfaceName").getAsString();
      String clusterId = call.getAsJsonObject("para").get("ClusterId").getAsString();
      JsonObject reply = new JsonObject();
      if (!GET_SETTING_INFO.equals(name)) {
        reply.addProperty("returnCode", 1);
        reply.addProperty("returnMsg", "unknown interface " + name);
      } else if (!clusters.has(clusterId)) {
        reply.addProperty("returnCode", 2);
        reply.addProperty("returnMsg", "unknown cluster " + clusterId);
      } else {
        reply.addProperty("returnCode", 0);
        reply.addProperty("returnMsg", "ok");
        reply.add("data", clusters.get(clusterId));
      }
      byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, out.length);
      exchange.getResponseBody().write(out);
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 2000;
    File dataFile = new File(args.length > 1 ? args[1] : "stubs/clusters.json");
    HttpServer server = start(port, dataFile);
    System.out.println("settings service stand-in on " + server.getAddress() + ", clusters from "
        + dataFile);
  }
}
