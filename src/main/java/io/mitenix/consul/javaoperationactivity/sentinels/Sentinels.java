/*
 * Registers the refresh-operations job with the scheduler and stores the context and store in its
 * job data map, where ScheduleRefreshOperationsSentinel reads them on each firing. Scheduling
 * errors are logged and not rethrown.
 */
package io.mitenix.consul.javaoperationactivity.sentinels;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.consul.framework.Activity;

import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

public class Sentinels {

	private Sentinels() {
	}

	public static void init(String id, AlexandriaScheduler scheduler, Activity.Context context, Activity.Store store) {
		try {
			refreshOperations(id, scheduler, context, store);
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	private static void refreshOperations(String id, AlexandriaScheduler scheduler, Activity.Context context, Activity.Store store) throws SchedulerException {
		// Job and trigger identities are built from id, e.g. "x" gives "x-refreshOperations" and
		// "x-refreshOperationsSentinel".
		JobDetail job = JobBuilder.newJob(ScheduleRefreshOperationsSentinel.class).withIdentity(id + "-refreshOperations").build();
		job.getJobDataMap().put("context", context);
		job.getJobDataMap().put("store", store);
		// The Quartz cron expression fires at second 0 of every minute.
		scheduler.scheduleJob(job, Set.of(TriggerBuilder.newTrigger().withIdentity(id + "-refreshOperationsSentinel")
				.withSchedule(CronScheduleBuilder.cronSchedule("0 0/1 * 1/1 * ? *"))
				.build()), true);
	}

}
