/*
 * Keeps one process-wide pool of CqlSession objects bound to the configured keyspace. getConnector
 * builds the single instance lazily; once it exists, later calls ignore their config argument. The
 * constructor queues two background connects on a two-thread executor. getConnection takes a free
 * session, queues enough refill connects that free plus pending reaches two, and waits up to 30
 * seconds only if nothing was free. freeConnection puts a session back or closes it, and close
 * shuts everything down and clears the instance so the next getConnector builds a new pool.
 */
package com.elvalio.common.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.elvalio.common.config.Cassandra;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraConnector implements Closeable
{
	/**
	 * Volatile so that a thread passing the unsynchronized null check in getConnector sees a fully
	 * constructed connector.
	 */
	private static volatile CassandraConnector connector = null;
	private final Logger LOGGER = LoggerFactory.getLogger(CassandraConnector.class);
	/**
	 * Target number of idle sessions plus pending connects, and also the executor's thread count;
	 * freeConnection keeps up to twice this many idle.
	 */
	private static final int FREE_CONNECTION_QUEUE_SIZE = 2;
	private static final int CONNECTION_WAIT_SECONDS = 30;
	private final Cassandra cassandraConfig;

	/**
	 * Idle sessions: connect tasks add to it, getConnection polls it and freeConnection offers
	 * back to it.
	 */
	private final LinkedBlockingQueue<CqlSession> freeConnections = new LinkedBlockingQueue<>();
	// Taken and freed from many threads at once, so the list must be thread-safe.
	private final List<CqlSession> inUseConnections = new CopyOnWriteArrayList<>();
	/**
	 * Core and maximum size are both two with an unbounded queue, so extra connect requests wait
	 * in the queue instead of being rejected.
	 */
	private final ThreadPoolExecutor connectionService = new ThreadPoolExecutor(FREE_CONNECTION_QUEUE_SIZE, FREE_CONNECTION_QUEUE_SIZE, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

	public static CassandraConnector getConnector(Cassandra cassandraConfig) throws Exception
	{
		if (connector == null)
		{
			synchronized (CassandraConnector.class)
			{
				// Checked again under the lock so two threads that both saw null build only one
				// connector.
				if (connector == null)
				{
					connector = new CassandraConnector(cassandraConfig);
				}
			}
		}
		return connector;
	}

	private CassandraConnector(Cassandra cassandraConfig) throws Exception
	{
		LOGGER.info("[CassandraConnector] Going to connect to Cassandra with : " + cassandraConfig);

		this.cassandraConfig = cassandraConfig;
		// Returns before any session exists; the connects finish on the executor threads.
		createInitialConnections();
	}

	private void createInitialConnections()
	{
		LOGGER.info("[CassandraConnector] createInitialConnections of size : " + FREE_CONNECTION_QUEUE_SIZE);
		for (int i = 0; i < FREE_CONNECTION_QUEUE_SIZE; i++)
		{
			connectionService.submit(() -> {
				try
				{
					// A failed connect adds nothing; its exception is logged here, since the Future
					// that submit returns is not kept.
					freeConnections.add(connect(cassandraConfig));
				}
				catch (Exception e)
				{
					LOGGER.error("[CassandraConnector] Exception while connecting", e);
					throw new RuntimeException(e);
				}
			});
		}
	}

	private CqlSession connect(Cassandra cassandraConfig) throws Exception
	{
		// Each session gets one contact point picked by the config, so pooled sessions may start
		// on different nodes.
		InetSocketAddress dbAddress = cassandraConfig.getRandomServerAddress();
		LOGGER.info("[CassandraConnector] trying to connect to Keyspace " + cassandraConfig.getDatabase() + " on node " + dbAddress);
		CqlSession session = CqlSession.builder()
									   .addContactPoint(dbAddress)
									   .withAuthCredentials(cassandraConfig.getUser(), cassandraConfig.getPassword())
									   .withKeyspace(cassandraConfig.getDatabase())
									   .withLocalDatacenter(cassandraConfig.getDatacenter())
									   .build();
		LOGGER.info("[CassandraConnector] connected to Keyspace " + cassandraConfig.getDatabase() + " on node " + dbAddress);
		return session;
	}

	public CqlSession getConnection()
	{
		LOGGER.info("[CassandraConnector] Current connection pool size: " + freeConnections.size() + " inUseConnections size: " + inUseConnections.size() + " requiredFreeConnection: " + (FREE_CONNECTION_QUEUE_SIZE - freeConnections.size() - connectionService.getActiveCount() - connectionService.getQueue().size()));
		CqlSession session = freeConnections.poll();
		// Drops any polled session still recorded as in use, so a session already handed out is
		// not handed out twice; dropped ones are not put back.
		while ((session != null) && (inUseConnections.contains(session)))
		{
			session = freeConnections.poll();
		}
		// Counts queued and running connects as future free sessions; e.g. 0 free, 1 running, 0
		// queued gives 2-0-1-0 = 1 new task, and a negative result submits none.
		int requiredFreeConnection = FREE_CONNECTION_QUEUE_SIZE - freeConnections.size() - connectionService.getActiveCount() - connectionService.getQueue().size();
		while (requiredFreeConnection > 0)
		{
			connectionService.submit(() -> {
				// Rechecked when the task runs, because earlier tasks may have filled the queue
				// meanwhile.
				int requiredFreeConnection2 = FREE_CONNECTION_QUEUE_SIZE - freeConnections.size();
				if (requiredFreeConnection2 > 0)
				{
					try
					{
						freeConnections.add(connect(cassandraConfig));
					}
					catch (Exception e)
					{
						LOGGER.error("[CassandraConnector] Exception while connecting", e);
						throw new RuntimeException(e);
					}
				}
				else
				{
					LOGGER.info("[CassandraConnector] Already have enough connections so ignoring this connection request: " + freeConnections.size());
				}
			});
			requiredFreeConnection--;
		}
		// Only an empty pool makes the caller wait; otherwise it returns at once while refills run
		// behind it.
		if (session == null)
		{
			try
			{
				// Waits for a refill task to add a session, for at most CONNECTION_WAIT_SECONDS.
				session = freeConnections.poll(CONNECTION_WAIT_SECONDS, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				LOGGER.error("[CassandraConnector] Exception while getting free connection", e);
				// Restores the interrupt flag so the caller can still see the interrupt.
				Thread.currentThread().interrupt();
			}
			// No session came: the connects failed (each failure is logged) or the wait was
			// interrupted.
			if (session == null)
			{
				throw new IllegalStateException("[CassandraConnector] No Cassandra session within " + CONNECTION_WAIT_SECONDS + " seconds");
			}
		}
		// Recorded so close can shut it and later polls can skip it.
		inUseConnections.add(session);
		return session;
	}

	public void freeConnection(CqlSession session)
	{
		LOGGER.info("[CassandraConnector] Freeing a connection for reuse or closing if there are too many: " + freeConnections.size());
		if (session != null)
		{
			// Removed from the in-use list whether it is then reused or closed.
			inUseConnections.remove(session);
			// A session that is already closed is dropped from both lists.
			if (!session.isClosed())
			{
				// Caps idle sessions at four: with 4 free the session is closed, with 3 it is
				// queued, making 4.
				if (freeConnections.size() >= FREE_CONNECTION_QUEUE_SIZE * 2)
				{
					session.close();
				}
				else
				{
					freeConnections.offer(session);
				}
			}
		}
	}

	@Override
	public void close()
	{
		try
		{
			// Ends the connect threads too, or a process that closes the pool never exits.
			connectionService.shutdownNow();
			for (CqlSession session : freeConnections)
			{
				if ((session != null) && (!session.isClosed()))
				{
					session.close();
				}
			}
			freeConnections.clear();
			for (CqlSession session : inUseConnections)
			{
				if ((session != null) && (!session.isClosed()))
				{
					session.close();
				}
			}
			inUseConnections.clear();
			// Lets the next getConnector call build a fresh pool with its own executor.
			connector = null;
			LOGGER.info("[CassandraConnector] Cassandra connection : free all connections");
		}
		catch (Exception e)
		{
			LOGGER.error("[CassandraConnector] Closing", e);
		}
	}

	public String getDatabase()
	{
		return this.cassandraConfig.getDatabase();
	}

	@Deprecated
	public void createTables(CqlSession session) throws Exception
	{
		// Runs the table creation on the caller's session, which must already be bound to the
		// target keyspace.
		CassandraInitializeTables.createTables(session);
	}
}
