/*
 * Runs the reduce-side shuffle so the reducer can start reading map outputs before all of them are
 * fetched. init builds the shuffle scheduler and a NoMergeManager and starts a daemon thread that
 * tells the merger fetching is complete once the scheduler finishes. run starts the event fetcher
 * and the fetcher threads, which reserve space in the merger and queue finished outputs, and
 * returns the merger's iterator. close waits for the scheduler, then stops the threads.
 * reportException keeps the first failure it receives and wakes the waits on the scheduler and the
 * iterator.
 */
package org.apache.hadoop.mapreduce.task.reduce;

import java.io.IOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RawKeyValueIterator;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.ShuffleConsumerPlugin;
import org.apache.hadoop.mapred.Task;
import org.apache.hadoop.mapred.TaskStatus;
import org.apache.hadoop.mapred.TaskUmbilicalProtocol;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.util.Progress;
import org.mortbay.log.Log;

@InterfaceAudience.LimitedPrivate({"mapreduce"})
@InterfaceStability.Unstable
public class ShuffleWithoutBarriers<K, V> implements ShuffleConsumerPlugin<K, V>, ExceptionReporter
{
	// Passed to scheduler.waitUntilDone as the wait per loop, so progress is reported once per
	// interval while fetching runs.
	private static final int PROGRESS_FREQUENCY = 2000;
	private static final int MAX_EVENTS_TO_FETCH = 10000;
	private static final int MIN_EVENTS_TO_FETCH = 100;
	private static final int MAX_RPC_OUTSTANDING_EVENTS = 3000000;

	private TaskAttemptID reduceId;
	private JobConf jobConf;
	private Reporter reporter;
	private ShuffleClientMetrics metrics;
	private TaskUmbilicalProtocol umbilical;

	private ShuffleSchedulerImpl<K, V> scheduler;
	private MergeManager<K, V> merger;
	private Throwable throwable = null;
	private Progress copyPhase;
	private TaskStatus taskStatus;
	private Task reduceTask;
	private Fetcher<K, V>[] fetchers;
	private EventFetcher<K, V> eventFetcher;
	private RawKeyValueIterator kvIterator;

	@Override
	public void init(Context context)
	{
		this.reduceId = context.getReduceId();
		this.jobConf = context.getJobConf();
		this.umbilical = context.getUmbilical();
		this.reporter = context.getReporter();
		this.metrics = new ShuffleClientMetrics(reduceId, jobConf);

		this.copyPhase = context.getCopyPhase();
		this.taskStatus = context.getStatus();
		this.reduceTask = context.getReduceTask();

		scheduler = new ShuffleSchedulerImpl<K, V>(jobConf,
				taskStatus,
				reduceId,
				this,
				copyPhase,
				context.getShuffledMapsCounter(),
				context.getReduceShuffleBytes(),
				context.getFailedShuffleCounter());

		// The merger gets this object as its exception reporter, so its iterator can see failures
		// reported here.
		merger = new NoMergeManager<K, V>(reduceId,
				jobConf,
				context.getLocalFS(),
				context.getLocalDirAllocator(), 
				reporter,
				context.getCodec(), 
				context.getCombinerClass(), 
				context.getCombineCollector(), 
				context.getSpilledRecordsCounter(), 
				context.getReduceCombineInputCounter(),
				context.getMergedMapOutputsCounter(), 
				this, 
				context.getMergePhase(),
				context.getMapOutputFile());

		// generate a mapper tracker
		new MapperFetchTracker().start();
	}

	// reports progress until all map outputs are fetched, then tells the merger
	class MapperFetchTracker extends Thread
	{
		MapperFetchTracker()
		{
			setName("MapperFetchTracker");
			setDaemon(true);
		}

		@Override
		public void run() 
		{
			try 
			{
				// allMapOutputsFetched is called only after waitUntilDone returns true; until then
				// the iterator keeps waiting for new outputs rather than ending.
				while (!scheduler.waitUntilDone(PROGRESS_FREQUENCY)) 
				{
					reporter.progress();
				}
				merger.allMapOutputsFetched();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public RawKeyValueIterator run() throws IOException, InterruptedException 
	{
		// Start the map-completion events fetcher thread
		final int eventsPerReducer = Math.max(MIN_EVENTS_TO_FETCH,
				MAX_RPC_OUTSTANDING_EVENTS / jobConf.getNumReduceTasks());
		final int maxEventsToFetch = Math.min(MAX_EVENTS_TO_FETCH,
				eventsPerReducer);
		eventFetcher = new EventFetcher<K, V>(reduceId, umbilical, scheduler,
				this, maxEventsToFetch);
		eventFetcher.start();

		// Start the map-output fetcher threads
		int numFetchers = jobConf.getInt("mapreduce.reduce.shuffle.parallelcopies", 5);
		fetchers = new Fetcher[numFetchers];
		
		for (int i=0; i < numFetchers; i++) 
		{
			// Every fetcher shares the scheduler and the merger, reserving space through the
			// merger and reporting failures to this object.
			fetchers[i] = new Fetcher<K, V>(jobConf, reduceId, scheduler, merger, reporter, metrics, this, reduceTask.getShuffleSecret());
			fetchers[i].start();
		}

		// the reducer reads the map outputs as they arrive
		kvIterator = ((NoMergeManager)merger).getRawKeyValueIterator();
		
		return kvIterator;
	}

	// Blocks until every map output is fetched before stopping the threads; a reported exception
	// ends the wait and fails the task.
	@Override
	public void close()
	{
		// Wait for the consumers
		// and merges to complete
		try
		{
			// A failure is noticed only when a wait returns without the scheduler being done; it
			// is wrapped in ShuffleError and rethrown below as a RuntimeException.
			while (!scheduler.waitUntilDone(PROGRESS_FREQUENCY)) 
			{
				// nothing much to do here
				reporter.progress();				
				if (throwable != null)
				{
					throw new ShuffleError("error in shuffle", throwable);
				}
			}
			eventFetcher.shutDown();

			// Stop the map-output fetcher threads
			for (Fetcher<K,V> fetcher : fetchers) 
			{
				fetcher.shutDown();
			}

			// stop the scheduler
			scheduler.close();

			copyPhase.complete();
			// NoMergeManager.close returns null, so its result is not kept.
			merger.close();
		}
		catch (ShuffleError e)
		{
			throw new RuntimeException(e);
		}
		catch (Throwable t)
		{
			// Other failures while closing are logged, not rethrown.
			Log.info("Error while closing the shuffle plugin ", t);
		}
	}

	@Override
	public synchronized void reportException(Throwable t)
	{
		// Only the first exception is kept; later ones are dropped.
		if (throwable == null) 
		{
			throwable = t;
			
			synchronized (scheduler)
			{
				// Wakes threads waiting on the scheduler's monitor so they can see the failure.
				scheduler.notifyAll();
			}

			// the iterator exists only once run() has been called
			if (kvIterator != null)
			{
				synchronized(kvIterator) 
				{
					kvIterator.notifyAll();
				}
			}
		}
	}

	public Throwable getAnyReportedException()
	{
		return throwable;
	}

	public static class ShuffleError extends IOException
	{
		private static final long serialVersionUID = 5753909320586607881L;

		ShuffleError(String msg, Throwable t) 
		{
			super(msg, t);
		}
	}

}
