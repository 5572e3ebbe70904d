/*
 * Serves the raw keys and values of an in-memory map output straight out of its byte array. The
 * parent IFile.Reader gets no stream, only a length, and positionToNextRecord reads each record
 * header from memDataIn. For every record a caller calls nextRawKey and then nextRawValue, and
 * each resets the caller's buffer to point into the shared array. close returns fileLength bytes
 * to the manager.
 */
package org.apache.hadoop.mapreduce.task.reduce;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.mapred.IFile;
import org.apache.hadoop.mapreduce.TaskAttemptID;

/**
 * Reads the records of an in-memory map output; closing it frees that memory in the merge
 * manager.
 */
public class InMemoryReader<K, V> extends IFile.Reader<K, V> {
  private final MergeManager<K, V> merger;
  private final DataInputBuffer memDataIn = new DataInputBuffer();

  public InMemoryReader(MergeManager<K, V> merger, TaskAttemptID taskAttemptId,
                        byte[] data, int start, int length, Configuration conf)
      throws IOException {
    // Only the length is passed, with no stream or codec, because all reading goes through
    // memDataIn.
    super(conf, null, length, null, null);
    this.merger = merger;
    memDataIn.reset(data, start, length);
  }

  @Override
  public boolean nextRawKey(DataInputBuffer key) throws IOException {
    if (!positionToNextRecord(memDataIn)) {
      return false;
    }
    // The key buffer points into the shared array instead of copying it; the skip then moves past
    // the key so that the value comes next.
    key.reset(memDataIn.getData(), memDataIn.getPosition(), currentKeyLength);
    memDataIn.skip(currentKeyLength);
    bytesRead += currentKeyLength;
    return true;
  }

  @Override
  public void nextRawValue(DataInputBuffer value) throws IOException {
    // Must follow a nextRawKey that returned true, since that call set currentValueLength from the
    // record header; recNo counts a record once its value is taken.
    value.reset(memDataIn.getData(), memDataIn.getPosition(), currentValueLength);
    memDataIn.skip(currentValueLength);
    bytesRead += currentValueLength;
    ++recNo;
  }

  @Override
  public void close() {
    merger.unreserve(fileLength);
  }
}
