/*
 * Runs one background thread that pulls this reduce task's map outputs from remote hosts through
 * native slot-based send and receive calls and hands each received chunk to a merge manager. Each
 * request names a map attempt and a share of its output. Each reply slot holds a space-separated
 * text header followed by payload bytes. Round 0 sets per-map shares from the first reply and the
 * memory budget, and later rounds fetch what is left. Some maps are read directly from a file path
 * that the reply names. A map's position in mapLocations indexes every per-map array, and run()
 * calls initRDMA() before any fetch.
 */
package org.apache.hadoop.mapreduce.task.reduce;

import com.google.common.annotations.VisibleForTesting;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalDirAllocator;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.HOMRIFile;
import org.apache.hadoop.mapred.IBConnection;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.security.SecureShuffleUtils;
import org.apache.hadoop.security.ssl.SSLFactory;
import org.apache.hadoop.util.StringUtils;

/**
 * Fetches data from RDMA-enabled server
 */

class HOMRFetcher<K, V> extends Thread {
    /**
     * Number of map locations this fetcher works through. It sizes the per-map arrays at
     * construction, and run() resets it to the number of locations still held after each round.
     */
    private int numMaps;
    /**
     * Chooses the mode argument getEP passes to clientucrExchangeEp: 1 when true, 0 when false.
     */
    private boolean isRoCEEnabled;

    private static final int MAX_SIZE = 2097152000;
    /**
     * Memory budget in bytes for staticDataDistributionManager. initRDMA replaces this starting
     * value with a third of the JVM's maximum heap. It is static, so every fetcher in the JVM sees
     * the last value set.
     */
    private static long maxMemory = 1073741824;
    /**
     * Both this and progressThreshold are passed unchanged to merger.checkReducerProgress at the
     * end of every round after the first.
     */
    private static int progressWindow = 20;
    private static int progressThreshold = 10;

    /**
     * Number of packetSize slots registered for the shared send/receive buffer. A slot id times
     * packetSize gives the slot's byte offset in that buffer.
     */
    private static int sbufSlots = 128;
    private static int rdmaPort = 2345;
    /**
     * Bytes per buffer slot, read from mapred.shuffle.packet.size in initRDMA.
     * staticDataDistributionManager also counts memory in units of this size.
     */
    private static int packetSize = 128 * 1024;
    /**
     * When true, staticDataDistributionManager shuffles the computed shares across maps, so the
     * full shares no longer go to the lowest indices.
     */
    private static boolean randomizeFractions = false;
    /**
     * When set, run() forces a share of 1 onto a map that got less, and re-fetches it as priority,
     * once all known maps are received and the scheduler offers no new ones.
     */
    private static boolean diskAssistedShuffle = false;
    /**
     * Passed as the server id to clientucrInit and then incremented.
     */
    public int count_context = 0;
    /**
     * Bytes of header copied out of a reply slot. getMapOutput sets it to 150 and also reads its
     * payload from this offset; getMapDataWithoutShuffle sets it to 350. It is static, so all
     * fetchers share it.
     */
    private static int responseLength = 150;
    /**
     * Fixed number of bytes handed to clientucrSend per request; shorter requests are zero-padded
     * up to it.
     */
    private static final int REQUEST_LENGTH = 150;

    /**
     * Share of each map's output to fetch in round 0, indexed like mapLocations. It stays 0 until
     * the first reply sizes it, and 1 means the whole output.
     */
    private double[] fractions = null;
    /**
     * Round 0 flag per map, set once its share has arrived or the server reports no more data.
     * checkSaturationLevel scans it to pick the next map.
     */
    private boolean[] received = null;
    /**
     * Works together with mergeIds: record counts per attempt id gathered since the last
     * addToMergeQueue call. The first mergeCount entries are in use.
     */
    private int[] mergeSizes = null;
    private String[] mergeIds = null;
    /**
     * True once run() has dispatched the map in round 0. fetchedBytes and fetchedCount grow only
     * for maps not yet marked.
     */
    private boolean[] chosen = null;
    /**
     * Indices into mapLocations whose outputs are completely fetched; the first finishedCount
     * entries are valid. run() removes these locations at the end of each round.
     */
    private int[] finishedIndexes = null;
    /**
     * Bytes received per map during round 0. getMapOutput compares this with compressedLength
     * times the map's share to decide when to set received.
     */
    private long[] bytesFetched = null;
    private int finishedCount = 0;
    /**
     * 0 while shares are being assigned and partly fetched. run() increments it after each pass,
     * and buildRequest sends the stored share only while it is 0.
     */
    private int round = 0;

    /**
     * Host name to endpoint index, filled by getEP. The index also selects the send slot, and
     * run() sends a finish request to each value and finalizes it at shutdown.
     */
    private Map<String, Integer> endpoints = new ConcurrentHashMap<String, Integer>();

    private final Configuration conf;
    private final FileSystem rawFs;
    private final FileSystem localFs;

    /**
     * Server id passed to the send, receive and exchange calls; initRDMA sets it to 0.
     */
    private int context = -1;
    private int mergeCount = 0;
    /**
     * Count of outputs committed to the merger since the last addToMergeQueue call. In round 0,
     * run() flushes once this reaches 100. It is static, so all fetchers in the JVM share it.
     */
    private static int pendingRecords = 0;
    private volatile int fetchedCount = 0;
    /**
     * Static running total of compressed bytes counted on each map's first round 0 fetch. It is
     * reported to the scheduler with every copy status update.
     */
    private static long fetchedBytes = 0;
    /**
     * Counts the map indices reached in the current pass. In later rounds, run() drains disk files
     * and flushes the merge queue once it equals numMaps.
     */
    private int progressIndex = 0;
    private double copyRate = 0;
    /**
     * Set once mapLocations holds numMaps entries. run() then stops asking the scheduler for hosts
     * and finishes round 0.
     */
    private boolean allMapsKnown = false;
    private IBConnection connection;

    /**
     * Pairs a host with one map attempt on it. The position of each instance in mapLocations is
     * the mapIter index used for all per-map arrays.
     */
    private class MapOutputLocation {
        MapHost host;
        TaskAttemptID attemptId;

        MapOutputLocation (MapHost mh, TaskAttemptID tid) {
            this.host = mh;
            this.attemptId = tid;
        }

        public MapHost getMapHost() {
            return this.host;
        }

        public TaskAttemptID getTaskAttemptID() {
            return this.attemptId;
        }
    }

    /**
     * Known map outputs in the order they were found. Collections.synchronizedList locks each
     * single call, and run() takes the list lock around some reads.
     */
    private List<MapOutputLocation> mapLocations = Collections
            .synchronizedList(new LinkedList<MapOutputLocation>());
    /**
     * Hosts returned by scheduler.getHost. populateMapLocs(false) asks the scheduler again for
     * pending maps on each of these hosts.
     */
    private List<MapHost> mapHosts = Collections
            .synchronizedList(new LinkedList<MapHost>());

    /**
     * Per attempt id, the start offset reported by the last packet reply. buildRequest sends it so
     * the next request continues from there, and sends -1 when no offset is stored.
     */
    private final Map<String, Long> offsets = new ConcurrentHashMap<String, Long>();

    private final LocalDirAllocator dirAllocator;

    /**
     * Relative path of each on-disk shuffle file, mapped to the byte offset of its next unread
     * frame. copyDiskToMemoryForMerge advances the offset and removes the entry at end of file or
     * on an IO error.
     */
    private final Map<String, Integer> pendingDiskFiles = new ConcurrentHashMap<String, Integer>();
    /**
     * Relative path of each on-disk shuffle file, mapped to the map location it was fetched for,
     * so copyDiskToMemoryForMerge can reserve memory under that attempt id.
     */
    private final Map<String, MapOutputLocation> diskFileLocations =
            new ConcurrentHashMap<String, MapOutputLocation>();

    /**
     * Per map index, whether chooseShuffleStrategy in mode 2 reads the output file directly
     * instead of receiving it as packets.
     */
    private boolean[] lustreReads = null;
    /**
     * Chunk size for partial direct reads in getMapDataWithoutShuffle. It doubles whenever a chunk
     * holds no whole record, and initRDMA and updateLustreReads reset it to 128 KiB.
     */
    public static int LUSTRE_READ_PACKET_SIZE = 128 * 1024;
    /**
     * Mode switch read by chooseShuffleStrategy. -1 and 3 choose by host locality, 0 always reads
     * directly, 1 always uses packets, and 2 follows lustreReads. initRDMA passes other values to
     * configureLustreFractions.
     */
    public static float SHUFFLE_FOR_LUSTRE = -1;

    /**
     * True when hadoop.tmp.dir lists several directories. Only then are direct-read rates recorded
     * per directory.
     */
    private static boolean multipleLocalDirs = false;
    /**
     * Set by chooseLocalDir. The next request to a host that canReadFromLocal accepts appends
     * "prdr&" and chosenLocalDir, then clears this flag, so each choice is sent once.
     */
    private static boolean preferLocalDir = false;
    /**
     * Total number of profile samples needed before chooseLocalDir runs. After each run it is
     * multiplied by mapred.rdma.profile.factor, so with the defaults the thresholds are 3, then 6,
     * then 12.
     */
    private int profileThreshold;
    private static int chosenLocalDir = -1;

    /**
     * Where one map's part lies inside the file the server named. startIndex and partLength stay
     * fixed, while currentOffset moves forward as partial reads consume whole records.
     */
    private class LocalDirFileObject {
        Path path;
        long startIndex;
        long partLength;
        long currentOffset;

        LocalDirFileObject (Path localPath, long start, long length, long offset) {
            this.path = localPath;
            this.startIndex = start;
            this.partLength = length;
            this.currentOffset = offset;
        }

        public Path getLocalDirFilePath() {
            return this.path;
        }

        public long getStartIndex() {
            return this.startIndex;
        }

        public long getPartLength() {
            return this.partLength;
        }

        public long getCurrentOffset() {
            return this.currentOffset;
        }
    }

    /**
     * Running read-rate average for one parent directory. index is the position of that parent's
     * first entry in hadoop.tmp.dir and is the value chooseLocalDir reports.
     */
    private class LocalProfiledDirs {
        int index;
        int count;
        double rate;

        LocalProfiledDirs (int dirIndex, int dirCount, double dirRate) {
            this.index = dirIndex;
            this.count = dirCount;
            this.rate = dirRate;
        }

