/*
 * Holds one map's output as a byte array sized at reservation, fills it from the fetch stream and
 * passes it to the merge manager. shuffle bounds the raw stream by the compressed length with an
 * IFileInputStream, adds a pooled decompressor when a codec is set, and reads exactly
 * memory.length bytes. commit hands the whole object to closeInMemoryFile, while abort gives its
 * byte count back through unreserve. The calls run in the order reserve, shuffle, then either
 * commit or abort.
 */
package org.apache.hadoop.mapreduce.task.reduce;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.mapred.IFileInputStream;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.TaskAttemptID;

/**
 * One map's output, copied into memory (decompressed) and handed to the merge manager on commit.
 */
class InMemoryMapOutput<K, V> extends MapOutput<K, V> {
  private final Configuration conf;
  private final MergeManager<K, V> merger;
  /**
   * Sized to the decompressed length the manager reserved; shuffle must fill all of it, and abort
   * frees exactly this many bytes.
   */
  private final byte[] memory;
  private final CompressionCodec codec;

  public InMemoryMapOutput(Configuration conf, TaskAttemptID mapId,
                           MergeManager<K, V> merger, int size,
                           CompressionCodec codec, boolean primaryMapOutput) {
    super(mapId, size, primaryMapOutput);
    this.conf = conf;
    this.merger = merger;
    this.codec = codec;
    this.memory = new byte[size];
  }

  public byte[] getMemory() {
    return memory;
  }

  @Override
  public void shuffle(MapHost host, InputStream input, long compressedLength,
                      long decompressedLength, ShuffleClientMetrics metrics,
                      Reporter reporter) throws IOException {
    // The IFile stream checks the checksum that follows the data once it is read to its end.
    InputStream in = new IFileInputStream(input, compressedLength, conf);
    Decompressor decompressor = null;
    try {
      if (codec != null) {
        // The decompressor is borrowed from the pool and handed back in the finally block, so it
        // returns even when reading fails.
        decompressor = CodecPool.getDecompressor(codec);
        in = codec.createInputStream(in, decompressor);
      }
      // readFully fails on a stream that ends early, so a short output fails the fetch instead of
      // leaving unfilled bytes; with a codec the count is of decompressed bytes.
      IOUtils.readFully(in, memory, 0, memory.length);
      metrics.inputBytes(memory.length);
      reporter.progress();
    } finally {
      CodecPool.returnDecompressor(decompressor);
    }
  }

  @Override
  public void commit() throws IOException {
    // commit does not unreserve; in this package the memory is given back later by
    // InMemoryReader.close.
    merger.closeInMemoryFile(this);
  }

  @Override
  public void abort() {
    // Returns the bytes counted at reserve so that later outputs can fit again, as the manager
    // test shows after an abort.
    merger.unreserve(memory.length);
  }

  @Override
  public String getDescription() {
    return "MEMORY";
  }
}
