/*
 * Stand-in for the DICOM archive that hosts this plug-in: the base of the archive's periodic
 * services. start() runs execute() at getPollingInterval() on one thread, with a fixed delay
 * between runs or at a fixed rate; without an interval nothing is scheduled.
 */
package org.daldelor.arc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.daldelor.arc.conf.Duration;
import org.dcm4che3.net.Device;
import org.slf4j.Logger;

public abstract class Scheduler {

	public enum Mode {
		scheduleAtFixedRate, scheduleWithFixedDelay
	}

	@Inject
	protected Device device;

	private final Mode mode;
	private ScheduledExecutorService executor;

	protected Scheduler(Mode mode) {
		this.mode = mode;
	}

	public synchronized void start() {
		Duration interval = getPollingInterval();
		if (interval == null || executor != null) {
			log().info("{} not scheduled: no polling interval", getClass().getSimpleName());
			return;
		}
		executor = Executors.newSingleThreadScheduledExecutor();
		long ms = interval.getSeconds() * 1000L;
		Runnable task = () -> {
			try {
				execute();
			} catch (Throwable th) {
				log().error("scheduled execution failed", th);
			}
		};
		if (mode == Mode.scheduleAtFixedRate)
			executor.scheduleAtFixedRate(task, ms, ms, TimeUnit.MILLISECONDS);
		else
			executor.scheduleWithFixedDelay(task, ms, ms, TimeUnit.MILLISECONDS);
	}

	public synchronized void stop() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	protected abstract Duration getPollingInterval();

	protected abstract void execute();

	protected abstract Logger log();
}
