/*
 * Exercises NoMergeManager with the ShuffleWithoutBarriers plugin it is built with. The tests
 * cover the choice between memory and disk, the range checks on the two percentages, the iterator
 * that yields records from committed outputs until all are fetched, and how an exception reported
 * to the plugin ends both iteration and close. setUp builds a fresh JobConf and plugin for each
 * test, manager() builds a manager bound to them, and fetch turns a list of words into a committed
 * map output.
 */
package org.apache.hadoop.mapreduce.task.reduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalDirAllocator;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.IFile;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MROutputFiles;
import org.apache.hadoop.mapred.RawKeyValueIterator;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.ShuffleConsumerPlugin;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.util.Progress;
import org.junit.Before;
import org.junit.Test;

/**
 * NoMergeManager's rules, with memoryLimit 1000 bytes and maxSingleShuffleLimit 500 bytes, fed
 * the way Hadoop's Fetcher feeds it: reserve, shuffle an IFile segment, commit.
 */
public class TestNoMergeManager {
  private static final TaskAttemptID REDUCE_ID = TaskAttemptID.forName("attempt_1_0001_r_000000_0");
  private JobConf conf;
  private FileSystem localFs;
  private ShuffleWithoutBarriers<Text, IntWritable> plugin;

  @Before
  public void setUp() throws Exception {
    conf = new JobConf();
    // Local dirs sit under the build data directory, so on-disk map outputs land in a scratch
    // area.
    conf.set("mapreduce.cluster.local.dir",
        new Path(System.getProperty("test.build.data", "target/test-dir"), "local").toString());
    // The limits come from 1000 x 1.0 = 1000 for memoryLimit and 1000 x 0.5 = 500 for
    // maxSingleShuffleLimit.
    conf.setLong("mapreduce.reduce.memory.totalbytes", 1000);
    conf.setFloat("mapreduce.reduce.shuffle.input.buffer.percent", 1.0f);
    conf.setFloat("mapreduce.reduce.shuffle.memory.limit.percent", 0.5f);
    localFs = FileSystem.getLocal(conf);
    plugin = new ShuffleWithoutBarriers<Text, IntWritable>();
    // The plugin is initialised before any manager() call, because the manager takes it and the
    // tests report exceptions and close through it.
    plugin.init(new ShuffleConsumerPlugin.Context<Text, IntWritable>(REDUCE_ID, conf, localFs,
        null, new LocalDirAllocator("mapreduce.cluster.local.dir"), Reporter.NULL, null, null,
        null, null, null, null, null, null, null, null, new Progress(), null, null,
        new MROutputFiles(), null));
  }

  /**
   * A new manager per call, so each test starts with nothing reserved.
   */
  private NoMergeManager<Text, IntWritable> manager() {
    return new NoMergeManager<Text, IntWritable>(REDUCE_ID, conf, localFs,
        new LocalDirAllocator("mapreduce.cluster.local.dir"), Reporter.NULL, null, null, null,
        null, null, null, plugin, null, new MROutputFiles());
  }

  private static TaskAttemptID map(int n) {
    // Only n from 0 to 9 gives a six-digit task number; n 3 gives task m_000003.
    return TaskAttemptID.forName("attempt_1_0001_m_00000" + n + "_0");
  }

