/*
 * Tests the two controllers of PollingSourceOperator with an in-memory handler: processing pending
 * units only while leader, and merging source units through transform, save and checkpoint. The
 * handler writes each step to the shared log, and the test compares that order. It also reads the
 * Prometheus gauges from the default registry, labelled with the operator name and the fixed id
 * "id". Each test uses its own operator name so that values in the shared registry do not mix
 * between tests.
 */
package io.ctl.eis.operator.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.prometheus.client.CollectorRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class OperatorTest {

	private final List<String> log = new ArrayList<>();
	private final List<String> source = new ArrayList<>();
	private final List<OperatorWorkUnit> pending = new ArrayList<>();

	/**
	 * Names that begin with "fail" throw in save and process; names that hold "bad" also throw in
	 * processFailure.
	 */
	private final WorkUnitHandler<Checkpoint, String, OperatorWorkUnit> handler =
			new WorkUnitHandler<Checkpoint, String, OperatorWorkUnit>() {
				@Override
				public List<String> findWorkUnits(Checkpoint checkpoint) {
					return source;
				}

				@Override
				public OperatorWorkUnit transform(String wu) {
					log.add("transform " + wu);
					// A lambda unit whose id is the source name, so log entries and failure rules
					// work on that name.
					return () -> wu;
				}

				@Override
				public List<OperatorWorkUnit> findOperatorUnits() {
					return pending;
				}

				@Override
				public OperatorWorkUnit save(OperatorWorkUnit ou) {
					// Throws before logging, so a failed save or process leaves no "save" or
					// "process" entry.
					failOn("fail", ou);
					log.add("save " + ou.getId());
					return ou;
				}

				@Override
				public OperatorWorkUnit process(OperatorWorkUnit ou) {
					failOn("fail", ou);
					log.add("process " + ou.getId());
					return ou;
				}

				@Override
				public OperatorWorkUnit processFailure(OperatorWorkUnit ou) {
					// Logs before it may throw, so "fail-bad" units still show up even though
					// their failure handling throws as well.
					log.add("processFailure " + ou.getId());
					failOn("fail-bad", ou);
					return ou;
				}
			};

	private static void failOn(String prefix, OperatorWorkUnit ou) {
		if (ou.getId().startsWith(prefix)) {
			throw new IllegalStateException(ou.getId());
		}
	}

	private void pending(String... names) {
		Arrays.stream(names).forEach(name -> pending.add(() -> name));
	}

	private static double gauge(String name, String operator) {
		// The labels must match the ones the operator registers. A missing sample gives a null
		// Double, which throws when it is unboxed to double.
		return CollectorRegistry.defaultRegistry.getSampleValue(name, new String[] { "operator", "operatorId" },
				new String[] { operator, "id" });
	}

	private PollingSourceOperator<Checkpoint, String, OperatorWorkUnit> operator(String operator, LeaderElectionHandler leader,
			CheckpointHandler<Checkpoint, String> checkpoints) {
		// Each operator gets a fresh default backoff, so no earlier test's failures hold up its
		// keys.
		return new PollingSourceOperator<>(operator, "id", leader, checkpoints, handler,
				new BackoffTemplate().withDefaultPolicy());
	}

	@Test
	void processesEveryUnitOnlyWhileLeader() {
		AtomicBoolean isLeader = new AtomicBoolean();
		Operator<Checkpoint, String, OperatorWorkUnit> operator = operator("process-leader", new LeaderElectionHandler() {
			@Override
			public boolean elect(String operator, String operatorId) {
				return isLeader.get();
			}
		}, new DefaultCheckpointHandler<>());
		pending("alpha", "beta");

		// Not elected: nothing is processed and the leader gauge reads 0.
		operator.processOperatorWorkUnitController();
		assertEquals(List.of(), log);
		assertEquals(0, gauge("operator_leader_status", "process-leader"));

		isLeader.set(true);
		operator.processOperatorWorkUnitController();
		// Once elected, both pending units are processed in list order, and the processed count
		// reads 2.
		assertEquals(List.of("process alpha", "process beta"), log);
		assertEquals(1, gauge("operator_leader_status", "process-leader"));
		assertEquals(2, gauge("operator_work_units_processed_count", "process-leader"));
	}

	@Test
	void failedUnitsGoToProcessFailureAndTheRestStillRun() {
		// This handler overrides nothing, and the processing below shows that its default elect
		// lets the operator lead.
		Operator<Checkpoint, String, OperatorWorkUnit> operator = operator("process-failure",
				new LeaderElectionHandler() {}, new DefaultCheckpointHandler<>());
		pending("fail-alpha", "fail-bad-beta", "gamma");

		operator.processOperatorWorkUnitController();
		// fail-alpha throws in process and goes to processFailure; fail-bad-beta also throws
		// there, yet gamma is still processed. That gives 2 failures and 1 processed.
		assertEquals(List.of("processFailure fail-alpha", "processFailure fail-bad-beta", "process gamma"), log);
		assertEquals(2, gauge("operator_work_units_process_failures_count", "process-failure"));
		assertEquals(1, gauge("operator_work_units_processed_count", "process-failure"));
	}

	@Test
	void mergeInitializesTheCheckpointThenTransformsSavesAndCheckpointsInOrder() {
		PollingSourceOperator<Checkpoint, String, OperatorWorkUnit> operator = operator("merge-order",
				new LeaderElectionHandler() {}, new DefaultCheckpointHandler<String>() {
					// An empty checkpoint makes the merge call initializeCheckpoint first, which
					// is why "initialize" heads the log.
					@Override
					public Optional<Checkpoint> getCheckpoint(String operator) {
						return Optional.empty();
					}

					@Override
					public Optional<Checkpoint> initializeCheckpoint(String operator) {
						log.add("initialize " + operator);
						return super.initializeCheckpoint(operator);
					}

					@Override
					public void updateCheckpoint(String operator, String sourceUnit) {
						// Logged after each save, which shows that a unit is checkpointed only
						// once it is stored.
						log.add("checkpoint " + sourceUnit);
					}
				});
		source.addAll(List.of("alpha", "beta"));

		operator.mergeSourceController();
		assertEquals(List.of("initialize merge-order", "transform alpha", "save alpha", "checkpoint alpha",
				"transform beta", "save beta", "checkpoint beta"), log);
		assertEquals(2, gauge("operator_work_units_merged_count", "merge-order"));
		assertEquals(0, gauge("operator_work_units_merge_failure_status", "merge-order"));
	}

	@Test
	void failedSaveStopsTheBatchAndFlagsTheMerge() {
		PollingSourceOperator<Checkpoint, String, OperatorWorkUnit> operator = operator("merge-failure",
				new LeaderElectionHandler() {}, new DefaultCheckpointHandler<>());
		source.addAll(List.of("alpha", "fail-beta", "gamma"));

		operator.mergeSourceController();
		// Saving fail-beta throws, so it is never logged or checkpointed and gamma is never
		// transformed. The merged count stays at 1 and the failure flag reads 1.
		assertEquals(List.of("transform alpha", "save alpha", "transform fail-beta"), log);
		assertEquals(1, gauge("operator_work_units_merged_count", "merge-failure"));
		assertEquals(1, gauge("operator_work_units_merge_failure_status", "merge-failure"));
	}

}
