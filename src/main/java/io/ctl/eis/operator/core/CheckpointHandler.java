package io.ctl.eis.operator.core;

import java.util.Optional;

/**
 * 
 * Providers for fetching and saving operator {@link Checkpoint}
 * 
 */
public interface CheckpointHandler<T extends Checkpoint, WU> {

	/**
	 * Empty means no checkpoint exists yet for this operator.
	 */
	Optional<T> getCheckpoint(String operator);
	
	Optional<T> initializeCheckpoint(String operator);
	
	void updateCheckpoint(String operator, WU sourceUnit);
}
