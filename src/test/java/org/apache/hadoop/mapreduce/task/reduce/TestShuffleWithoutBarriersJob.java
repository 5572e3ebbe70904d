/*
 * Runs the WordCount example as a real job on a YARN mini cluster with one node manager, with the
 * shuffle consumer plugin set to ShuffleWithoutBarriers, and checks the counted words. The input
 * files are written to the local file system, and their words are tallied into an expected map as
 * they are written. The job's part-r files are read back, split on tab and summed into a second
 * map that must equal the first. The cluster is stopped in finally whether the job passes or
 * fails.
 */
package org.apache.hadoop.mapreduce.task.reduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.examples.WordCount;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.v2.MiniMRYarnCluster;
import org.junit.Test;

/** Hadoop's wordcount on a mini YARN cluster, shuffled through ShuffleWithoutBarriers. */
public class TestShuffleWithoutBarriersJob {
  /**
   * These options open java.lang to unnamed modules; they go to the application master and to
   * every map and reduce JVM.
   */
  private static final String OPENS = "--add-opens java.base/java.lang=ALL-UNNAMED";

  @Test(timeout = 300000)
  public void testWordCountThroughThePlugin() throws Exception {
    Configuration clusterConf = new Configuration();
    for (String opts : new String[] {"yarn.app.mapreduce.am.command-opts",
        "mapreduce.map.java.opts", "mapreduce.reduce.java.opts"}) {
      clusterConf.set(opts, OPENS);
    }
    // The second argument is the number of node managers.
    MiniMRYarnCluster cluster = new MiniMRYarnCluster("shuffle-without-barriers", 1);
    cluster.init(clusterConf);
    cluster.start();
    try {
      // Copying the running cluster's configuration makes the job submit to this cluster.
      Configuration conf = new Configuration(cluster.getConfig());
      // The reduce task reads this key to pick its shuffle consumer, so the class must be loadable
      // in the task JVMs.
      conf.set("mapreduce.job.reduce.shuffle.consumer.plugin.class",
          ShuffleWithoutBarriers.class.getName());
      // maxSingleShuffleLimit = 20000 x 1.0 x 0.25 = 5000 bytes: the large map output goes to
      // disk, the small ones stay in memory.
      conf.setLong("mapreduce.reduce.memory.totalbytes", 20000);
      conf.setFloat("mapreduce.reduce.shuffle.input.buffer.percent", 1.0f);
      conf.setFloat("mapreduce.reduce.shuffle.memory.limit.percent", 0.25f);
      FileSystem fs = FileSystem.getLocal(conf);
      // makeQualified gives the path an explicit local scheme, so the job reads and writes here
      // rather than on the cluster's default file system.
      Path dir = new Path(System.getProperty("test.build.data", "target/test-dir"), "wordcount")
          .makeQualified(fs);
      // Clears an earlier run, since the job fails when its output directory already exists.
      fs.delete(dir, true);
      Map<String, Integer> expected = new HashMap<String, Integer>();
      write(fs, new Path(dir, "in/a"), "apple pear apple fig\n", 1, expected);
      write(fs, new Path(dir, "in/b"), "pear plum\nfig fig\n", 1, expected);
      // This line is 16 bytes, and 800 copies make 12800 bytes; no combiner is set, so its 2400
      // words each become a map output record, well over 5000 bytes.
      write(fs, new Path(dir, "in/c"), "plum apple kiwi\n", 800, expected);

      Job job = Job.getInstance(conf, "wordcount");
      job.setJarByClass(WordCount.class);
      job.setMapperClass(WordCount.TokenizerMapper.class);
      job.setReducerClass(WordCount.IntSumReducer.class);
      job.setOutputKeyClass(Text.class);
      job.setOutputValueClass(IntWritable.class);
      FileInputFormat.addInputPath(job, new Path(dir, "in"));
      FileOutputFormat.setOutputPath(job, new Path(dir, "out"));
      // true prints progress while waiting; the result is false if the job failed.
      assertTrue(job.waitForCompletion(true));

      Map<String, Integer> counted = new HashMap<String, Integer>();
      // The glob picks up every reduce output file, however many reducers ran.
      for (FileStatus part : fs.globStatus(new Path(dir, "out/part-r-*"))) {
        BufferedReader in = new BufferedReader(new InputStreamReader(fs.open(part.getPath())));
        for (String line; (line = in.readLine()) != null;) {
          // TextOutputFormat writes key, tab and value on each line.
          String[] wordAndCount = line.split("\t");
          add(counted, wordAndCount[0], Integer.parseInt(wordAndCount[1]));
        }
        in.close();
      }
      assertEquals(expected, counted);
    } finally {
      cluster.stop();
    }
  }

  private static void write(FileSystem fs, Path file, String text, int times,
                            Map<String, Integer> expected) throws Exception {
    OutputStream out = fs.create(file);
    for (int i = 0; i < times; i++) {
      out.write(text.getBytes("UTF-8"));
      // The texts have no leading whitespace, so splitting on whitespace runs yields no empty
      // first token; each repetition adds 1 per word, so file c adds 800 each to plum, apple and
      // kiwi.
      for (String word : text.split("\\s+")) {
        add(expected, word, 1);
      }
    }
    out.close();
  }

  private static void add(Map<String, Integer> counts, String word, int n) {
    Integer old = counts.get(word);
    // A word's first count sets n, and later counts add to it.
    counts.put(word, old == null ? n : old + n);
  }
}
