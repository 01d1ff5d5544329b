package io.ctl.eis.operator.core;

/**
 * 
 * Operator work unit are delegated to operator responsible for actioning the unit for specified resource.
 * 
 * @see Operator
 * @see OperatorWorkUnitMeta
 *
 */
public interface OperatorWorkUnit {

	/**
	 * Used as the backoff key, so it should be stable across runs for one unit.
	 */
	String getId();
}
