package org.apache.hadoop.mapreduce.task.reduce;

import java.io.IOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.mapred.RawKeyValueIterator;
import org.apache.hadoop.mapreduce.TaskAttemptID;

/**
 * Takes the map outputs that the fetchers copy. It stands in front of Hadoop's interface of the
 * same name, which Hadoop's Fetcher takes, and adds the call-backs of this package's map outputs
 * and readers.
 */
@InterfaceAudience.LimitedPrivate({"MapReduce"})
@InterfaceStability.Unstable
public interface MergeManager<K, V> {
  // Blocks while no map output can be taken.
  public void waitForResource() throws InterruptedException;
  // Room for one map's output, or null when the fetcher must ask again later.
  public MapOutput<K, V> reserve(TaskAttemptID mapId, long requestedSize,
                                 int fetcher) throws IOException;
  public RawKeyValueIterator close() throws Throwable;
  // Frees memory held by an aborted or fully read in-memory output.
  public void unreserve(long size);
  public void closeInMemoryFile(InMemoryMapOutput<K, V> mapOutput);
  public void closeOnDiskFile(MergeManagerImpl.CompressAwarePath file);
  // Called once every map output of the job has been fetched.
  public void allMapOutputsFetched();
}
