package io.ctl.eis.operator.core;

/**
 * 
 * provides verification of operator leadership status
 * 
 */
public interface LeaderElectionHandler {

	/**
	 * Defaults to always leader, so every instance processes unless this is overridden.
	 */
	default boolean elect(String operator, String operatorId){
		return true;
	}
}
