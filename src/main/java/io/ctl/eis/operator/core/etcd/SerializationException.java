/*
 * Unchecked error thrown by the JSON helpers; it carries no message and no cause.
 */
package io.ctl.eis.operator.core.etcd;

public class SerializationException extends RuntimeException {

	private static final long serialVersionUID = -4244329518092072376L;

}
