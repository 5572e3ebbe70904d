/*
 * Buffers fetched map outputs and hands their records to the reducer one output at a time, without
 * merging or sorting across outputs. Fetchers call reserve to get an in-memory or on-disk target
 * by size. They then call closeInMemoryFile or closeOnDiskFile, which queue the finished output
 * and wake the iterator. The reducer pulls records through the inner iterator, which drains the
 * current output, then queued in-memory outputs, then on-disk files. When both queues are empty it
 * blocks until a new output arrives, allMapOutputsFetched is called or the ShuffleWithoutBarriers
 * reports an exception. usedMemory and commitMemory are changed only under this object's monitor,
 * while waits and wakeups use the iterator's monitor.
 */
package org.apache.hadoop.mapreduce.task.reduce;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalDirAllocator;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.IFile;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapOutputFile;
import org.apache.hadoop.mapred.RawKeyValueIterator;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.Task;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.util.Progress;

/**
 * ShuffleWithoutBarriers implementation - does not perform any 
 * merges, hands over the map outputs to the reducer one after another.
 * 
 * Map outputs that are too large for memory are shuffled to disk
 * and read back from there.
 */
class NoMergeManager<K, V> implements MergeManager<K, V>
{
	/**
	   * Log.
	 */
	private static final Log LOG = LogFactory.getLog(NoMergeManager.class);

	/**
	   * Default fraction of the memory limit that a single map output may use in memory.
	 */

	private static final float DEFAULT_SHUFFLE_MEMORY_LIMIT_PERCENT = 0.99f;

	private final JobConf jobConf;
	private final FileSystem localFS;
	/**
	 * Raw form of localFS, used to open, size and delete spilled map output files.
	 */
	private final FileSystem rfs;
	private final LocalDirAllocator localDirAllocator;

	private final TaskAttemptID reduceId;

	// stores the list of InMemoryMapOutput
	List<InMemoryMapOutput<K, V>> inMemoryMapOutputs = Collections
	.synchronizedList(new ArrayList<InMemoryMapOutput<K, V>>());

	// stores the list of Disk map output
	List<MergeManagerImpl.CompressAwarePath> onDiskMapOutputs = Collections
	.synchronizedList(new ArrayList<MergeManagerImpl.CompressAwarePath>());

	protected MapOutputFile mapOutputFile;

	// memory accounting for the in-memory map outputs
	private final long memoryLimit;
	/**
	 * Bytes reserved for in-memory outputs, raised by unconditionalReserve and lowered by
	 * unreserve; reserve compares it to memoryLimit before granting more.
	 */
	private long usedMemory;
	/**
	 * Bytes of in-memory outputs that have been closed into the queue; it is lowered by unreserve
	 * and otherwise only appears in log messages.
	 */
	private long commitMemory;
	/**
	 * Outputs whose requested size is at or above this go straight to disk.
	 */
	private final long maxSingleShuffleLimit;
	// key value iterator that returns all records of the map outputs
	// without merging them
	private NoShuffleRawKeyValueIterator kvIterator;

	/**
	 * Set by allMapOutputsFetched; when both queues are empty it lets next() return false instead
	 * of waiting.
	 */
	private boolean fetchCompleted = false;

	private final CompressionCodec codec;
	private final Counters.Counter spilledRecordsCounter;

	/**
	 * Source of any shuffle failure; the iterator polls it so a fetch error ends next() instead of
	 * leaving it waiting.
	 */
	private final ShuffleWithoutBarriers exceptionReporter;

