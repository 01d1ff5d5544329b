/*
 * Marker for options that make a write conditional on the key's current state.
 */
package io.ctl.eis.operator.core.etcd;

public interface CompareAndSwap extends Option {

}