        /**
         * Keeps rate as the mean of all samples. With rate 100 after one sample, update(200) makes
         * count 2 and rate (100*1+200)/2 = 150.
         */
        void update (double d) {
            this.count++;
            this.rate = (this.rate * (count - 1) + d) / count;
        }

        int getCount() { return this.count; }
        int getIndex() { return this.index; }
        double getRate() { return this.rate; }
    }

    /**
     * Parent directory string to its rate profile, filled in initRDMA. recordLocalDirRate matches
     * any parent that occurs as a substring of a read path.
     */
    private final Map<String, LocalProfiledDirs> localDirProfiles =
            new ConcurrentHashMap<String, LocalProfiledDirs>();

    /**
     * Attempt id to its pending direct read. An entry exists from the first reply until the whole
     * part has been read.
     */
    private final Map<String, LocalDirFileObject> localDirFiles =
            new ConcurrentHashMap<String, LocalDirFileObject>();

    /**
     * Keyed by attempt id rather than index because run() removes finished locations between
     * rounds, which shifts indices. This map and lustreByAttempt keep each map's round 0
     * decisions.
     */
    private final Map<String, Double> fractionByAttempt = new ConcurrentHashMap<String, Double>();

    private final Map<String, Boolean> lustreByAttempt = new ConcurrentHashMap<String, Boolean>();

    private static final Log LOG = LogFactory.getLog(HOMRFetcher.class);

    protected final Reporter reporter;
    private static final String SHUFFLE_ERRORS = "Shuffle Errors";
    /**
     * isValidHeader increments the wrong-length, wrong-reduce and wrong-map counters in the
     * "Shuffle Errors" group.
     */
    private final Counters.Counter connectionErrors;
    private final Counters.Counter ioErrors;
    private final Counters.Counter wrongLengthErrors;
    private final Counters.Counter badIdErrors;
    private final Counters.Counter wrongMapErrors;
    private final Counters.Counter wrongReduceErrors;
    protected final HOMRMergeManagerImpl<K,V> merger;
    protected final HOMRShuffleSchedulerImpl<K,V> scheduler;
    protected final ShuffleClientMetrics metrics;
    protected final ExceptionReporter exceptionReporter;
    protected final int id;
    /**
     * Pre-incremented by the public constructor, so fetcher ids start at 1.
     */
    private static int nextFetcherId = 0;
    protected final int reduce;

    private enum ShuffleErrors{IO_ERROR, WRONG_LENGTH, BAD_ID, WRONG_MAP,
                               CONNECTION, WRONG_REDUCE}

    /**
     * Volatile so that run() sees the write shutDown makes from another thread.
     */
    private volatile boolean shutdownRequested = false;

    private final SecretKey shuffleKey;
    
    /**
     * Static fields shared by all fetchers. The factory is created at most once while the class
     * lock is held, and shutDown destroys it.
     */
    private static boolean sslEnabled;
    private static SSLFactory sslFactory;

    public HOMRFetcher(JobConf job, TaskAttemptID reduceId,
        HOMRShuffleSchedulerImpl<K,V> scheduler, MergeManager<K,V> merger,
        Reporter reporter, ShuffleClientMetrics metrics,
        ExceptionReporter exceptionReporter, SecretKey shuffleKey, boolean isRoCEEnabled,
        int numMaps, LocalDirAllocator lDirAlloc, FileSystem localFS) {
        // Takes the next id from the shared nextFetcherId counter and delegates to the id-taking
        // constructor.
        this(job, reduceId, scheduler, merger, reporter, metrics, exceptionReporter, 
            shuffleKey, ++nextFetcherId, isRoCEEnabled, numMaps, lDirAlloc, localFS);
    }

    /**
     * localFS must be a LocalFileSystem, because its raw file system is taken for writing and
     * reading on-disk shuffle files. A failure in SSLFactory.init destroys the factory and is
     * rethrown as a RuntimeException.
     */
    @VisibleForTesting
    HOMRFetcher(JobConf job, TaskAttemptID reduceId,
        HOMRShuffleSchedulerImpl<K,V> scheduler, MergeManager<K,V> merger,
        Reporter reporter, ShuffleClientMetrics metrics,
        ExceptionReporter exceptionReporter, SecretKey shuffleKey, 
        int id, boolean isRoCEEnabled, int numMaps, LocalDirAllocator lDirAlloc, FileSystem localFS) {
        this.reporter = reporter;
        this.scheduler = scheduler;
        this.merger = (HOMRMergeManagerImpl<K,V>)merger;
        this.metrics = metrics;
        this.exceptionReporter = exceptionReporter;
        this.id = id;
        this.reduce = reduceId.getTaskID().getId();
        this.shuffleKey = shuffleKey;
        ioErrors = reporter.getCounter(SHUFFLE_ERRORS,
                ShuffleErrors.IO_ERROR.toString());
        wrongLengthErrors = reporter.getCounter(SHUFFLE_ERRORS,
                ShuffleErrors.WRONG_LENGTH.toString());
        badIdErrors = reporter.getCounter(SHUFFLE_ERRORS,
                ShuffleErrors.BAD_ID.toString());
        wrongMapErrors = reporter.getCounter(SHUFFLE_ERRORS,
                ShuffleErrors.WRONG_MAP.toString());
        connectionErrors = reporter.getCounter(SHUFFLE_ERRORS,
                ShuffleErrors.CONNECTION.toString());
        wrongReduceErrors = reporter.getCounter(SHUFFLE_ERRORS,
                ShuffleErrors.WRONG_REDUCE.toString());
        this.setName("HOMRfetcher#" + id);
        setDaemon(true);

        synchronized(HOMRFetcher.class) {
         sslEnabled = job.getBoolean("mapreduce.shuffle.ssl.enabled",
                                    false /* defaultValue */);
     
         if (sslEnabled && sslFactory == null) {
           sslFactory = new SSLFactory(SSLFactory.Mode.CLIENT, job);
           try {
             sslFactory.init();
           } catch (Exception ex) {
             sslFactory.destroy();
             throw new RuntimeException(ex);
            }
          }
        }
        this.numMaps = numMaps;
        this.isRoCEEnabled = isRoCEEnabled;
        this.dirAllocator = lDirAlloc;
        this.conf = job;
        this.localFs = localFS;
        this.rawFs = ((LocalFileSystem)this.localFs).getRaw();
        // Per-map arrays depend on numMaps, so they are allocated only after numMaps is assigned
        // above.
        initArrays();
    }

    /**
     * Allocates every per-map array with numMaps entries. run() later replaces finishedIndexes,
     * mergeSizes and mergeIds each pass; the others keep this length even as numMaps shrinks, so
     * indices below the current numMaps stay valid.
     */
    public void initArrays() {
      fractions = new double[numMaps];
      received = new boolean[numMaps];
      mergeSizes = new int[numMaps];
      mergeIds = new String[numMaps];
      finishedIndexes = new int[numMaps];
      bytesFetched = new long[numMaps];
      chosen = new boolean[numMaps];
      Arrays.fill(fractions, 0);
      Arrays.fill(bytesFetched, 0);
      Arrays.fill(received, false);
      Arrays.fill(chosen, false);
      lustreReads = new boolean[numMaps];
      Arrays.fill(lustreReads, false);
    }

    static {
        // Loads the native client when the class is initialised. If the library cannot be found,
        // an UnsatisfiedLinkError stops the class from loading.
        System.loadLibrary("rdmamrclient");
    }

    /**
     * Native entry points. Slot ids returned by clientucrRecv select packetSize-byte slots in the
     * buffer from clientucrMemRegister, which initRDMA stores on the connection.
     */
    public static native int clientucrInit(int serverId, int port);

    public static native int clientucrExchangeEp(String ipAddr, int serverId, int mode);

    public static native ByteBuffer clientucrMemRegister(int packetSize, int slots, int serverId);

    public static native int clientucrSend(int slotId, int length, ByteBuffer sbuf, int serverId);

    public static native int clientucrRecv(ByteBuffer sbuf, int serverId);

    public static native int clientucrFinalize(int serverId, int epId);

    /**
     * Sets up the native client, the registered buffer and the mode flags. run() calls it first
     * because every fetch uses the connection and packetSize set here. The local directory
     * profiles are built only when the mode is not -1.
     */
    public void initRDMA() {
      rdmaPort = conf.getInt("mapreduce.rdma.port", 2345);
      sbufSlots = 128;
      packetSize = conf.getInt("mapred.shuffle.packet.size", 128 * 1024);
      int roceInit = clientucrInit(count_context, rdmaPort);
      this.context = 0;
      this.count_context++;
      this.connection = new IBConnection(this.context, -1);
      this.connection.setSbuf(clientucrMemRegister(packetSize, sbufSlots, this.context));
      // The memory budget becomes a third of the maximum heap; for a 3 GiB heap that is 1 GiB.
      long jvmMemory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax() / 3;
      maxMemory = jvmMemory;
      randomizeFractions = conf.getBoolean("mapred.dsa.randomize", false);
      diskAssistedShuffle = conf.getBoolean("mapred.rdma.local.ssd.used", false);
      if(!diskAssistedShuffle) {
        diskAssistedShuffle = conf.getBoolean("mapred.rdma.disk.shuffle.enabled", false);
      }else {
        LOG.info("SSD used for local directory. Enabling disk assisted shuffle.");
      }
      SHUFFLE_FOR_LUSTRE = conf.getFloat("mapred.rdma.shuffle.lustre", -1);
      // With no configured mode, an init result other than 6 switches to mode 1 and also sets
      // mapred.rdma.locality-aware.shuffle, which canReadFromLocal checks.
      if(SHUFFLE_FOR_LUSTRE == -1) {
        if(roceInit != 6) {
          SHUFFLE_FOR_LUSTRE = 1;
          conf.setBoolean("mapred.rdma.locality-aware.shuffle", true);
          LOG.info("Slower network detected. Locality aware shuffle enabled.");
        }
      }
      if(SHUFFLE_FOR_LUSTRE != -1) {
        LUSTRE_READ_PACKET_SIZE = 128 * 1024;
        if(SHUFFLE_FOR_LUSTRE == 0) {
          Arrays.fill(lustreReads, true);
        }else if(SHUFFLE_FOR_LUSTRE == 2 || SHUFFLE_FOR_LUSTRE == 3 || SHUFFLE_FOR_LUSTRE == 1) {
          //Do nothing
        }else {
          configureLustreFractions();
        }
        // Each directory's parent is its text before the last "/". "/d1/tmp,/d2/tmp" gives parents
        // /d1 and /d2 with indices 0 and 1. A repeated parent keeps its first index while i still
        // counts the repeat.
        String tmpDirs = conf.get("hadoop.tmp.dir");
        if(tmpDirs.indexOf(",") != -1) {
          multipleLocalDirs = true;
          StringTokenizer itr = new StringTokenizer(tmpDirs, ",");
          int i = 0;
          while (itr.hasMoreTokens()) {
            String dir = itr.nextToken();
            String parent = dir.substring(0, dir.lastIndexOf("/"));
            if(!localDirProfiles.containsKey(parent)) {
              localDirProfiles.put(parent, new LocalProfiledDirs(i, 0, 0.0));
              LOG.info("Local dir added " + parent);
            }
            i++;
          }
        }else {
          multipleLocalDirs = false;
        }
      }
      profileThreshold = conf.getInt("mapred.rdma.profile.threshold", 3);
    }