	public NoMergeManager(
			TaskAttemptID reduceId, JobConf jobConf, FileSystem localFS,
			LocalDirAllocator localDirAllocator,
			Reporter reporter, CompressionCodec codec,
			Class<? extends Reducer> combinerClass,
			Task.CombineOutputCollector<K,V> combineCollector, 
			Counters.Counter spilledRecordsCounter,
			Counters.Counter reduceCombineInputCounter,
			Counters.Counter mergedMapOutputsCounter,
			ShuffleWithoutBarriers exceptionReporter, Progress mergePhase,
			MapOutputFile mapOutputFile)
	{
		this.reduceId = reduceId;
		this.jobConf = jobConf;
		this.localDirAllocator = localDirAllocator;
		this.codec = codec;
		this.spilledRecordsCounter = spilledRecordsCounter;
		this.exceptionReporter = exceptionReporter;
		this.mapOutputFile = mapOutputFile;
		this.mapOutputFile.setConf(jobConf);

		this.localFS = localFS;
		// The cast throws ClassCastException unless localFS is a LocalFileSystem.
		this.rfs = ((LocalFileSystem) localFS).getRaw();

		final float maxInMemCopyUse = jobConf.getFloat(
				"mapreduce.reduce.shuffle.input.buffer.percent", 
				0.9f);

		if (maxInMemCopyUse > 1.0 || maxInMemCopyUse < 0.0) 
		{
			throw new IllegalArgumentException(
					"Invalid value for mapreduce.reduce.shuffle.input.buffer.percent: "
							+ maxInMemCopyUse);
		}

		// Example: with no total set and a 1,000,000,000-byte max heap, min keeps 1,000,000,000
		// and the 0.9 buffer percent gives a memoryLimit of 900,000,000; Integer.MAX_VALUE caps
		// the default on larger heaps.
		memoryLimit = (long) (jobConf.getLong("mapreduce.reduce.memory.totalbytes",
				Math.min(
						Runtime.getRuntime().maxMemory()
								, Integer.MAX_VALUE)) * maxInMemCopyUse);
		final float singleShuffleMemoryLimitPercent = jobConf.getFloat(
				"mapreduce.reduce.shuffle.memory.limit.percent",
				DEFAULT_SHUFFLE_MEMORY_LIMIT_PERCENT);
		if (singleShuffleMemoryLimitPercent <= 0.0f
				|| singleShuffleMemoryLimitPercent > 1.0f) 
		{
			throw new IllegalArgumentException(
					"Invalid value for mapreduce.reduce.shuffle.memory.limit.percent: "
							+ singleShuffleMemoryLimitPercent);
		}

		// With the default 0.99 and the limit above, maxSingleShuffleLimit is 891,000,000 bytes.
		maxSingleShuffleLimit = (long) (memoryLimit * singleShuffleMemoryLimitPercent);
		kvIterator = new NoShuffleRawKeyValueIterator();
	}

	// nothing to wait for, since no merges run
	@Override
	public void waitForResource() throws InterruptedException
	{
	}

	private boolean canShuffleToMemory(long requestedSize)
    {
		// Strict comparison, so a request exactly equal to the limit goes to disk.
		return (requestedSize < maxSingleShuffleLimit);
	}

	// reserves space for a map output, in memory or on disk
	@Override
	public synchronized MapOutput<K, V> reserve(TaskAttemptID mapId,
			long requestedSize, int fetcher) throws IOException 
	{
		if (!canShuffleToMemory(requestedSize)) 
		{
			LOG.info(mapId + ": Shuffling to disk since " + requestedSize
					+ " is greater than maxSingleShuffleLimit ("
					+ maxSingleShuffleLimit + ")");
			return new OnDiskMapOutput<K, V>(mapId, reduceId, this,
					requestedSize, jobConf, mapOutputFile, fetcher, true);
		}
		// The check is made before adding the request, so usedMemory can end above memoryLimit by
		// up to one output; while it is above, every in-memory request returns null until
		// unreserve lowers it.
		if (usedMemory > memoryLimit) 
		{
			LOG.debug(mapId + ": Stalling shuffle since usedMemory (" + usedMemory
					+ ") is greater than memoryLimit (" + memoryLimit + ")."
					+ " CommitMemory is (" + commitMemory + ")");
			return null;
		} 
		else 
		{
			LOG.debug(mapId + ": Proceeding with shuffle since usedMemory ("
					+ usedMemory + ") is lesser than memoryLimit (" + memoryLimit
					+ ")." + "CommitMemory is (" + commitMemory + ")");
		}
		return unconditionalReserve(mapId, requestedSize, true);
	}

	/**
	 * Adds the request to usedMemory with no limit check, so callers must check first; the int
	 * cast requires requestedSize to fit an int.
	 */
	private synchronized MapOutput<K, V> unconditionalReserve(
			TaskAttemptID mapId, long requestedSize, boolean primaryMapOutput) 
	{
		usedMemory += requestedSize;
		return new InMemoryMapOutput<K, V>(jobConf, mapId, this,
				(int) requestedSize, codec, primaryMapOutput);
	}

