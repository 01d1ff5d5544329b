/*
 * Tests how BackoffTemplate decides, per key, whether to run an operation or skip it after a
 * failure, and which registered policy records that failure. Every operation comes from the
 * helpers below, which append to the shared calls list, so each assertion checks the exact order
 * of runs, failures and onFailure callbacks.
 */
package io.ctl.eis.operator.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BackoffTemplateTest {

	private final List<String> calls = new ArrayList<>();

	/**
	 * Records the attempt before throwing, so a skipped operation leaves no "fail" entry.
	 */
	private BackoffTemplate.BackoffOperation fail(String key) {
		return () -> {
			calls.add("fail " + key);
			throw new IllegalStateException(key);
		};
	}

	private BackoffTemplate.BackoffOperation run(String key) {
		return () -> calls.add("run " + key);
	}

	private BackoffTemplate.BackoffOperation onFailure(String key) {
		return () -> calls.add("onFailure " + key);
	}

	@Test
	void failingKeyBacksOffWhileOtherKeysRunAndSuccessClearsIt() throws InterruptedException {
		BackoffTemplate backoff = new BackoffTemplate().withDefaultPolicy();
		// The first onFailure follows the thrown failure; the second replaces the run that is
		// skipped while "a" backs off, and "b" is not held up by it.
		backoff.withBackoff("a", fail("a"), onFailure("a"));
		backoff.withBackoff("a", run("a"), onFailure("a"));
		backoff.withBackoff("b", run("b"), onFailure("b"));
		assertEquals(List.of("fail a", "onFailure a", "onFailure a", "run b"), calls);

		// the first failure waits 200ms, the second 400ms unless a success cleared the first
		Thread.sleep(250);
		// After 250ms the 200ms wait is over, so this run succeeds and clears the count; the
		// failure after it waits 200ms again rather than 400ms, and only that lets the run at the
		// end go through.
		backoff.withBackoff("a", run("a"), onFailure("a"));
		backoff.withBackoff("a", fail("a"), onFailure("a"));
		Thread.sleep(250);
		calls.clear();
		backoff.withBackoff("a", run("a"), onFailure("a"));
		assertEquals(List.of("run a"), calls);
	}

	@Test
	void firstRegisteredFittingPolicyRecordsTheFailure() {
		BackoffTemplate.DefaultBackoffPolicy narrow = new BackoffTemplate.DefaultBackoffPolicy();
		BackoffTemplate.DefaultBackoffPolicy wide = new BackoffTemplate.DefaultBackoffPolicy();
		BackoffTemplate backoff = new BackoffTemplate()
				.withPolicy(IllegalStateException.class, narrow)
				.withDefaultPolicy(wide);

		// IllegalStateException matches the narrow policy, while IllegalArgumentException falls
		// through to the default, so each key is recorded by exactly one policy.
		backoff.withBackoff("a", fail("a"));
		backoff.withBackoff("b", () -> {
			throw new IllegalArgumentException();
		});
		assertTrue(narrow.backoff("a"));
		assertFalse(wide.backoff("a"));
		assertFalse(narrow.backoff("b"));
		assertTrue(wide.backoff("b"));
	}

	@Test
	void failureWithNoFittingPolicyRunsOnFailureAndDoesNotBackOff() {
		BackoffTemplate backoff = new BackoffTemplate()
				.withPolicy(IllegalArgumentException.class, new BackoffTemplate.DefaultBackoffPolicy());
		// No policy fits IllegalStateException, so onFailure still runs but nothing is recorded
		// and the next call runs.
		backoff.withBackoff("a", fail("a"), onFailure("a"));
		backoff.withBackoff("a", run("a"), onFailure("a"));
		assertEquals(List.of("fail a", "onFailure a", "run a"), calls);
	}

}
