/*
 * Fetches connection settings for one cluster instance from an HTTP service and maps them to
 * Hadoop and YARN configuration keys. GetClusterSetting builds a JSON request envelope with
 * makePack, posts it to port 2000 of the given host and checks the HTTP status. It then hands the
 * body to parseRsp, which checks the service's return code and turns its data object into property
 * names. A new HTTP client is made for each call and shut down before the call ends.
 */
package org.apache.hadoop.mapreduce;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ClusterSettingLoader {
	/**
	 * Wraps the interface name and its parameters in an envelope. timestamp and eventId both take
	 * the millisecond value of the same Date, so they are always equal.
	 */
	private static HashMap<String, Object> makePack(String interfacename, HashMap<String, Object> request) {
		Date now = new Date();
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("interfaceName", interfacename);
		req.put("para", request);

		HashMap<String, Object> pack = new HashMap<String, Object>();
		pack.put("version", "4.0");
		pack.put("caller", "shark");
		pack.put("callee", "galileo");
		pack.put("password", "YOUR_PASSWORD");
		pack.put("timestamp", now.getTime());
		pack.put("eventId", now.getTime());
		pack.put("interface", req);
		return pack;
	}

	private static HashMap<String, String> parseRsp(String rsp) throws IOException {
		Gson json = new Gson();
		// Gson parses untyped JSON numbers as Double, which is why returnCode is cast to Double
		// and truncated to an int, so 0.0 becomes 0.
		HashMap<String, Object> map = json.fromJson(rsp, HashMap.class);
		Object retcode = map.get("returnCode");

		if (retcode == null) {
			throw new IOException("GetClusterSetting status unkonw returncode");
		}
		int code = ((Double) retcode).intValue();
		String msg = (String) map.get("returnMsg");
		if (code != 0) {
			throw new IOException("GetClusterSetting System err:" + msg);
		}
		// Gson holds nested untyped JSON objects as LinkedTreeMap, hence this cast.
		LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) map.get("data");
		HashMap<String, String> ret = new HashMap<String, String>();
		ret.put("hbase.zookeeper.quorum.rs", (String ) data.get("zkaddr"));
		ret.put("fs.server.defaultFS", "hdfs://" + data.get("defaultFS"));
		ret.put("mapreduce.job.hdfs-servers", "hdfs://" + data.get("defaultFS"));
		ret.put("yarn.resourcemanager.admin.address", (String) data.get("rmadminaddr"));
		ret.put("yarn.resourcemanager.scheduler.address", (String) data.get("rmschaddr"));
		ret.put("fs.defaultFS", "hdfs://" + data.get("vdefaultFS"));
		ret.put("mapreduce.framework.name", "yarn");
		ret.put("yarn.resourcemanager.address", (String) data.get("vrmaddr"));
		ret.put("mapreduce.jobhistory.address", (String)data.get("vjobhisaddr"));
		return ret;
	}

	public static HashMap<String, String> GetClusterSetting(String ip, String instanceId) throws IOException {
		HttpParams  httpParams=new BasicHttpParams();
		// Connect and read timeouts are each 2000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
		HttpConnectionParams.setSoTimeout(httpParams, 2000);
		 HttpClient httpclient = new DefaultHttpClient(httpParams);
		 HttpPost post = new HttpPost("http://"+ip+ ":2000/interface");
		 HashMap<String, Object> req=new HashMap<String, Object>();
		 req.put("ClusterId", instanceId);
		 HashMap<String, Object> pack = makePack("qhbase.galileo.getsettinginfo", req);
		 Gson json = new Gson();
		 String stringData = json.toJson(pack);
		 post.setEntity(new StringEntity(stringData));
		 try {
			 HttpResponse response = httpclient.execute(post);
		 
			 int status = response.getStatusLine().getStatusCode();
			 if(status != 200) {
				 throw new IOException("GetClusterSetting status err:"+ status);
			 }
		 
			 ByteArrayOutputStream out = new ByteArrayOutputStream();
			 response.getEntity().writeTo(out);
			 out.close();
			 return parseRsp(out.toString());
		 } finally {
			 // Runs whether the call returns, throws on a non-200 status or fails while parsing.
			 httpclient.getConnectionManager().shutdown();
		 }
	}
	/**
	 * Sample call against the local host. A failure only prints its stack trace.
	 */
	public static void main(String[] args) {
		try {
			GetClusterSetting("127.0.0.1", "chb-9l30zt0o");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