	@Override
	public synchronized void unreserve(long size) 
	{
		// Both counters drop by the same size.
		commitMemory -= size;
		usedMemory -= size;
	}

	@Override
	public synchronized void closeInMemoryFile(InMemoryMapOutput<K, V> mapOutput) 
	{
		inMemoryMapOutputs.add(mapOutput);
  		LOG.info("closeInMemoryFile -> map-output of size: " + mapOutput.getSize()
				+ ", inMemoryMapOutputs.size() -> " + inMemoryMapOutputs.size()
				+ ", commitMemory -> " + commitMemory
				+ ", usedMemory ->" + usedMemory);

		// commitMemory is raised after the log line, so the log shows the value before this
		// output.
		commitMemory += mapOutput.getSize();

		// notifyAll needs the iterator's monitor; a next() blocked in waitIndefinitely wakes, sees
		// the non-empty queue and reads the output.
		synchronized (kvIterator) 
		{
			kvIterator.notifyAll();
		}
	}

	@Override
	public synchronized void closeOnDiskFile(MergeManagerImpl.CompressAwarePath file)
	{
		onDiskMapOutputs.add(file);

		synchronized (kvIterator) 
		{
			kvIterator.notifyAll();
		}
	}

	/**
	 * Records reach the reducer through getRawKeyValueIterator instead, so callers must not rely
	 * on an iterator from here.
	 */
	@Override
	public RawKeyValueIterator close() throws Throwable 
	{
		// we don't produce anything concrete
		return null;
	}

	@Override
	public synchronized void allMapOutputsFetched()
	{
		fetchCompleted = true;

		synchronized (kvIterator) 
		{
			kvIterator.notifyAll();
		}
	}

	/**
	 * Returns the one iterator created in the constructor on every call.
	 */
	public RawKeyValueIterator getRawKeyValueIterator() 
	{
		return kvIterator;
	}

	
	/**
	 * RawKeyValueIterator using all map outputs.
	 * 
	 */
	class NoShuffleRawKeyValueIterator implements RawKeyValueIterator 
	{
		private IFile.Reader<K, V> currentReader;
		/**
		 * The same buffers are refilled on each next() and returned by getKey and getValue, so
		 * data a caller keeps past the next call must be copied.
		 */
		private DataInputBuffer key = new DataInputBuffer();
		private DataInputBuffer value = new DataInputBuffer();

		private Path currentFilePath;
		private Progress progress = new Progress();

		/**
		 * Size of the output being read; progress restarts with each output, so it tracks the
		 * current output rather than the whole shuffle.
		 */
		private long totalBytes = 0L;
		private float progPerByte = 0.0f;

		private long totalBytesProcessed = 0L;

		@Override
		public DataInputBuffer getKey() throws IOException 
		{
			return key;
		}

		@Override
		public DataInputBuffer getValue() throws IOException 
		{
			return value;
		}

