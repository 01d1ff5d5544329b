/*
 * Keeps no checkpoint state: each get or initialize returns a new empty DefaultCheckpoint, and
 * updateCheckpoint does nothing.
 */
package io.ctl.eis.operator.core;

import java.util.Optional;

public class DefaultCheckpointHandler<WU> implements CheckpointHandler<Checkpoint, WU> {

	@Override
	public Optional<Checkpoint> getCheckpoint(String operator) {
		return Optional.of(new DefaultCheckpoint());
	}

	@Override
	public Optional<Checkpoint> initializeCheckpoint(String operator) {
		return Optional.of(new DefaultCheckpoint());
	}

	@Override
	public void updateCheckpoint(String operator, WU sourceUnit) {
	}
	
	public static class DefaultCheckpoint implements Checkpoint {
	}
}
