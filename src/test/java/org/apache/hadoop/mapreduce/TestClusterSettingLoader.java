/*
 * Checks ClusterSettingLoader.GetClusterSetting against a local HTTP settings service that
 * SettingServiceStub starts once for the class from stubs/clusters.json and stops at the end. One
 * test compares the whole settings map for a known cluster id with nine expected entries. The
 * other expects an IOException whose message carries the service's return message for an id the
 * data file lacks.
 */
package org.apache.hadoop.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import settingservice.SettingServiceStub;

/** ClusterSettingLoader against the settings service stand-in on this machine, port 2000. */
public class TestClusterSettingLoader {
  private static HttpServer service;

  @BeforeClass
  public static void startService() throws IOException {
    // The loader is given only a host name, so it must reach this fixed port for the tests to
    // pass.
    service = SettingServiceStub.start(2000, new File("stubs/clusters.json"));
  }

  @AfterClass
  public static void stopService() {
    // A delay of 0 stops the server at once without waiting for open exchanges.
    service.stop(0);
  }

  @Test
  public void testSettingsOfAKnownCluster() throws IOException {
    // Map equality ignores order but not extra keys, so the result must hold exactly these nine
    // entries.
    Map<String, String> expected = new HashMap<String, String>();
    String zk = "zk1.chb-9l30zt0o.example:2181,zk2.chb-9l30zt0o.example:2181,"
        + "zk3.chb-9l30zt0o.example:2181";
    expected.put("hbase.zookeeper.quorum.rs", zk);
    expected.put("fs.server.defaultFS", "hdfs://nn.chb-9l30zt0o.example:8020");
    expected.put("mapreduce.job.hdfs-servers", "hdfs://nn.chb-9l30zt0o.example:8020");
    expected.put("yarn.resourcemanager.admin.address", "rm.chb-9l30zt0o.example:8033");
    expected.put("yarn.resourcemanager.scheduler.address", "rm.chb-9l30zt0o.example:8030");
    // fs.defaultFS and fs.server.defaultFS carry different hosts, so the test fails if a loader
    // copies one key's value into the other.
    expected.put("fs.defaultFS", "hdfs://vnn.chb-9l30zt0o.example:8020");
    expected.put("mapreduce.framework.name", "yarn");
    expected.put("yarn.resourcemanager.address", "vrm.chb-9l30zt0o.example:8032");
    expected.put("mapreduce.jobhistory.address", "vjh.chb-9l30zt0o.example:10020");
    assertEquals(expected, ClusterSettingLoader.GetClusterSetting("localhost", "chb-9l30zt0o"));
  }

  @Test
  public void testUnknownClusterEndsInIOExceptionWithTheServiceMessage() {
    try {
      ClusterSettingLoader.GetClusterSetting("localhost", "chb-unknown");
      fail("settings of an unknown cluster");
    } catch (IOException e) {
      // The expected text joins the loader's own prefix with the returnMsg the service sends for
      // return code 2.
      assertEquals("GetClusterSetting System err:unknown cluster chb-unknown", e.getMessage());
    }
  }
}