		@Override
		public boolean next() throws IOException
		{
			// Each pass tries the open reader, then the in-memory queue, then the on-disk queue,
			// and waits only when none of them yields a record.
			while (true) 
			{
				// check if we have the raw key value..if yes return it
				checkAndThrowException();

				if (currentReader != null) 
				{
					if (currentReader.nextRawKey(key)) 
					{
						currentReader.nextRawValue(value);
						totalBytesProcessed += key.getLength();
						totalBytesProcessed += value.getLength();
						progress.set(totalBytesProcessed * progPerByte);
						return true;
					} 
					else
					{
						// An in-memory reader only needs closing, while a spilled file is also
						// deleted once fully read.
						currentReader.close();

						if (!(currentReader instanceof InMemoryReader)) 
						{
							rfs.delete(currentFilePath, false);
						}

						currentReader = null;
					}
				}

				while (inMemoryMapOutputs.size() > 0) 
				{
					// Outputs are taken in arrival order; the synchronized list keeps removal
					// consistent with fetcher threads adding to it.
					InMemoryMapOutput<K, V> inMemorySegment = inMemoryMapOutputs.remove(0);
					byte[] data = inMemorySegment.getMemory();

					long size = data.length;
					IFile.Reader<K, V> reader = 
							new InMemoryReader<K, V>(NoMergeManager.this, inMemorySegment.getMapId(),
									data, 0, (int) size,
									jobConf);

					// Example: a 1,000-byte output whose first record has a 10-byte key and a
					// 90-byte value sets progress to 100 * 0.001 = 0.1.
					totalBytes = size;
					progPerByte = 1.0f / totalBytes;

					// An output with no records is closed, freeing its memory, and the next one is tried.
					if (reader.nextRawKey(key)) 
					{
						currentReader = reader;
						currentReader.nextRawValue(value);
						totalBytesProcessed = key.getLength();
						totalBytesProcessed += value.getLength();
						progress.set(totalBytesProcessed * progPerByte);
						return true;
					} 
					reader.close();
				}
				// On-disk outputs are read only once the in-memory queue is empty.
				while (onDiskMapOutputs.size() > 0) 
				{
					Path fileLocation = onDiskMapOutputs.remove(0);

					// The length from getFileStatus bounds the reader, which is given the job
					// codec and the spilled-records counter.
					FSDataInputStream in = rfs.open(fileLocation);
					in.seek(0);
					IFile.Reader<K, V> reader = 
							new IFile.Reader<K, V>(jobConf, in, rfs.getFileStatus(fileLocation).getLen(), codec, spilledRecordsCounter);

					totalBytes = reader.getLength();
					progPerByte = 1.0f / totalBytes;
					
					if (reader.nextRawKey(key)) 
					{
						currentFilePath = fileLocation;
						currentReader = reader;
						currentReader.nextRawValue(value);
						totalBytesProcessed = key.getLength();
						totalBytesProcessed += value.getLength();
						progress.set(totalBytesProcessed * progPerByte);
						return true;
					}
					// A file with no records is closed and deleted right away, then the next file
					// is tried.
					reader.close();
					rfs.delete(fileLocation, false);
				}

				// Re-checking the queues while holding the iterator's monitor prevents a lost
				// wakeup: a producer that adds after the check must take this monitor to notify,
				// which it gets only when wait() releases it.
				synchronized (this) 
				{
					checkAndThrowException();
					if (inMemoryMapOutputs.size() == 0 && onDiskMapOutputs.size() == 0) 
					{
						if (fetchCompleted) 
						{
							// no more map outputs
							return false;
						} 
						else 
						{
							waitIndefinitely();
						}
						// An error reported during the wait ends next() here; otherwise the loop
						// rereads the queues.
						checkAndThrowException();
					}
				}
			}
		}

        private void checkAndThrowException() throws Shuffle.ShuffleError
        {
			// The reported exception is rethrown wrapped in Shuffle.ShuffleError, which ends the
			// reducer's read.
			if (exceptionReporter.getAnyReportedException() != null) 
			{
				throw new Shuffle.ShuffleError("error in shuffle", exceptionReporter.getAnyReportedException());
			}
		}
        
        /**
         * Must be called holding this iterator's monitor, as wait() requires. An interrupt ends the
         * wait with an InterruptedIOException.
         */
        private void waitIndefinitely() throws InterruptedIOException
        {
			// waits until a new map output arrives, all map outputs are
			// fetched or the shuffle reports an error
			try 
			{
				while (!fetchCompleted
						&& exceptionReporter.getAnyReportedException() == null
						&& inMemoryMapOutputs.isEmpty() && onDiskMapOutputs.isEmpty()) 
				{
					// wait() releases the monitor so closeInMemoryFile, closeOnDiskFile,
					// allMapOutputsFetched or reportException can notify; the loop condition
					// guards against spurious wakeups.
					wait();
				}
			} catch (InterruptedException e) 
			{
				LOG.error("InterruptedException while waiting for mapoutput to be available");
				throw (InterruptedIOException) new InterruptedIOException(
						"interrupted while waiting for map output").initCause(e);
			}
		}

		@Override
		public void close() throws IOException 
		{
			// do nothing
		}

		@Override
		public Progress getProgress() 
		{
			// Covers only the output currently being read, as set in next().
			return progress;
		}
	}
}
