package io.ctl.eis.operator.core;

/**
 *
 * Checkpoints are used to mark progress of fetching work units from the operator source.
 *
 */
public interface Checkpoint {
}