    /**
     * Writes the request into the send slot at epId*packetSize, one byte per char, zero-fills up
     * to REQUEST_LENGTH, and passes REQUEST_LENGTH bytes to clientucrSend. Returns the native
     * result, or -1 for a null request. For example, epId 2 with 128 KiB packets writes at offset
     * 262144.
     */
    private int sendRdmaRequest(String request, int epId, int serverId) {
        if (request != null) {
            int offset = epId * packetSize;
            this.connection.getSbuf().position(offset);
            for (int i = 0; i < request.length(); i++) {
                this.connection.getSbuf().put(offset + i, (byte) request.charAt(i));
            }
            for(int i = request.length(); i < REQUEST_LENGTH; i++) {
                this.connection.getSbuf().put(offset + i, (byte) 0);
            }
            // The absolute puts leave the position at offset, so mark records the slot start
            // before the position is set there for the send.
            this.connection.getSbuf().mark();
            this.connection.getSbuf().position(offset);
            return clientucrSend(epId, REQUEST_LENGTH, this.connection.getSbuf(), serverId);
        } else {
            return -1;
        }
    }

    /**
     * Big-endian encoding: 258 becomes {0, 0, 1, 2}. byte2Int reverses it, and on-disk frame
     * headers are written and read with this pair.
     */
    public byte[] int2byte(int res, byte[] bytes) {
        bytes[0] = (byte) ((res >>> 24) & 0xFF);
        bytes[1] = (byte) ((res >>> 16) & 0xFF);
        bytes[2] = (byte) ((res >>> 8) & 0xFF);
        bytes[3] = (byte) ((res >>> 0) & 0xFF);
        return bytes;
    }

