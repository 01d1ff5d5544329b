/*
 * Adds the source side to Operator on its own schedule. When leader, it reads the stored
 * checkpoint or initializes one, fetches source work units from it and merges each through
 * mergeSource.
 */
package io.ctl.eis.operator.core;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;

public class PollingSourceOperator<T extends Checkpoint, WU, OU extends OperatorWorkUnit> extends Operator<T, WU, OU> {
	private static final Logger LOG = LogManager.getLogger(PollingSourceOperator.class);

	public PollingSourceOperator(String operator, String operatorId,
			LeaderElectionHandler leaderElectionHandler,
			CheckpointHandler<T, WU> checkpointHandler,
			WorkUnitHandler<T, WU, OU> workUnitHandler,
			BackoffTemplate backoff) {
		super(operator, operatorId, leaderElectionHandler, checkpointHandler, workUnitHandler, backoff);
	}

	@Scheduled(fixedDelayString = "${io.ctl.eis.operator.polling.source.interval:5000}")
	protected void mergeSourceController(){
		if(!getLeaderElectionHandler().elect(getOperator(), getOperatorId())){
			return;
		}

		Optional<T> checkpoint = getCheckpontHandler().getCheckpoint(getOperator());
		if(!checkpoint.isPresent()){
			// initializeCheckpoint must return a present value; an empty one makes the get() below
			// throw before any merge.
			checkpoint = getCheckpontHandler().initializeCheckpoint(getOperator());
		}

		List<WU> workUnits = getWorkUnitHandler().findWorkUnits(checkpoint.get());

		try {
			WORK_UNITS_MERGE_FAILURE.labels(getOperator(), getOperatorId()).set(0);
			// The first failing merge stops the loop and sets the failure flag; units merged
			// before it stay saved and checkpointed.
			workUnits.stream().forEach(this::mergeSource);
		} catch(Exception e){
			LOG.error("failed to merge work units", e);
			WORK_UNITS_MERGE_FAILURE.labels(getOperator(), getOperatorId()).set(1);
		}
	}
}
