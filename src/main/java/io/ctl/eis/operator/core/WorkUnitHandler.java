package io.ctl.eis.operator.core;

import java.util.Collections;
import java.util.List;

/**
 * 
 * Operator related {@link Checkpoint} handling and {@link WorkUnit} operations.
 * 
 * {@link Checkpoint} is used to for reference when sourcing {@link WorkUnit}.
 * 
 * {@link WorkUnit} is the source holding state of a specific record for an entity.
 * 
 * {@link OperatorWorkUnit} is the operator related action required for a specific {@link WorkUnit}.
 * 
 */
public interface WorkUnitHandler<T extends Checkpoint, WU, OU extends OperatorWorkUnit> {

	/**
	 * Defaults to no work units, so polling merges nothing unless overridden.
	 */
	default List<WU> findWorkUnits(T checkpoint){
		return Collections.emptyList();
	}

	OU transform(WU wu);

	/**
	 * Returns every unit still to process; each run processes the whole list, with backoff applied
	 * per unit.
	 */
	List<OU> findOperatorUnits();

	OU save(OU ou);

	OU process(OU ou);

	/**
	 * Called after a unit fails or is skipped during backoff; exceptions from it are logged by
	 * Operator.
	 */
	default OU processFailure(OU ou){
		return ou;
	}
}
