/*
 * Runs keyed operations under backoff: withBackoff asks the registered policies whether a key is
 * backing off and skips the operation if so. Otherwise it runs the operation, then reports success
 * to every policy or failure to the first policy whose exception type matches. The onFailure
 * callback runs whenever the operation is skipped or throws. DefaultBackoffPolicy keeps one
 * BackoffContext per key, which counts consecutive failures and doubles the wait with each one, up
 * to five minutes.
 */
package io.ctl.eis.operator.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackoffTemplate {
	private static final Logger LOG = LogManager.getLogger(BackoffTemplate.class);

	/**
	 * Insertion order decides which policy is consulted first; registering a type again replaces
	 * its policy but keeps its original position.
	 */
	private Map<Class<? extends Throwable>, BackoffPolicy> policies = new LinkedHashMap<>();

	public BackoffTemplate withDefaultPolicy(){
		return withPolicy(Throwable.class, new DefaultBackoffPolicy());
	}

	public BackoffTemplate withDefaultPolicy(BackoffPolicy policy){
		return withPolicy(Throwable.class, policy);
	}

	public BackoffTemplate withPolicy(Class<? extends Throwable> type, BackoffPolicy policy) {
		policies.put(type, policy);
		return this;
	}

	public void withBackoff(String key, BackoffOperation op){
		withBackoff(key, op, () -> {});
	}

	public void withBackoff(String key, BackoffOperation op, BackoffOperation onFailure){

		// findFirst stops at the first policy that reports backoff, so policies after it are not
		// asked about this key.
		Optional<BackoffPolicy> policy = policies.values().stream()
				.filter(p -> p.backoff(key))
				.findFirst();
		if(policy.isPresent()){
			onFailure.execute();
			return;
		}

		try {
			op.execute();
			// Every policy is told of success, so a DefaultBackoffPolicy clears that key's failure
			// count.
			policies.values().stream().forEach(p -> p.success(key));
		} catch(Exception e){
			// Only Exception is caught, so an Error propagates without recording a failure or
			// running onFailure; the first registered type that the exception is an instance of
			// takes the failure.
			Optional<Map.Entry<Class<? extends Throwable>, BackoffPolicy>> epolicy = policies.entrySet().stream()
					.filter(entry -> entry.getKey().isAssignableFrom(e.getClass()))
					.findFirst();

			if(!epolicy.isPresent()){
				LOG.info("no backoff policy found to apply for key {}", key);
				onFailure.execute();
				return;
			}

			epolicy.get().getValue().failure(key);
			onFailure.execute();
		}
	}

	public static class DefaultBackoffPolicy implements BackoffPolicy {
		private Map<String, BackoffContext> contexts = new LinkedHashMap<>();

		@Override
		public boolean backoff(String key) {
			BackoffContext context = contexts.computeIfAbsent(key, k -> new BackoffContext());
			boolean result = context.backoff();
			if(result) {
				LOG.info("backoff key {} wait {}ms remaining {}ms",
						key,
						context.waitTime(),
						context.waitTimeRemaining());
			}
			return result;
		}

		@Override
		public void success(String key) {
			BackoffContext context = contexts.computeIfAbsent(key, k -> new BackoffContext());
			context.reset();
		}

		@Override
		public void failure(String key) {
			BackoffContext context = contexts.computeIfAbsent(key, k -> new BackoffContext());
			context.failure();
		}
	}

	private static class BackoffContext {
		private static long MAX_WAIT = 300000;

		private AtomicLong failures = new AtomicLong();
		private long timestamp;

		/**
		 * With no recorded failures a key never waits; otherwise it waits until waitTime has
		 * passed since the last failure.
		 */
		public boolean backoff(){
			if(failures.get() == 0){
				return false;
			}

			long delta = System.currentTimeMillis() - timestamp;
			long wait = waitTime();

			return delta < wait;
		}

		public void reset(){
			timestamp = 0;
			failures.set(0);
		}

		public void failure(){
			timestamp = System.currentTimeMillis();
			failures.incrementAndGet();
		}

		private long waitTime(){
			// compared as double so many failures cannot overflow past the cap
			double wait = Math.pow(2, failures.get()) * 100;
			return wait > MAX_WAIT ? MAX_WAIT : (long) wait;
		}

		private long waitTimeRemaining(){
			long delta = System.currentTimeMillis() - timestamp;
			long wait = waitTime();

			return wait - delta;
		}
	}

	public interface BackoffOperation {
		void execute();
	}

	public interface BackoffPolicy {
		boolean backoff(String key);
		void success(String key);
		void failure(String key);
	}
}