    public int byte2Int(byte[] b) {
        return (b[3] & 0xFF) | (b[2] & 0xFF) << 8
                | (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
    }

    /**
     * Sets fractions from the memory ratio. With a ratio of 1 or more, every map gets 1. Otherwise
     * every map starts at packetFraction, costing one packet each, and maps in index order are
     * raised to x while memory allows, halving x when it doesn't. Example: 128 KiB packets, 1 MiB
     * outputs, four maps and a 2.5 MiB budget give packetFraction 0.125, beta 1 MiB and shares 1,
     * 1, 0.25, 0.25, using exactly 2560 KiB.
     */
    public void staticDataDistributionManager(double memoryRatio, double packetFraction) {
        double beta = packetSize / packetFraction;
        double used = 0;

        if(memoryRatio >= 1) {
            for (int i = 0; i< numMaps; i++) {
                fractions[i] = 1;
            }
        }else {
            for(int i = 0; i < numMaps; i++) {
                fractions[i] = packetFraction;
                used += packetSize;
            }
            double x = 1;
            int i = 0;
            // Raising one map from a single packet to share x adds beta*x minus the packet already
            // counted. The loop ends when every map is assigned or x drops to packetFraction or
            // below, and those remaining maps keep one packet.
            while(x > packetFraction && i < numMaps) {
                if((used + (beta*x) - packetSize) <= maxMemory) {
                    fractions[i] = x;
                    used += (beta * x) - packetSize;
                    i++;
                }else {
                    x = x / 2;
                }
            }
        }
        //Randomize fractions
        if(randomizeFractions) {
          List<Double> list = new ArrayList<Double>();
          for(int i = 0; i < fractions.length; i++) {
            list.add(fractions[i]);
          }
          Collections.shuffle(list);
          for(int i = 0; i < list.size(); i++) {
            fractions[i] = list.get(i);
          }
        }
    }

    /**
     * Returns the first index below fetchedMapOutputs whose received flag is false. If there is
     * none, it returns -1 when all numMaps are covered and -2 when more maps may still arrive. For
     * example, with received {true, true} and numMaps 5, the result is -2.
     */
    public int checkSaturationLevel(int fetchedMapOutputs) {
        boolean saturated = true;
        int result = -1;

        for(int i = 0; i < fetchedMapOutputs; i++) {
            if (received[i] == false) {
                saturated = false;
                result = i;
                break;
            }
        }
        if(saturated) {
            if(fetchedMapOutputs == numMaps) {
                return -1;
            }else {
                return -2;
            }
        }
        return result;
    }

    /**
     * Returns the first index below fetchedMapOutputs with a share other than 1, or -1 if there is
     * none. It returns -1 directly when the count of full shares equals numMaps, which can only
     * happen once every map is known.
     */
    public int checkForLowerFraction(int fetchedMapOutputs) {
      int count = 0;
      int index = -1;
      for(int i = 0; i < fetchedMapOutputs; i++) {
        if(fractions[i] == 1) {
          count++;
        }
      }
      if(count == numMaps) {
        return index;
      }
      for(int i = 0; i < fetchedMapOutputs; i++) {
        if(fractions[i] != 1) {
          index = i;
          return index;
        }
      }
      return index;
    }

    /**
     * Returns the endpoint index for a host, exchanging endpoints on first contact. A stored name
     * that matches as a dotted prefix, such as "n1" against "n1.lan", is moved under the new name.
     * Otherwise the exchange is retried every 500 ms while it returns -1, which blocks
     * indefinitely if it keeps failing.
     */
    public int getEP(String host) {
        int epId = -1;
        if (endpoints.size() != 0) {
            if(endpoints.get(host) == null) {
                for(String key: endpoints.keySet()) {
                  if(key.startsWith(host + ".") || host.startsWith(key + ".")) {
                    epId = endpoints.remove(key).intValue();
                    endpoints.put(host, new Integer(epId));
                    break;
                  }
                }
              if(epId == -1) {
                while(epId == -1) {
                  if(this.isRoCEEnabled) {
                    epId = clientucrExchangeEp(host, this.context, 1); // arg1: ip address, arg2: serverId, arg3: ib/roce
                  } else {
                    epId = clientucrExchangeEp(host, this.context, 0);
                  }
                  try {
                    Thread.sleep(500);
                  }catch(Exception e) {
                    LOG.info("Exception while waiting on successful EP exchange.");
                  }
                }
                // The native id is stored and used minus one, so an exchange that returns 3 gives
                // endpoint 2 and send slot 2. Both branches apply this same adjustment.
                endpoints.put(host, new Integer(epId - 1));
                epId = epId - 1;
              }
            }else {
                epId = endpoints.get(host).intValue();
            }
        } else {
          epId = -1;
          while(epId == -1) {
            if(this.isRoCEEnabled) {
              epId = clientucrExchangeEp(host, this.context, 1); // arg1: ip address, arg2: serverId, arg3: ib/roce
            } else {
              epId = clientucrExchangeEp(host, this.context, 0);
            }
            try {
              Thread.sleep(500);
            }catch(Exception e) {
              LOG.info("Exception while waiting on successful EP exchange.");
            }
          }
          endpoints.put(host, new Integer(epId - 1));
          epId = epId - 1;
        }
        return epId;
    }

    /**
     * Builds the request text: the base URL from its first "job", the attempt id, the stored
     * offset or -1, and "frac". Every "=" becomes "&" so all fields are "&"-separated. In round 0,
     * unless skipFractions is set, the map's share follows. Otherwise "2.0" marks a priority
     * request and "0.0" a plain one. Callers then append the hash.
     */
    private String buildRequest(MapOutputLocation loc, int mapIter, boolean isPriority, boolean skipFractions) {
        String baseUrl = loc.getMapHost().getBaseUrl();
        String query;
        if(offsets.get(loc.getTaskAttemptID().toString()) != null) {
            query = baseUrl.substring(baseUrl.indexOf("job")) + loc.getTaskAttemptID() +
                            "&offset=" + offsets.get(loc.getTaskAttemptID().toString()).longValue() + "&frac&";
        }else {
            query = baseUrl.substring(baseUrl.indexOf("job")) + loc.getTaskAttemptID() + "&offset=-1&frac&";
        }

        String fields = query.replaceAll("=", "&");
        String request;
        if(round == 0 && !skipFractions) {
            // %.5g gives five significant digits followed by a line separator. A share of 0.5
            // becomes "0.50000", and the initial 0 becomes "0.0000".
            request = fields + String.format("%.5g%n", fractions[mapIter]) + "&hash";
        }else {
            if(isPriority) {
                request = fields + "2.0&hash";
            }else {
                request = fields + "0.0&hash";
            }
        }
        return request;
    }

    /**
     * Request used for direct reads: it always sends offset -1 and share -1, and the reply carries
     * a file path instead of payload.
     */
    private String buildRequest(MapOutputLocation loc, int mapIter) {
        String baseUrl = loc.getMapHost().getBaseUrl();
        String fields = (baseUrl.substring(baseUrl.indexOf("job")) + loc.getTaskAttemptID() +
                          "&offset=-1&frac&").replaceAll("=", "&");
        return fields + "-1&hash";
    }

    /**
     * Marks for direct reading exactly the maps with a share of 1. getMapOutput calls this in mode
     * 2 right after staticDataDistributionManager sets the shares.
     */
    private void updateLustreReads() {
      for(int i = 0; i < numMaps; i++) {
        if(fractions[i] == 1) {
          lustreReads[i] = true;
        }else {
          lustreReads[i] = false;
        }
      }
      LUSTRE_READ_PACKET_SIZE = 128 * 1024;
      LOG.info("Lustre reads are set to " + Arrays.toString(lustreReads));
    }

    /**
     * Chooses which maps are read directly for a fractional mode s. For s=0.25, distance is 4 and
     * maps 3, 7, 11 and so on are marked. For s=0.75 with 8 maps, distance truncates to 1, so all
     * maps are marked. Then maps_no_shuffle is 6 and Math.round(8/2) = 4, which clears maps 0 and
     * 4, leaving 6 marked.
     */
    private void configureLustreFractions() {
      int maps_no_shuffle;
      int distance;
      if(SHUFFLE_FOR_LUSTRE == 0 || SHUFFLE_FOR_LUSTRE == 1) {
        maps_no_shuffle = numMaps;
        if(SHUFFLE_FOR_LUSTRE == 0) {
          for(int i = 0; i < numMaps; i++) {
            lustreReads[i] = true;
          }
        }else {
          for(int i = 0; i < numMaps; i++) {
            lustreReads[i] = false;
          }
        }
      }else {
        maps_no_shuffle = (int) (SHUFFLE_FOR_LUSTRE * numMaps);
        distance = (int) (1 / SHUFFLE_FOR_LUSTRE);
        if(distance != 1) {
          for(int i = distance - 1; i < numMaps; i += distance) {
            lustreReads[i] = true;
          }
        }else {
          for(int i = 0; i < numMaps; i++) {
            lustreReads[i] = true;
          }
          // The division is between ints and is done before Math.round, so any remainder is
          // already dropped.
          distance = Math.round(numMaps / (numMaps - maps_no_shuffle));
          for(int i = 0; i < numMaps; i += distance) {
            lustreReads[i] = false;
          }
        }
      }
      LOG.info("Total maps with no shuffle set to " +  maps_no_shuffle);
      LOG.info("Shuffle fractions are set to " + Arrays.toString(lustreReads));
    }

    /**
     * Sent to every endpoint at shutdown, before that endpoint is finalized.
     */
    private String finishRequest() {
        return "FIN&";
    }

    /**
     * Adds a rate sample to every profile whose parent occurs in the path. It returns the sample
     * count summed over all profiles after the update, which the caller compares with
     * profileThreshold.
     */
    private int recordLocalDirRate (String path, double rate) {
      int sum = 0;
      LocalProfiledDirs dirs;
      for (String parent : localDirProfiles.keySet()) {
        dirs = localDirProfiles.get(parent);
        if (path.indexOf(parent) != -1) {
          LOG.info("Found match " + path + " --- " + parent);
          dirs.update(rate);
          localDirProfiles.put(parent, dirs);
          LOG.info("Updated local dir stats " + parent + ", rate = " + dirs.getRate() + ", count = " + dirs.getCount());
        }
        sum += dirs.getCount();
      }
      return sum;
    }

    /**
     * Finds the fastest and slowest profiled directories, using 0 as the "unset" marker. If the
     * gap exceeds mapred.rdma.localdisk.datarate.diff (default 100) and neither rate is 0, it
     * records the fastest directory's index and sets preferLocalDir. Example: rates 300 and 150
     * choose the 300 directory.
     */
    private void chooseLocalDir() {
      double minRate = 0;
      double maxRate = 0;
      int maxIndex = -1;
      int minIndex = -1;
      LocalProfiledDirs dirs;
      for (String parent : localDirProfiles.keySet()) {
        dirs = localDirProfiles.get(parent);
        if(maxRate == 0) {
          maxRate = dirs.getRate();
          maxIndex = dirs.getIndex();
        }else if(maxRate < dirs.getRate()) {
          maxRate = dirs.getRate();
          maxIndex = dirs.getIndex();
        }

        if(minRate == 0) {
          minRate = dirs.getRate();
          minIndex = dirs.getIndex();
        }else if(minRate > dirs.getRate()) {
          minRate = dirs.getRate();
          minIndex = dirs.getIndex();
        }
      }

      LOG.info("Local dir stats: maxRate = " + maxRate + " and minRate = " + minRate);
      double limit = conf.getDouble("mapred.rdma.localdisk.datarate.diff", 100);
      if(maxRate - minRate > limit && maxRate != 0 && minRate != 0) {
        chosenLocalDir = maxIndex;
        LOG.info("Chosen one " + chosenLocalDir);
        preferLocalDir = true;
      }
    }

    /**
     * Reads a map's part from the file the server names instead of receiving it as packets. The
     * first call for an attempt sends a request and stores the file position. Each call then reads
     * either the whole part, for a share of 1, or one chunk cut at the last whole record.
     * Completed parts are queued for removal and reported to the scheduler.
     */
    public void getMapDataWithoutShuffle(MapOutputLocation loc, int mapIter) {
        metrics.threadBusy();
        long size = 0;

        // Only the first call for an attempt asks the server for the file. Later calls continue
        // from the stored LocalDirFileObject.
        if (!localDirFiles.containsKey(loc.getTaskAttemptID().toString())) {
          int epId = getEP(loc.getMapHost().getHostName().
              substring(0, loc.getMapHost().getHostName().lastIndexOf(":")));
          String request = buildRequest(loc, mapIter);

          String hash = "";
          try {
            hash = SecureShuffleUtils.hashFromString(request, this.shuffleKey);
          } catch(IOException e) {
            LOG.info("IOException occured for hashFromString");
          }
          request = request + "&" + hash + "&";

          if(preferLocalDir && canReadFromLocal(loc)) {
            request = request + "prdr&" + chosenLocalDir + "&";
            preferLocalDir = false;
          }

          int ret = sendRdmaRequest(request, epId, this.context);

          if(ret == -1) {
            LOG.info("Request message in RDMA send operation is null.");
          }else if(ret != 0) {
            LOG.info("Request message send over RDMA failed");
          }
          int cId = clientucrRecv(this.connection.getSbuf(), this.context);

          int headerLength = 0;
          byte[] header = null;
          // A wider header is copied here because this reply ends with a file path.
          responseLength = 350;
          if (cId != -1) {
            headerLength = this.connection.getSbuf().getInt(packetSize * cId);
            header = new byte[responseLength];
            this.connection.getSbuf().position(packetSize * cId);
            this.connection.getSbuf().get(header, 0, responseLength);
          } else {
            LOG.info("RDMA data receive is not successful");
            metrics.threadFree();
            return;
          }

          int current = 0;
          String line = "";

          // The first 4 bytes of the slot hold the header length. The text fields start after
          // them, each ended by a space: hash, map id, decompressed length, compressed length,
          // start offset, reduce id, packet index, path.
          current = 4;

          if (headerLength != -1) {
            line = "";

            while (header[current] != ' ') {
              line += (char) header[current++];
            }
            String replyHash = line;

            // A reply whose hash does not match the request's hash is dropped, and the method
            // returns before any file is opened.
            try {
              SecureShuffleUtils.verifyReply(replyHash, hash, this.shuffleKey);
            }catch (Exception e) {
              LOG.info("Reply hash verification failed " + e.getMessage() + " --- "  + replyHash + " --- " + hash);
              metrics.threadFree();
              return;
            }
            current++;
            line = "";

            while (header[current] != ' ') {
              line += (char) header[current++];
            }

            TaskAttemptID mapId = null;

            try {
              mapId = TaskAttemptID.forName(line);
            } catch (IllegalArgumentException ie) {
              LOG.warn("Invalid map id ", ie);
            }
            TaskAttemptID expectedMapId = loc.getTaskAttemptID();

            if (!mapId.equals(expectedMapId)) {
              LOG.warn("data from wrong map:" + mapId + " arrived to reduce task " + reduce + ", where as expected map output should be from " + expectedMapId);
            }
            current++;
            line = "";
            long decompressedLength = 0;
            long compressedLength = 0;

            while (header[current] != ' ') {
              line += (char) header[current++];
            }

            decompressedLength = Long.parseLong(line);
            current++;
            line = "";

            while (header[current] != ' ') {
              line += (char) header[current++];
            }

            compressedLength = Long.parseLong(line);

            if (compressedLength < 0 || decompressedLength < 0) {
              LOG.warn(getName() + " invalid lengths in map output header: id: " + mapId + " compressed len: " + compressedLength + ", decompressed len: " + decompressedLength);
            }
            int forReduce = -1;
            size = compressedLength;

            current++;
            line = "";

            while (header[current] != ' ') {
              line += (char) header[current++];
            }
            long startOffset = Long.parseLong(line);

            current++;
            line = "";
            while (header[current] != ' ') {
              line += (char) header[current++];
            }
            forReduce = Integer.parseInt(line);

            if (forReduce != reduce) {
              LOG.warn("data for the wrong reduce: " + forReduce + " with compressed len: " + compressedLength + ", decompressed len: " + decompressedLength + " arrived to reduce task " + reduce);
            }

            current++;
            line = "";
            while (header[current] != ' ') {
              line += (char) header[current++];
            }

            // Packet index field; parsed but not used
            Integer.parseInt(line);
            current++;
            line = "";
            while (header[current] != ' ') {
              line += (char) header[current++];
            }
            String filePath = line;

            // The first direct-read reply in round 0 sizes all shares, using the compressed length
            // as the expected per-map size. The attempt-keyed maps then keep this map's share and
            // read mode for later rounds.
            if(round == 0 && fractions[mapIter] == 0) {
              staticDataDistributionManager((double) maxMemory / (numMaps * size), (double) packetSize / size);
              LOG.info("Expected length is " + size);
              LOG.info("fractions are set to " + Arrays.toString(fractions));
              fractionByAttempt.put(loc.getTaskAttemptID().toString(), new Double(fractions[mapIter]));
              lustreByAttempt.put(loc.getTaskAttemptID().toString(), new Boolean(lustreReads[mapIter]));
            }
            if(!fractionByAttempt.containsKey(loc.getTaskAttemptID().toString())) {
              fractionByAttempt.put(loc.getTaskAttemptID().toString(), new Double(fractions[mapIter]));
            }
            if(!lustreByAttempt.containsKey(loc.getTaskAttemptID().toString())) {
              lustreByAttempt.put(loc.getTaskAttemptID().toString(), new Boolean(lustreReads[mapIter]));
            }
            // The current offset starts at the part's start offset.
            localDirFiles.put(loc.getTaskAttemptID().toString(),
                    new LocalDirFileObject(new Path(filePath), startOffset, compressedLength, startOffset));
          }else {
            LOG.info("Length received -1. No Map output file location received.");
          }

        }

        long totalRead = 0;
        int totalRdmaReads = 0;

      FSDataInputStream inStream = null;
      try {
        LocalDirFileObject obj = localDirFiles.get(loc.getTaskAttemptID().toString());
        long startIndex = obj.getCurrentOffset();
        long partialFetchSize = obj.getPartLength();
        Path localDirFilePath = obj.getLocalDirFilePath();
        MapOutput<K,V> mapOutput = null;

        FileSystem local = FileSystem.getLocal(conf);
        LOG.info("MOF to open " + localDirFilePath.toString());
        inStream = local.open(localDirFilePath);
        long start = 0;
        if(conf.getBoolean("mapred.rdma.profile.enabled", true)) {
          start = System.nanoTime() / 1000;
        }

        inStream.seek(startIndex);
        // With a share of 1, the whole part is read into one array and committed as a single
        // output.
        if(this.fractionByAttempt.get(loc.getTaskAttemptID().toString()).doubleValue() == 1) {
          try {
            mapOutput = merger.reserve(loc.getTaskAttemptID(), partialFetchSize, this.context);
          } catch(IOException ioe) {
            LOG.info("IO exception in reserving memory  " + ioe.getMessage());
          }
          int readBytes = 0;
          byte[] mapOutputByte = new byte[(int) partialFetchSize];

          readBytes = inStream.read(mapOutputByte, 0 , (int) partialFetchSize);

          if(conf.getBoolean("mapred.rdma.profile.enabled", true)) {
            long current = System.nanoTime() / 1000;
            // The rate is computed in long arithmetic and then converted, so it is whole MiB per
            // second: 8 MiB read in 500000 µs gives 16.
            double rate = (partialFetchSize * 1000000) / ((current - start) * 1024 * 1024);
            LOG.info("Disk read complete at a rate of " + rate + " Mbps for path = " + localDirFilePath.toString());
            LOG.info("Disk read for path = " + localDirFilePath.toString() + " and amount = " + partialFetchSize);
            if(multipleLocalDirs) {
              int count = recordLocalDirRate(localDirFilePath.toString(), rate);
              // Once enough samples have been collected across all directories, chooseLocalDir
              // runs and the next threshold grows by the profile factor.
              if(count >= profileThreshold) {
                chooseLocalDir();
                profileThreshold *= conf.getInt("mapred.rdma.profile.factor", 2);
              }
            }
          }

          if(readBytes < 0) {
            LOG.info("No file content");
          }else {
            HOMRIFile.Reader<K,V> reader = new HOMRInMemoryReader<K,V>(mapOutputByte, 0, readBytes);
            DataInputBuffer keyBuff = new DataInputBuffer();
            DataInputBuffer valueBuff = new DataInputBuffer();
            try {
              while(reader.nextRawKey(keyBuff)) {
                reader.nextRawValue(valueBuff);
                totalRdmaReads++;
              }
            }catch(Exception e) {
              //Do nothing
            }
            reader.close();
            // The committed bytes are passed to the output reserved above. If reserve threw,
            // mapOutput is still null here and the outer catch reports the exception.
            mapOutput.shuffleComplete(mapOutputByte);
            try {
              mapOutput.commit();
            }catch(IOException ioe) {
              LOG.info("IOException occured during map output commit " + ioe.getMessage());
            }
            metrics.inputBytes(mapOutputByte.length);
            // Every committed output raises pendingRecords, and run() flushes it to the merge
            // queue in batches.
            pendingRecords++;
            if(round == 0) {
              if(!chosen[mapIter]) {
                if(totalRead == 0) {
                  fetchedBytes += partialFetchSize;
                  fetchedCount++;
                }
              }
            }
            totalRead += mapOutputByte.length;
          }
          localDirFiles.remove(loc.getTaskAttemptID().toString());
          // A whole-part read always completes the map, so it is queued for removal at the end of
          // the round.
          finishedIndexes[finishedCount++] = mapIter;
          scheduler.reduceRemaining();
        }else {
          // Partial read: at most one chunk is read from the current offset, and only the complete
          // records in it are kept.
          long readSize = LUSTRE_READ_PACKET_SIZE;
          int readBytes = 0;
          int wholeRecordBytes = 0;
          // Bytes left in the part. For a part of 300 KiB starting at 1000, after a first chunk
          // whose records end at 120 KiB, the next call starts at 1000+120 KiB with 180 KiB
          // remaining.
          long remaining = obj.startIndex + partialFetchSize - startIndex;
          byte[] mapOutputByte = new byte[(int) Math.min(readSize, remaining)];
          readBytes = inStream.read(mapOutputByte, 0 , (int) Math.min(readSize, remaining));

          if(conf.getBoolean("mapred.rdma.profile.enabled", true)) {
            long current = System.nanoTime() / 1000;
            long diff = current - start;
            double rate = (Math.min(readSize, remaining) * 1000000) / (diff * 1024 * 1024);
            LOG.info("Disk read complete at a rate of " + rate + " Mbps for path = " + localDirFilePath.toString());
            LOG.info("Disk read for path = " + localDirFilePath.toString() + " and amount = " + Math.min(readSize, remaining));
            if(multipleLocalDirs) {
              int count = recordLocalDirRate(localDirFilePath.toString(), rate);
              if(count >= profileThreshold) {
                chooseLocalDir();
                profileThreshold *= conf.getInt("mapred.rdma.profile.factor", 2);
              }
            }
          }

          try {
            mapOutput = merger.reserve(loc.getTaskAttemptID(), readBytes, this.context);
          } catch(IOException ioe) {
            LOG.info("IO exception in reserving memory  " + ioe.getMessage());
          }

          if(readBytes <= 0) {
            LOG.info("No file content");
          }else {
            HOMRIFile.Reader<K,V> reader = new HOMRInMemoryReader<K,V>(mapOutputByte, 0 , readBytes);
            DataInputBuffer keyBuff = new DataInputBuffer();
            DataInputBuffer valueBuff = new DataInputBuffer();

            try {
              while(reader.nextRawKey(keyBuff)) {
                reader.nextRawValue(valueBuff);
                wholeRecordBytes = (int) reader.getPosition();
                totalRdmaReads++;
              }
            }catch(Exception e) {
              //Do nothing
            }
            reader.close();
            // This doubling persists in the static field and so affects later chunks of every map.
            if(wholeRecordBytes == 0 && readBytes < remaining) {
              // no whole record fits in a packet: read twice as much next time
              LUSTRE_READ_PACKET_SIZE *= 2;
            }
            // Only bytes up to the end of the last complete record are kept, followed by two -1
            // bytes. The remaining tail is read again from the new offset on the next call.
            byte[] mapOutputPartial = new byte[wholeRecordBytes + 2];
            for(int i = 0; i < wholeRecordBytes; i++) {
              mapOutputPartial[i] = mapOutputByte[i];
            }
            mapOutputPartial[wholeRecordBytes] = (byte) -1;
            mapOutputPartial[wholeRecordBytes + 1] = (byte) -1;
            mapOutput.shuffleComplete(mapOutputPartial);
            try {
              mapOutput.commit();
            }catch(IOException ioe) {
              LOG.info("IOException occured during map output commit " + ioe.getMessage());
            }
            metrics.inputBytes(mapOutputPartial.length);
            pendingRecords++;
            if(round == 0) {
              if(!chosen[mapIter]) {
                if(totalRead == 0) {
                  fetchedBytes += partialFetchSize;
                  fetchedCount++;
                }
              }
            }
            totalRead += mapOutputPartial.length;
          }
          // The map is complete once the chunk covered everything that remained. Otherwise the
          // stored offset moves forward by the bytes of complete records.
          if(Math.min(readSize, remaining) == remaining) {
            localDirFiles.remove(loc.getTaskAttemptID().toString());
            finishedIndexes[finishedCount++] = mapIter;
            scheduler.reduceRemaining();
          }else {
            localDirFiles.put(loc.getTaskAttemptID().toString(), new LocalDirFileObject(localDirFilePath, obj.startIndex, partialFetchSize, wholeRecordBytes + startIndex));
          }
        }

        if(round == 0) {
          received[mapIter] = true;
        }

        // Adds this call's record count to the entry for the attempt, or appends a new entry. The
        // merger receives these parallel arrays on the next flush.
        boolean isPresent = false;
        if (mergeCount != 0) {
          for(int x = 0; x < mergeCount; x++) {
            if(mergeIds[x].equals(loc.getTaskAttemptID().toString())) {
                isPresent = true;
                mergeSizes[x] += totalRdmaReads;
                break;
            }
          }
          if(! isPresent) {
            mergeIds[mergeCount] = loc.getTaskAttemptID().toString();
            mergeSizes[mergeCount] = totalRdmaReads;
            mergeCount++;
          }
        }else {
          mergeIds[mergeCount] = loc.getTaskAttemptID().toString();
          mergeSizes[mergeCount] = totalRdmaReads;
          mergeCount++;
        }
      } catch (Exception e) {
        LOG.info("Exception occured while reading from map output file " + StringUtils.stringifyException(e));
        exceptionReporter.reportException(e);
      } finally {
        IOUtils.closeStream(inStream);
      }
      // progressIndex is raised by one for any index at or beyond it; run() compares it with
      // numMaps to detect a finished pass.
      if(mapIter >= progressIndex) {
        progressIndex++;
      }

      if(totalRead > 0) {
        scheduler.addToCopyStatus(true, totalRead, copyRate, fetchedBytes);
        totalRead = 0;
      }
      metrics.threadFree();
    }

    /**
     * True only when mapred.rdma.locality-aware.shuffle is set and the map host, with its port
     * stripped, equals the local host name or matches it as a dotted prefix in either direction. A
     * failed local host lookup gives false.
     */
    public boolean canReadFromLocal(MapOutputLocation loc) {
      if(!conf.getBoolean("mapred.rdma.locality-aware.shuffle", false)) {
        return false;
      }
      String shuffleHost = loc.getMapHost().getHostName().
          substring(0, loc.getMapHost().getHostName().lastIndexOf(":"));
      String self = "";
      try {
        self = InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
        LOG.info("Unknown host exception occured " + e.getMessage());
        return false;
      }
      LOG.info("shuffleHost = " + shuffleHost + " and self = " + self);
      if(self.equals(shuffleHost) || self.startsWith(shuffleHost + ".") || shuffleHost.startsWith(self + ".")) {
        return true;
      }
      return false;
    }

    /**
     * Fetches a map's output as packets until the server marks the last one or reports no data.
     * Each packet is committed to the merger or appended to a local file. Round 0 counters and
     * shares are updated along the way. It always returns 0.
     */
    public int getMapOutput(MapOutputLocation loc, int mapIter, boolean isPriority, boolean onDiskShuffle, boolean skipFractions) {
        metrics.threadBusy();
        long totalRead = 0;
        int epId = getEP(loc.getMapHost().getHostName().
                          substring(0, loc.getMapHost().getHostName().lastIndexOf(":")));
        String request = buildRequest(loc, mapIter, isPriority, skipFractions);

        String hash = "";
        try {
            hash = SecureShuffleUtils.hashFromString(request, this.shuffleKey);
        } catch(IOException e) {
            LOG.info("IOException occured for hashFromString");
        }
        request = request + "&" + hash + "&";

        // The preferred local directory is sent at most once after chooseLocalDir sets it.
        if(preferLocalDir && canReadFromLocal(loc)) {
          request = request + "prdr&" + chosenLocalDir + "&";
          preferLocalDir = false;
        }

        OutputStream outStream = null;
        // The on-disk file is output/map_<mapId>_r_<reduce>.out, and its first frame is registered
        // at offset 0. copyDiskToMemoryForMerge reads it back one frame per call.
        if(onDiskShuffle) {
          try {
            int mapId = loc.getTaskAttemptID().getTaskID().getId();
            Path relativePath = new Path(String.format("%s/map_%d_r_%d.out", "output", mapId, this.reduce));
            Path localPath = dirAllocator.getLocalPathForWrite(relativePath.toUri().getPath(), conf);
            outStream = this.rawFs.create(localPath);
            pendingDiskFiles.put(relativePath.toUri().getPath(), new Integer(0));
            diskFileLocations.put(relativePath.toUri().getPath(), loc);
          }catch(IOException ioe) {
            LOG.info("IOException occured to create a local file " + ioe.getMessage());
          }
        }

        int ret = sendRdmaRequest(request, epId, this.context);

        boolean isResponseReceived = false;
        int cId = -1;
        int headerLength = 0;
        byte[] header = null;
        HOMRFetcher.responseLength = 150;
        if(ret == -1) {
          LOG.info("Request message in RDMA send operation is null.");
        }else if(ret != 0) {
          LOG.info("Request message send over RDMA failed");
        }
        // One loop pass handles one reply slot. The loop ends on the last-packet flag, a -1 header
        // length, a failed receive or a hash mismatch.
        while(!isResponseReceived) {
            cId = clientucrRecv(this.connection.getSbuf(), this.context);
            if (cId != -1) {
              headerLength = this.connection.getSbuf().getInt(packetSize * cId);
              header = new byte[responseLength];
              this.connection.getSbuf().position(packetSize * cId);
              this.connection.getSbuf().get(header, 0, responseLength);
            } else {
              LOG.info("RDMA data receive is not successful");
              break;
            }

            int current = 0;
            String line = "";

            current = 4;

            if (headerLength != -1) {
              line = "";

              while (header[current] != ' ') {
                line += (char) header[current++];
              }
              String replyHash = line;

              try {
                SecureShuffleUtils.verifyReply(replyHash, hash, this.shuffleKey);
              } catch (Exception e) {
                LOG.info("Reply hash verification failed " + e.getMessage() + " --- " + replyHash + " --- " + hash);
                break;
              }
              current++;
              line = "";

              while (header[current] != ' ') {
                line += (char) header[current++];
              }

              TaskAttemptID mapId = null;

              try {
                mapId = TaskAttemptID.forName(line);
              } catch (IllegalArgumentException ie) {
                LOG.warn("Invalid map id ", ie);
              }
              TaskAttemptID expectedMapId = loc.getTaskAttemptID();

              if (!mapId.equals(expectedMapId)) {
                LOG.warn("data from wrong map:" + mapId + " arrived to reduce task " + reduce + ", where as expected map output should be from " + expectedMapId);
              }
              current++;
              line = "";
              long decompressedLength = 0;
              long compressedLength = 0;

              while (header[current] != ' ') {
                line += (char) header[current++];
              }

              decompressedLength = Long.parseLong(line);
              current++;
              line = "";

              while (header[current] != ' ') {
                line += (char) header[current++];
              }

              compressedLength = Long.parseLong(line);

              if (compressedLength < 0 || decompressedLength < 0) {
                LOG.warn(getName() + " invalid lengths in map output header: id: " + mapId + " compressed len: " + compressedLength + ", decompressed len: " + decompressedLength);
              }
              int forReduce = -1;

              current++;
              line = "";

              while (header[current] != ' ') {
                line += (char) header[current++];
              }
              // The part length is never below the compressed length; it is the size that the
              // round 0 share calculation uses.
              long partLength = Long.parseLong(line);
              if(partLength < compressedLength) {
                partLength = compressedLength;
              }
              current++;
              line = "";

              while (header[current] != ' ') {
                line += (char) header[current++];
              }
              // The next request for this attempt continues from the start offset reported here.
              long startOffset = Long.parseLong(line);
              if(offsets.containsKey(mapId.toString())) {
                offsets.remove(mapId.toString());
              }
              offsets.put(mapId.toString(), new Long(startOffset));

              current++;
              line = "";
              while (header[current] != ' ') {
                line += (char) header[current++];
              }
              forReduce = Integer.parseInt(line);


              if (forReduce != reduce) {
                LOG.warn("data for the wrong reduce: " + forReduce + " with compressed len: " + compressedLength + ", decompressed len: " + decompressedLength + " arrived to reduce task " + reduce);
              }

              current++;
              line = "";
              int recordCount = -1;
              while (header[current] != ' ') {
                line += (char) header[current++];
              }
              recordCount = Integer.parseInt(line);

              boolean isPresent = false;
              // On-disk packets are not counted for merging here, because copyDiskToMemoryForMerge
              // adds their record counts when it reads them back.
              if(!onDiskShuffle) {
                if (mergeCount != 0) {
                  for(int x = 0; x < mergeCount; x++) {
                    if(mergeIds[x].equals(mapId.toString())) {
                      isPresent = true;
                      mergeSizes[x] += recordCount;
                      break;
                    }
                  }
                  if(! isPresent) {
                    mergeIds[mergeCount] = mapId.toString();
                    mergeSizes[mergeCount] = recordCount;
                    mergeCount++;
                  }
                }else {
                  mergeIds[mergeCount] = mapId.toString();
                  mergeSizes[mergeCount] = recordCount;
                  mergeCount++;
                }
              }
              current++;
              line = "";

              while (header[current] != ' ') {
                line += (char) header[current++];
              }

              int partialFetchSize = Integer.parseInt(line);

              // Memory is reserved for every packet. The disk path releases it again right after
              // writing.
              MapOutput<K,V> mapOutput = null;
              try {
                mapOutput = merger.reserve(mapId, partialFetchSize, this.context);
              } catch(IOException ioe) {
                LOG.info("IO exception in reserving memory  " + ioe.getMessage());
              }

              current++;
              line = "";

              while (header[current] != ' ') {
                line += (char) header[current++];
              }

              // When a last packet arrives in round 0, a share of 1 completes the map and
              // schedules its removal. A partial share only marks it received, so it remains for
              // later rounds. A share of 0 leaves it unmarked until the size-based check below.
              int isLastPacket = Integer.parseInt(line);
              if(isLastPacket == 1) {
                isResponseReceived = true;
                if(round == 0 && !skipFractions) {
                  if(fractions[mapIter] == 1) {
                    finishedIndexes[finishedCount++] = mapIter;
                    received[mapIter] = true;
                    scheduler.reduceRemaining();
                  }else if (fractions[mapIter] == 0) {
                    //Nothing to be done for demand
                  }else {
                    received[mapIter] = true;
                  }
                }else {
                  //Nothing needs to be done
                }
                metrics.successFetch();
              }
              // Example: with a compressed length of 1 MiB, a share of 0.25 and 128 KiB packets,
              // received is set after the second packet, when 256 KiB ≥ 256 KiB.
              if(round == 0 && !skipFractions) {
                bytesFetched[mapIter] += partialFetchSize;
                if(fractions[mapIter] != 0) {
                  if((bytesFetched[mapIter]) >= (compressedLength * fractions[mapIter])) {
                    received[mapIter] = true;
                  }
                }
              }

              byte[] mapOutputByte = new byte[partialFetchSize + 2];
              int x = partialFetchSize;
              // When the header reports compressed length 6 and decompressed length 2, no payload
              // is copied and only the two -1 bytes are stored.
              if ((compressedLength == 6) && (decompressedLength == 2)) {
                mapOutputByte[0] = (byte) -1;
                mapOutputByte[1] = (byte) -1;
              } else {
                  // The payload begins right after the header bytes in the same slot, and two -1
                  // bytes are appended after it.
                  this.connection.getSbuf().position(responseLength + packetSize * cId);
                  this.connection.getSbuf().get(mapOutputByte, 0, partialFetchSize);
                  mapOutputByte[x++] = (byte) -1;
                  mapOutputByte[x++] = (byte) -1;
              }

              if(onDiskShuffle) {
                try {
                  // Each frame is a 4-byte length, a 4-byte record count and the payload, matching
                  // what copyDiskToMemoryForMerge reads.
                  outStream.write(int2byte(mapOutputByte.length, new byte[4]));
                  outStream.write(int2byte(recordCount, new byte[4]));
                  outStream.write(mapOutputByte, 0, mapOutputByte.length);
                }catch(IOException ioe) {
                  LOG.info("IOException occured while writing a local file " + ioe.getMessage());
                }
                metrics.inputBytes(partialFetchSize);
                merger.unreserve(partialFetchSize);
                totalRead += partialFetchSize;
              }else {
                mapOutput.shuffleComplete(mapOutputByte);
                try {
                  mapOutput.commit();
                }catch(IOException ioe) {
                  LOG.info("IOException occured during map output commit " + ioe.getMessage());
                }
                metrics.inputBytes(partialFetchSize);
                pendingRecords++;
                // fetchedBytes and fetchedCount grow only on the first packet of a round 0 call
                // for a map not yet chosen.
                if(round == 0) {
                  if(!chosen[mapIter]) {
                    if(totalRead == 0) {
                      fetchedBytes += compressedLength;
                      fetchedCount++;
                    }
                  }
                }
                totalRead += partialFetchSize;

                // The first packet from any map while shares are still 0 sizes every share from
                // that map's part length. In mode 2 the direct-read choices are then set to match.
                if(round == 0) {
                  if(fractions[mapIter] == 0) {
                    staticDataDistributionManager((double) maxMemory / (numMaps * partLength), (double) packetSize / partLength);
                    if(SHUFFLE_FOR_LUSTRE == 2) {
                      updateLustreReads();
                    }
                    LOG.info("SDDM assigned fractions " + Arrays.toString(fractions));
                  }
                }
              }
              mapOutputByte = null;
            }else {
              // A header length of -1 means the server has nothing more for this map, so it is
              // completed and queued for removal.
              finishedIndexes[finishedCount++] = mapIter;
              scheduler.reduceRemaining();
              if(round == 0) {
                received[mapIter] = true;
              }
              metrics.successFetch();
              isResponseReceived = true;
            }
        }

        if(mapIter >= progressIndex) {
          progressIndex++;
        }
        if(onDiskShuffle) {
          try {
            outStream.close();
          }catch(IOException ioe) {
            LOG.info("IOException occured while closing a local file " + ioe.getMessage());
          }
        }
        if(totalRead > 0) {
          scheduler.addToCopyStatus(true, totalRead, copyRate, fetchedBytes);
          totalRead = 0;
        }
        metrics.threadFree();
        return 0;
    }

    /**
     * Reads one frame from an on-disk shuffle file at the given offset, commits it to the merger,
     * counts its records and stores the next frame's offset. For a first frame of 131074 bytes,
     * the data starts at 8 and the next offset is 131082. End of file removes the file's entries.
     */
    public void copyDiskToMemoryForMerge(String key, int offset) {
      FSDataInputStream inStream = null;
      try {
        Path path = this.dirAllocator.getLocalPathToRead(key, conf);
        inStream = this.rawFs.open(path);
        byte[] sizeBytes = new byte[4];
        inStream.readFully(offset, sizeBytes, 0 , 4);
        int mapOutputSize = byte2Int(sizeBytes);
        offset += 4;
        byte[] recordCountBytes = new byte[4];
        inStream.readFully(offset, recordCountBytes, 0 , 4);
        int recordCount = byte2Int(recordCountBytes);
        offset += 4;
        byte[] mapOutputByte = new byte[mapOutputSize];
        inStream.readFully(offset, mapOutputByte, 0 , mapOutputSize);
        offset += mapOutputSize;

        MapOutputLocation loc = diskFileLocations.get(key);
        MapOutput<K,V> mapOutput = null;
        try {
          mapOutput = merger.reserve(loc.getTaskAttemptID(), mapOutputSize, this.context);
        } catch(IOException ioe) {
          LOG.info("IO exception in reserving memory  " + ioe.getMessage());
        }
        mapOutput.shuffleComplete(mapOutputByte);
        try {
          mapOutput.commit();
        }catch(IOException ioe) {
          LOG.info("IOException occured during map output commit " + ioe.getMessage());
        }

        boolean isPresent = false;
        if (mergeCount != 0) {
          for(int x = 0; x < mergeCount; x++) {
            if(mergeIds[x].equals(loc.getTaskAttemptID().toString())) {
                isPresent = true;
                mergeSizes[x] += recordCount;
                break;
            }
          }
          if(! isPresent) {
            mergeIds[mergeCount] = loc.getTaskAttemptID().toString();
            mergeSizes[mergeCount] = recordCount;
            mergeCount++;
          }
        }else {
          mergeIds[mergeCount] = loc.getTaskAttemptID().toString();
          mergeSizes[mergeCount] = recordCount;
          mergeCount++;
        }
        pendingRecords++;
        pendingDiskFiles.put(key, offset);
      }catch(EOFException e) {
        pendingDiskFiles.remove(key);
        diskFileLocations.remove(key);
      }catch(IOException ioe) {
        LOG.info("IOException in opening a local file " + key + " with error "+ ioe.getMessage());
        pendingDiskFiles.remove(key);
        diskFileLocations.remove(key);
        exceptionReporter.reportException(ioe);
      }finally {
        IOUtils.closeStream(inStream);
      }
    }

    /**
     * Counts the maps that are either not received or not chosen. It returns that map's index if
     * exactly one is pending, -1 if none is pending, and 0 if more than one is pending.
     */
    private int findLastPending(boolean[] fetched) {
      int count = 0;
      int index = -1;
      for(int i = 0; i < numMaps; i++) {
        if(!received[i] || !fetched[i]) {
          count++;
          index = i;
        }
      }
      if(count > 1) {
        return 0;
      }
      return index;
    }

    /**
     * With wait false and no pending hosts at the scheduler, it asks again for maps on the known
     * hosts and returns 1 only if a location was added. Otherwise it takes a host from the
     * scheduler, adds all of its pending maps and returns 1.
     */
    public int populateMapLocs(boolean wait) throws Exception {
      boolean mapLocAdded = false;
      if(!wait && scheduler.checkPendingHostsEmpty()) {
        mapLocAdded = false;
        for(MapHost mh: mapHosts) {
          List<TaskAttemptID> pending = scheduler.getMapsForHost(mh);
          for(int j = 0; j < pending.size(); j++) {
            MapOutputLocation ml = new MapOutputLocation(mh, pending.get(j));
            if(!mapLocations.contains(ml)) {
              mapLocations.add(ml);
              mapLocAdded = true;
            }
          }
        }
        if(mapLocAdded) {
          return 1;
        }else {
          return 0;
        }
      }else {
        MapHost host = scheduler.getHost();
        if(!mapHosts.contains(host)) {
          mapHosts.add(host);
        }
        List<TaskAttemptID> pending = scheduler.getMapsForHost(host);
        for(int j = 0; j < pending.size(); j++) {
          mapLocations.add(new MapOutputLocation(host, pending.get(j)));
        }
        return 1;
      }
    }

    /**
     * Sends the fetch down the packet path or the direct-read path according to
     * SHUFFLE_FOR_LUSTRE. In mode 2, later rounds use the decision recorded per attempt, falling
     * back to packets when none was recorded.
     */
    public void chooseShuffleStrategy(MapOutputLocation loc, int mapIter, boolean isPriority, boolean onDiskShuffle, boolean skipFractions) {
      if(SHUFFLE_FOR_LUSTRE != -1) {
        if(SHUFFLE_FOR_LUSTRE == 0) {
          getMapDataWithoutShuffle(loc, mapIter);
        }else if(SHUFFLE_FOR_LUSTRE == 1) {
          getMapOutput(loc, mapIter, isPriority, onDiskShuffle, skipFractions);
        }else if(SHUFFLE_FOR_LUSTRE == 2) {
          if(round == 0) {
            if(lustreReads[mapIter]) {
              getMapDataWithoutShuffle(loc, mapIter);
            }else {
              getMapOutput(loc, mapIter, isPriority, onDiskShuffle, skipFractions);
            }
          }else {
            if(lustreByAttempt.containsKey(loc.getTaskAttemptID().toString())) {
              if(!lustreByAttempt.get(loc.getTaskAttemptID().toString()).booleanValue()) {
                getMapOutput(loc, mapIter, isPriority, onDiskShuffle, skipFractions);
              }else {
                getMapDataWithoutShuffle(loc, mapIter);
              }
            }else {
              getMapOutput(loc, mapIter, isPriority, onDiskShuffle, skipFractions);
            }
          }
        }else if(SHUFFLE_FOR_LUSTRE == 3) {
          if(canReadFromLocal(loc)) {
            getMapDataWithoutShuffle(loc, mapIter);
          }else {
            getMapOutput(loc, mapIter, isPriority, onDiskShuffle, skipFractions);
          }
        }
      }else {
        if(canReadFromLocal(loc)) {
          getMapDataWithoutShuffle(loc, mapIter);
        }else {
          getMapOutput(loc, mapIter, isPriority, onDiskShuffle, skipFractions);
        }
      }
    }

    @Override
    public void run() {
        initRDMA();

        MapOutputLocation loc = null;
        int localShufflePending = 0;
        int saturationLevel = 0;
        int count = 100;
        boolean priority = false;

        try {
          while (!shutdownRequested && !Thread.currentThread().isInterrupted()) {
              // Completion indices are per round, so they are reset before each pass.
              finishedCount = 0;
              finishedIndexes = new int[numMaps];
              int index = 0;
              priority = false;
              // The merge arrays are reallocated only after a flush emptied them, with room for
              // every map plus each pending disk file.
              if(mergeCount == 0) {
                mergeSizes = new int[numMaps + pendingDiskFiles.size()];
                mergeIds = new String[numMaps + pendingDiskFiles.size()];
                pendingRecords = 0;
              }
              if(numMaps != 0) {
                boolean mergeDone = false;
                int curr = 0;
                loc = null;
                int candidateIndex = 0;
                int knownMapCount = 0;
                // In round 0, one map is fetched per loop pass. The merge queue is flushed every
                // 100 pending outputs, and the round ends when all known maps are received or all
                // maps are known.
                if(round == 0) {
                  while (!mergeDone) {
                    priority = false;
                    index = 0;
                    if(allMapsKnown) {
                      copyRate = (double) numMaps / numMaps;
                      if(mergeCount != numMaps) {
                        // Once all maps are known, a single remaining map is fetched with its
                        // share, while several remaining maps are each fetched with skipFractions
                        // set. The batch is then flushed and the round ends.
                        curr = findLastPending(chosen);
                        if(curr != 0) {
                          synchronized(mapLocations) {
                            loc = mapLocations.get(curr);
                          }
                          index = curr;
                          chooseShuffleStrategy(loc, index, priority, false, false);
                        }else {
                          for(int i = 0; i < numMaps; i++) {
                            if(!chosen[i] || !received[i]) {
                              synchronized(mapLocations) {
                                loc = mapLocations.get(i);
                              }
                              index = i;
                              priority = false;
                              chooseShuffleStrategy(loc, index, priority, false, true);
                            }
                          }
                        }
                        merger.addToMergeQueue(Arrays.copyOf(mergeSizes, mergeSizes.length), Arrays.copyOf(mergeIds, mergeIds.length), mergeCount, pendingRecords, 1);
                        pendingRecords = 0;
                        progressIndex = 0;
                        mergeCount = 0;
                        break;
                      }
                      if(localShufflePending == 0) {
                        if(pendingRecords > 0) {
                          merger.addToMergeQueue(Arrays.copyOf(mergeSizes, mergeSizes.length), Arrays.copyOf(mergeIds, mergeIds.length), mergeCount, pendingRecords, 1);
                          pendingRecords = 0;
                          progressIndex = 0;
                          mergeCount = 0;
                        }else {
                          progressIndex = 0;
                        }
                      }
                      break;
                    }else {
                      synchronized(mapLocations) {
                        // The next map is the first unreceived one. -1 ends the round, and -2
                        // means every known map is received, so new locations are requested.
                        index = checkSaturationLevel(mapLocations.size());
                        if(index == -1) {
                          if(localShufflePending == 0) {
                            if(pendingRecords > 0) {
                              merger.addToMergeQueue(Arrays.copyOf(mergeSizes, mergeSizes.length), Arrays.copyOf(mergeIds, mergeIds.length), mergeCount, pendingRecords, 1);
                              pendingRecords = 0;
                              progressIndex = 0;
                              mergeCount = 0;
                            }else {
                              progressIndex = 0;
                            }
                          }
                          break;
                        }else if(index == -2) {
                          if(populateMapLocs(false) != 1) {
                            if(diskAssistedShuffle) {
                              candidateIndex = checkForLowerFraction(mapLocations.size());
                              LOG.info("fractions are set to " + Arrays.toString(fractions));
                              // Disk-assisted shuffle re-fetches a map with a partial share at
                              // full share as a priority request. When there is no such map, the
                              // loop waits in 200 ms steps for new map events.
                              if(candidateIndex != -1) {
                                index = candidateIndex;
                                received[index] = false;
                                fractions[index] = 1;
                                loc = mapLocations.get(index);
                                priority = true;
                              }else {
                                while(populateMapLocs(false) != 1) {
                                  try {
                                    Thread.sleep(200);
                                  }catch(Exception e) {
                                    LOG.info("Exception in waiting for map events");
                                   }
                                }
                              }
                            }else {
                              while(populateMapLocs(false) != 1) {
                                try {
                                   Thread.sleep(200);
                                } catch(Exception e) {
                                   LOG.info("Exception in waiting for map events");
                                }
                              }
                            }
                          }
                          if(mapLocations.size() == numMaps) {
                            allMapsKnown = true;
                          }
                          if(!priority) {
                            index = checkSaturationLevel(mapLocations.size());
                            loc = mapLocations.get(index);
                            knownMapCount = mapLocations.size();
                          }
                        }else {
                          loc = mapLocations.get(index);
                          knownMapCount = mapLocations.size();
                          candidateIndex = index;
                        }
                      }

                    }

                    // Written before each fetch, so the next addToCopyStatus reports this value.
                    copyRate = (double) numMaps / fetchedCount;

                    if(!mergeDone) {
                      // A lower-fraction map re-fetched through disk assisted shuffle goes to disk
                      chooseShuffleStrategy(loc, index, false, priority, false);
                      // The round ends when all known maps are received and they are all of the
                      // maps.
                      saturationLevel = checkSaturationLevel(knownMapCount);
                      if(saturationLevel == -1) {
                        mergeDone = true;
                      }
                      localShufflePending = 0;
                      chosen[index] = true;
                    }

                    // The queue is flushed only once at least 100 outputs are pending. A
                    // round-ending flush also resets mergeCount and progressIndex.
                    if(!mergeDone && pendingRecords < count) {
                        continue;
                    }
                    if(!mergeDone) {
                        merger.addToMergeQueue(Arrays.copyOf(mergeSizes, mergeSizes.length), Arrays.copyOf(mergeIds, mergeIds.length), mergeCount, pendingRecords, 0);
                        pendingRecords = 0;
                    }else {
                      if(pendingRecords > 0) {
                        merger.addToMergeQueue(Arrays.copyOf(mergeSizes, mergeSizes.length), Arrays.copyOf(mergeIds, mergeIds.length), mergeCount, pendingRecords, 1);
                        pendingRecords = 0;
                        progressIndex = 0;
                        mergeCount = 0;
                      }else {
                        progressIndex = 0;
                      }
                      localShufflePending = 1;
                    }
                  }
                }else {
                  // In later rounds every remaining location is fetched once. Maps on the merger's
                  // priority list are sent as priority requests. When progressIndex reaches
                  // numMaps, disk files are read back and everything pending is flushed.
                  String[] fetchList;
                  boolean inPriorityList = false;
                  fetchList = merger.getPriorityFetchList();
                  for(int j = 0; j < numMaps; j++) {
                    try {
                      loc = mapLocations.get(j);
                      copyRate = 1;
                    }catch(Exception e) {
                      LOG.info("Exception while waiting for map completion events " + e.getMessage());
                      loc = null;
                      continue;
                    }
                    inPriorityList = false;
                    if(fetchList != null && !fetchList.equals("")) {
                        inPriorityList = containsString(loc.getTaskAttemptID().toString(), fetchList);
                    }
                    chooseShuffleStrategy(loc, j, inPriorityList, false, false);
                    if(progressIndex == numMaps) {
                      if(pendingDiskFiles.size() != 0) {
                        for(String pendingDisk: pendingDiskFiles.keySet()) {
                          copyDiskToMemoryForMerge(pendingDisk, pendingDiskFiles.get(pendingDisk).intValue());
                        }
                      }
                      merger.addToMergeQueue(Arrays.copyOf(mergeSizes, mergeSizes.length), Arrays.copyOf(mergeIds, mergeIds.length), mergeCount, pendingRecords, 1);
                      pendingRecords = 0;
                      progressIndex = 0;
                      mergeCount = 0;
                    }
                  }
                  merger.checkReducerProgress(progressThreshold, progressWindow, maxMemory);
                }

                // Sorted indices are shifted down by the number already removed. Finishing {1, 3}
                // removes index 1 and then index 2, which held the original 3.
                if(finishedCount > 0) {
                  Arrays.sort(finishedIndexes, 0, finishedCount);
                  for(int j = 0; j < finishedCount; j++) {
                    mapLocations.remove(finishedIndexes[j] - j);
                  }
                  finishedCount = 0;
                }
                round++;
                // Later rounds work only on the locations still held; reaching 0 starts
                // termination.
                numMaps = mapLocations.size();
              }else {
                // Drains every disk file frame by frame, flushing after each sweep, until none is
                // pending. It then flushes what remains, queues two empty entries that signal the
                // merger, and sends a finish request to each endpoint before finalizing it.
                LOG.info("Shuffle Complete. Initiating termination.");
                while(pendingDiskFiles.size() != 0) {
                  for(String pendingDisk: pendingDiskFiles.keySet()) {
                    copyDiskToMemoryForMerge(pendingDisk, pendingDiskFiles.get(pendingDisk).intValue());
                  }
                  merger.addToMergeQueue(Arrays.copyOf(mergeSizes, mergeSizes.length), Arrays.copyOf(mergeIds, mergeIds.length), mergeCount, pendingRecords, 1);
                  pendingRecords = 0;
                  progressIndex = 0;
                  mergeCount = 0;
                  mergeSizes = new int[pendingDiskFiles.size()];
                  mergeIds = new String[pendingDiskFiles.size()];
                }
                if(mergeCount != 0) {
                  merger.addToMergeQueue(Arrays.copyOf(mergeSizes, mergeSizes.length), Arrays.copyOf(mergeIds, mergeIds.length), mergeCount, pendingRecords, 1);
                  pendingRecords = 0;
                  progressIndex = 0;
                  mergeCount = 0;
                }
                merger.addToMergeQueue(new int[0], new String[0], 0, 0, 1);
                merger.addToMergeQueue(new int[0], new String[0], -1, -1, -1);
                for(Integer cId: this.endpoints.values()) {
                  sendRdmaRequest(finishRequest(), cId, this.context);
                  clientucrFinalize(this.context, cId.intValue());
                }
                LOG.info("Finalizing complete.");
                this.endpoints.clear();
                break;
              }
          }
          LOG.info("Fetcher is exiting...");
        } catch (Exception e) {
          LOG.info("Exception occured at HOMRFetcher " + StringUtils.stringifyException(e));
          exceptionReporter.reportException(e);
        }
    }

    /**
     * Exact string match of an attempt id against the merger's priority list.
     */
    private boolean containsString(String s, String[] fetchList) {
      for(int i = 0; i < fetchList.length; i++) {
        if(fetchList[i].equals(s)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void interrupt() {
      super.interrupt();
    }

    /**
     * Sets the flag run() checks, interrupts the thread, and waits up to 5 seconds for it to exit.
     * It then destroys the SSL factory shared by all fetchers.
     */
    public void shutDown() throws InterruptedException {
        shutdownRequested = true;
        interrupt();
        try {
          join(5000); // 5 seconds hard limit
        } catch (InterruptedException ie) {
          LOG.warn("Got interrupt while joining " + getName(), ie);
        }
        if (sslFactory != null) {
          sslFactory.destroy();
        }
    }

    /**
     * Returns false and counts the error for negative lengths, a reduce id other than this task's,
     * or a map id not in remaining. Checks run in that order, so only the first failure is
     * counted.
     */
    private boolean isValidHeader(long compressedLength, long decompressedLength,
        int forReduce, Set<TaskAttemptID> remaining, TaskAttemptID mapId) {
      if (compressedLength < 0 || decompressedLength < 0) {
        wrongLengthErrors.increment(1);
        LOG.warn(getName() + " invalid lengths in map output header: id: " +
            mapId + " len: " + compressedLength + ", decomp len: " + decompressedLength);
        return false;
      }

      if (forReduce != reduce) {
        wrongReduceErrors.increment(1);
        LOG.warn(getName() + " data for the wrong reduce map: " +
            mapId + " len: " + compressedLength + " decomp len: " + decompressedLength +
            " for reduce " + forReduce);
        return false;
      }

      if (!remaining.contains(mapId)) {
        wrongMapErrors.increment(1);
        LOG.warn("Invalid map-output! Received output for " + mapId);
        return false;
      }
      return true;
    }

    /**
     * Appends the map ids to the host's base URL, separated by commas. Throws
     * MalformedURLException if the result is not a valid URL.
     */
    private URL buildUrl(MapHost host, List<TaskAttemptID> maps) throws MalformedURLException {

      StringBuffer url = new StringBuffer(host.getBaseUrl());
      boolean first = true;
      for(TaskAttemptID mapId: maps) {
        if(!first) {
          url.append(",");
        }
        url.append(mapId);
        first = false;
      }
      LOG.debug("MapOutput URL for " + host + " -> " + url.toString());
      return new URL(url.toString());
    }
}
