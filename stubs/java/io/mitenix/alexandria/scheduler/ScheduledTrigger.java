package io.mitenix.alexandria.scheduler;

import org.quartz.Job;

/**
 * Stand-in for the maker's library scheduled job: a Quartz job.
 */
public interface ScheduledTrigger extends Job {
}
