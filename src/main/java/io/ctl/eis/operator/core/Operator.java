/*
 * Drives the processing side of an operator on a schedule. When this instance wins election, it
 * loads pending operator work units and runs each through the BackoffTemplate, keyed by unit id,
 * calling process on success and processFailure when the unit is skipped or throws. mergeSource
 * turns a source work unit into an operator work unit, saves it and then advances the checkpoint.
 * Prometheus gauges labelled by operator and operatorId report leadership, merges and processing
 * counts.
 */
package io.ctl.eis.operator.core;

import io.prometheus.client.Gauge;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 
 * Operator are responsible for driving merge, store and application of operator work units state machine. New
 * and existing {@link WorkUnitHandler#transform} into {@link OperatorWorkUnit} and {@link WorkUnitHandler#process} to implement logic
 * and update service state.
 * 
 */
public class Operator<T extends Checkpoint, WU, OU extends OperatorWorkUnit> {
	private static final Logger LOG = LogManager.getLogger(Operator.class);

    /**
     * The gauges are static, so every Operator instance shares them and keeps its values apart
     * only by label.
     */
    public static final Gauge WORK_UNITS_MERGED = Gauge.build().name("operator_work_units_merged_count")
            .help("Work units merged into operator data store.").labelNames("operator", "operatorId").register();

    public static final Gauge WORK_UNITS_MERGE_FAILURE = Gauge.build().name("operator_work_units_merge_failure_status")
            .help("Failure during work unit merge into operator data store. 1 true, 0 false").labelNames("operator", "operatorId").register();

    public static final Gauge OPERATOR_WORK_UNITS_UNPROCESSED = Gauge.build().name("operator_work_units_unprocessed_count")
            .help("Operator work units unprocessed.").labelNames("operator").register();

    public static final Gauge OPERATOR_WORK_UNITS_PROCESSED = Gauge.build().name("operator_work_units_processed_count")
            .help("Operator work units successfully processed.").labelNames("operator", "operatorId").register();

    public static final Gauge OPERATOR_WORK_UNITS_PROCESS_FAILURES = Gauge.build().name("operator_work_units_process_failures_count")
            .help("Total operator work units failing to process.").labelNames("operator", "operatorId").register();

    public static final Gauge OPERATOR_LEADER = Gauge.build().name("operator_leader_status")
            .help("Operator is leader. 1 true, 0 false").labelNames("operator", "operatorId").register();

	private String operator;
	private String operatorId;
	private LeaderElectionHandler leaderElectionHandler;
	private CheckpointHandler<T, WU> checkpointHandler;
	private WorkUnitHandler<T, WU, OU> workUnitHandler;
	private BackoffTemplate backoff;

	public Operator(String operator, String operatorId,
									LeaderElectionHandler leaderElectionHandler,
									CheckpointHandler<T, WU> checkpointHandler,
									WorkUnitHandler<T, WU, OU> workUnitHandler,
									BackoffTemplate backoff) {
		this.operator = operator;
		this.operatorId = operatorId;
		this.leaderElectionHandler = leaderElectionHandler;
		this.checkpointHandler = checkpointHandler;
		this.workUnitHandler = workUnitHandler;
		this.backoff = backoff;
	}

	/**
	 * Spring waits the fixed delay after each run finishes before starting the next; the delay is
	 * 5000ms unless the property is set.
	 */
	@Scheduled(fixedDelayString = "${io.ctl.eis.operator.processing.interval:5000}")
	protected void processOperatorWorkUnitController(){

		if(!leaderElectionHandler.elect(operator, operatorId)){
			OPERATOR_LEADER.labels(getOperator(), getOperatorId()).set(0);
			return;
		}
		OPERATOR_LEADER.labels(getOperator(), getOperatorId()).set(1);

		List<OU> operatorWorkUnits = workUnitHandler.findOperatorUnits();

		// The failure gauge is zeroed each run, so it shows only the latest run's failures, while
		// the processed gauge keeps counting across runs.
		OPERATOR_WORK_UNITS_PROCESS_FAILURES.labels(getOperator(), getOperatorId()).set(0);
		// Records the size of the fetched list; the value is not lowered as units are processed.
		OPERATOR_WORK_UNITS_UNPROCESSED.labels(getOperator()).set(operatorWorkUnits.size());

		// A unit still in backoff is not processed but runs the failure callback, so it adds to
		// this run's failure count.
		operatorWorkUnits.stream()
				.forEach(owu -> backoff.withBackoff(owu.getId(), () -> processOperatorWorkUnit(owu), () -> processOperatorWorkUnitFailure(owu)));
	}

	private void processOperatorWorkUnit(OU ou){
		workUnitHandler.process(ou);
		// Reached only if process returns normally; an exception skips this line and is handled by
		// the backoff template.
		OPERATOR_WORK_UNITS_PROCESSED.labels(operator, operatorId).inc();
	}

	private void processOperatorWorkUnitFailure(OU ou){
		// Exceptions from processFailure are logged and swallowed, so the failure count still
		// rises and the remaining units are handled.
		try {
			workUnitHandler.processFailure(ou);
		} catch(Exception e){
			LOG.error("exception during work unit failure hanling: {}", e.getMessage());
		}
		OPERATOR_WORK_UNITS_PROCESS_FAILURES.labels(operator, operatorId).inc();
	}

	protected void mergeSource(WU wu){
		OU ou = workUnitHandler.transform(wu);
		LOG.info("merging work unit {} -> {}", wu, ou);
		workUnitHandler.save(ou);
		// The checkpoint advances only after save returns; a throwing transform or save leaves it
		// unchanged and the exception reaches the caller.
		checkpointHandler.updateCheckpoint(operator, wu);
		WORK_UNITS_MERGED.labels(operator, operatorId).inc();
	}

	public String getOperator() {
		return operator;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public CheckpointHandler<T, WU> getCheckpontHandler() {
		return checkpointHandler;
	}

	public WorkUnitHandler<T, WU, OU> getWorkUnitHandler() {
		return workUnitHandler;
	}

	public LeaderElectionHandler getLeaderElectionHandler() {
		return leaderElectionHandler;
	}
}
