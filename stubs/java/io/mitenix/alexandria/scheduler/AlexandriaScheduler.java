package io.mitenix.alexandria.scheduler;

import java.util.Properties;
import java.util.Set;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Stand-in for the maker's library scheduler: a named Quartz scheduler kept in memory, whose
 * threads do not keep the program alive.
 */
public class AlexandriaScheduler {
	private final Scheduler scheduler;

	public AlexandriaScheduler(String name) {
		Properties properties = new Properties();
		properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, name);
		properties.setProperty("org.quartz.threadPool.threadCount", "1");
		properties.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
		properties.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
		try {
			scheduler = new StdSchedulerFactory(properties).getScheduler();
		} catch (SchedulerException e) {
			throw new IllegalStateException(e);
		}
	}

	public void scheduleJob(JobDetail job, Set<Trigger> triggers, boolean replace) throws SchedulerException {
		scheduler.scheduleJob(job, triggers, replace);
	}

	public void startSchedules() throws SchedulerException {
		scheduler.start();
	}

	public void shutdownSchedules() throws SchedulerException {
		scheduler.shutdown(true);
	}
}
