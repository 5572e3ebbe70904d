/*
 * Copies one map's output byte for byte to a temporary file on the raw local file system and, on
 * commit, renames it to the path MapOutputFile chose for this map. The constructor opens the
 * stream, and shuffle copies exactly compressedLength bytes through readWithChecksum in 64 KiB
 * chunks, closes the stream and records the length. commit then reports the final path with the
 * raw size and that compressed size to the merge manager, so it must come after shuffle. abort
 * only deletes the temporary file.
 */
package org.apache.hadoop.mapreduce.task.reduce;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.IFileInputStream;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapOutputFile;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.TaskAttemptID;

/**
 * One map's output, copied as it came (compressed, with its checksum) to a temporary file on
 * local disk, and moved into place on commit.
 */
class OnDiskMapOutput<K, V> extends MapOutput<K, V> {
  private static final Log LOG = LogFactory.getLog(OnDiskMapOutput.class);
  private final JobConf conf;
  private final MergeManager<K, V> merger;
  private final FileSystem fs;
  private final Path tmpOutputPath;
  private final Path outputPath;
  private final OutputStream disk;
  /**
   * Zero until shuffle completes; commit reports whatever it holds.
   */
  private long compressedSize;

  public OnDiskMapOutput(TaskAttemptID mapId, TaskAttemptID reduceId,
                         MergeManager<K, V> merger, long size, JobConf conf,
                         MapOutputFile mapOutputFile, int fetcher,
                         boolean primaryMapOutput) throws IOException {
    super(mapId, size, primaryMapOutput);
    this.conf = conf;
    this.merger = merger;
    // getRaw gives the raw local file system, so no separate checksum files are written beside the
    // output.
    this.fs = FileSystem.getLocal(conf).getRaw();
    this.outputPath = mapOutputFile.getInputFileForWrite(mapId.getTaskID(), size);
    // The fetcher number is appended to the name, so fetcher 3 writes to the final path plus "3"
    // and two fetchers never share one temporary file.
    this.tmpOutputPath = outputPath.suffix(String.valueOf(fetcher));
    this.disk = fs.create(tmpOutputPath);
  }

  @Override
  public void shuffle(MapHost host, InputStream input, long compressedLength,
                      long decompressedLength, ShuffleClientMetrics metrics,
                      Reporter reporter) throws IOException {
    IFileInputStream in = new IFileInputStream(input, compressedLength, conf);
    byte[] buf = new byte[64 * 1024];
    long bytesLeft = compressedLength;
    try {
      while (bytesLeft > 0) {
        // Each read asks for no more than the bytes left, so nothing beyond this map's segment is
        // taken from the stream; for 150000 bytes the reads are 65536, 65536 and 18928. The cast
        // cannot overflow because the minimum is at most 65536.
        int n = in.readWithChecksum(buf, 0, (int) Math.min(bytesLeft, buf.length));
        disk.write(buf, 0, n);
        bytesLeft -= n;
        metrics.inputBytes(n);
        reporter.progress();
      }
    } finally {
      // Closed in finally so that the file handle is released even when the copy fails, leaving
      // abort free to delete the file.
      disk.close();
    }
    compressedSize = compressedLength;
  }

  @Override
  public void commit() throws IOException {
    // The rename comes before closeOnDiskFile so that the manager only ever sees the file at its
    // final path.
    fs.rename(tmpOutputPath, outputPath);
    merger.closeOnDiskFile(new MergeManagerImpl.CompressAwarePath(outputPath,
        getSize(), compressedSize));
  }

  @Override
  public void abort() {
    try {
      // A non-recursive delete of the temporary file only; failure is logged rather than thrown
      // because abort declares no exception.
      fs.delete(tmpOutputPath, false);
    } catch (IOException ie) {
      LOG.info("failure to clean up " + tmpOutputPath, ie);
    }
  }

  @Override
  public String getDescription() {
    return "DISK";
  }
}
