/*
 * Defines the contract for a reduce-side merger. It is configured once with the task's
 * configuration, local file system, directory allocator, codec, combiner and counters. It then
 * hands out MapOutput holders sized per map attempt and yields one RawKeyValueIterator over the
 * merged data. The interface holds no state of its own, so any shared state lives in the objects
 * passed to initialize.
 */
package org.apache.hadoop.mapreduce.task.reduce;

import java.io.IOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalDirAllocator;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapOutputFile;
import org.apache.hadoop.mapred.RawKeyValueIterator;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.Task;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.util.Progress;

@SuppressWarnings({ "rawtypes"})
@InterfaceAudience.LimitedPrivate({"MapReduce"})
@InterfaceStability.Unstable
public interface ReduceInputMerger<K, V> {
  
  // Receives every collaborator an implementation may use, including the counters it can update
  // and the ExceptionReporter for surfacing failures.
  public void initialize(TaskAttemptID reduceId, JobConf jobConf,
                         FileSystem localFs, LocalDirAllocator localDirAllocator,
                         Reporter reporter, CompressionCodec codec,
                         Class<? extends Reducer> combinerClass,
                         Task.CombineOutputCollector<K, V> combineCollector,
                         Counters.Counter spilledRecordsCounter, Counters.Counter reduceCombineInputCounter,
                         Counters.Counter mergedMapOutputsCounter, ExceptionReporter exceptionReporter,
                         Progress mergePhase, MapOutputFile mapOutputFile);
  // Callers must handle InterruptedException here.
  public void waitForResource() throws InterruptedException;
  // Returns a MapOutput for the given map attempt sized by requestedSize; fetcher identifies which
  // fetcher asked.
  public MapOutput<K, V> reserve(TaskAttemptID mapId, long requestedSize,
                              int fetcher) throws IOException;
  public void close() throws Throwable;
  // Builds the final iterator from a Shuffle; the next overload builds it from local file paths
  // instead.
  RawKeyValueIterator getKeyValueIterator(Shuffle<K, V> shuffle) throws IOException, InterruptedException;
  RawKeyValueIterator getKeyValueIterator(Path[] localFiles) throws IOException;
}
