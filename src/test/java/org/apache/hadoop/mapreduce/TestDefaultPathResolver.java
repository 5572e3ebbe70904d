/*
 * Checks that DefaultPathResolver returns a full HDFS path unchanged when given an empty
 * Configuration.
 */
package org.apache.hadoop.mapreduce;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class TestDefaultPathResolver {
  @Test
  public void testPathComesBackUnchanged() throws Exception {
    PathResolver resolver = new DefaultPathResolver();
    assertEquals("hdfs://nn:8020/user/a/in", resolver.resolvePath("hdfs://nn:8020/user/a/in", new Configuration()));
  }
}
