package org.apache.hadoop.mapreduce;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

/**
 * PathResolver is used to resolve a paths which can be used in mapreduce
 * job. By default, it returns the same path without making any changes to it.
 */
public interface PathResolver {
  /**
   * Takes a path string plus the job configuration and returns the path to use; implementations
   * may throw IOException when resolution fails.
   */
  public String resolvePath(String str, Configuration conf) throws IOException;
}
