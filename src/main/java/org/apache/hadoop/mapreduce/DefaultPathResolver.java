package org.apache.hadoop.mapreduce;

import org.apache.hadoop.conf.Configuration;

/**
 * Default Path resolver implementation. It just returns the input
 * path as is without doing any transformation.
 */
public class DefaultPathResolver implements PathResolver {
  @Override
  public String resolvePath(String str, Configuration conf){
    // Returns the argument unchanged, so a null path stays null and conf is never read; this
    // method never throws.
    return str;
  }
}