  /** Reserves room for one map's output and copies it in as the Fetcher does. */
  private MapOutput<Text, IntWritable> fetch(NoMergeManager<Text, IntWritable> manager, int map,
                                            String... words) throws IOException {
    // With no codec, shuffle reads the bytes back as written; reserve gets the raw length, which
    // sizes an in-memory array, while shuffle gets the compressed length that bounds its
    // IFileInputStream.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    IFile.Writer<Text, IntWritable> writer = new IFile.Writer<Text, IntWritable>(conf,
        new FSDataOutputStream(bytes, null), Text.class, IntWritable.class, null, null);
    for (String word : words) {
      writer.append(new Text(word), new IntWritable(1));
    }
    // close writes the end-of-file marker and checksum, so the two lengths are final only after
    // it.
    writer.close();
    MapOutput<Text, IntWritable> output = manager.reserve(map(map), writer.getRawLength(), 0);
    // Neither map output type reads the host, so null is enough here.
    output.shuffle(null, new ByteArrayInputStream(bytes.toByteArray()),
        writer.getCompressedLength(), writer.getRawLength(),
        new ShuffleClientMetrics(REDUCE_ID, conf), Reporter.NULL);
    // commit hands the output to the manager, and only committed outputs show up in the iterator.
    output.commit();
    return output;
  }

  @Test
  public void testReserveInMemoryBelowTheLimitOnDiskAtItAndNothingWhileMemoryIsFull()
      throws Exception {
    NoMergeManager<Text, IntWritable> manager = manager();
    // 499 is below the 500 limit, so it goes to memory and usedMemory becomes 499.
    assertTrue(manager.reserve(map(1), 499, 0) instanceof InMemoryMapOutput);
    // 500 equals maxSingleShuffleLimit, and the test expects disk for any size at or above it.
    MapOutput<Text, IntWritable> onDisk = manager.reserve(map(2), 500, 0);
    assertTrue(onDisk instanceof OnDiskMapOutput);
    // Disk outputs never count against memory, so usedMemory stays 499 and the next 499 makes it
    // 998.
    onDisk.abort();
    assertTrue(manager.reserve(map(3), 499, 0) instanceof InMemoryMapOutput);
    // usedMemory 998 is not over 1000 yet, so this one still fits; then it is.
    MapOutput<Text, IntWritable> last = manager.reserve(map(4), 10, 0);
    assertTrue(last instanceof InMemoryMapOutput);
    // After map 4 usedMemory is 998 + 10 = 1008, over 1000, so reserve returns null and a fetcher
    // must ask again.
    assertNull(manager.reserve(map(5), 10, 0));
    // Unreserving 10 brings usedMemory back to 998, so the retried map 5 fits.
    last.abort();
    assertTrue(manager.reserve(map(5), 10, 0) instanceof InMemoryMapOutput);
  }

  @Test
  public void testPercentsOutOfRangeAreRefused() {
    // 1.5 is over 1.0, and the constructor itself must throw.
    conf.setFloat("mapreduce.reduce.shuffle.input.buffer.percent", 1.5f);
    try {
      manager();
      fail("input.buffer.percent 1.5 accepted");
    } catch (IllegalArgumentException expected) {
    }
    // The first percent is made valid again so that only memory.limit.percent 0 can cause the
    // second refusal.
    conf.setFloat("mapreduce.reduce.shuffle.input.buffer.percent", 0.5f);
    conf.setFloat("mapreduce.reduce.shuffle.memory.limit.percent", 0.0f);
    try {
      manager();
      fail("memory.limit.percent 0 accepted");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test(timeout = 30000)
  public void testIteratorYieldsEveryOutputUntilAllAreFetched() throws Exception {
    NoMergeManager<Text, IntWritable> manager = manager();
    // Each fig record takes 10 bytes (two length vints, 4 for the Text and 4 for the IntWritable),
    // about 1000 for 100, which sends map 3 to disk while maps 1 and 2 stay in memory.
    String[] figs = new String[100];
    Arrays.fill(figs, "fig");
    fetch(manager, 1, "apple", "pear");
    // A map with no records still commits an output, and the iterator must pass over it.
    fetch(manager, 2);
    assertTrue(fetch(manager, 3, figs) instanceof OnDiskMapOutput);
    // The path of the committed disk output is kept so that the end of the test can check the file
    // is gone.
    Path onDisk = manager.onDiskMapOutputs.get(0);
    assertTrue(localFs.exists(onDisk));

    final RawKeyValueIterator records = manager.getRawKeyValueIterator();
    List<String> keys = new ArrayList<String>();
    // 102 = 2 records from map 1, none from map 2 and 100 from map 3.
    for (int i = 0; i < 102; i++) {
      assertTrue(records.next());
      Text key = new Text();
      // getKey gives the raw serialized key, so it is read back into a Text.
      key.readFields(records.getKey());
      keys.add(key.toString());
    }
    List<String> expected = new ArrayList<String>(Arrays.asList("apple", "pear"));
    expected.addAll(Arrays.asList(figs));
    // List equality checks order too: map 1's records come before map 3's, with no sorting across
    // outputs.
    assertEquals(expected, keys);

    // Drained, but more map outputs may come: next() waits until all are fetched.
    FutureTask<Boolean> more = new FutureTask<Boolean>(records::next);
    // next() runs on another thread because it is expected to block.
    new Thread(more).start();
    // The pause gives a non-blocking next() time to finish, so isDone still being false shows that
    // it waits.
    Thread.sleep(300);
    assertFalse(more.isDone());
    manager.allMapOutputsFetched();
    // Once all outputs are fetched the waiting next() returns false; the 10 s bound turns a missed
    // wake-up into a failure instead of a hang.
    assertFalse(more.get(10, TimeUnit.SECONDS));
    // The disk output has been removed by the time iteration ends.
    assertFalse(localFs.exists(onDisk));
  }

  @Test(timeout = 30000)
  public void testReportedExceptionEndsTheIteratorAndFailsClose() throws Exception {
    NoMergeManager<Text, IntWritable> manager = manager();
    fetch(manager, 1, "apple");
    IOException lost = new IOException("map output lost");
    // The exception is reported to the plugin, and the manager's iterator must notice it.
    plugin.reportException(lost);
    try {
      // Map 1's record is still pending, yet next() must throw, with the reported exception itself
      // as the cause.
      manager.getRawKeyValueIterator().next();
      fail("iterator went on after a reported exception");
    } catch (Shuffle.ShuffleError e) {
      assertSame(lost, e.getCause());
    }
    // Map outputs are still missing, so close() would wait for them but for the exception.
    try {
      // close must fail with a RuntimeException that carries the reported exception two causes
      // down.
      plugin.close();
      fail("close went on waiting after a reported exception");
    } catch (RuntimeException e) {
      assertSame(lost, e.getCause().getCause());
    }
  }
}
