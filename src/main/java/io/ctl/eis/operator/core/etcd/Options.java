/*
 * Static factories for the option types; json() serializes outgoing values, while json(Class)
 * parses replies into the given class.
 */
package io.ctl.eis.operator.core.etcd;

public class Options {

	public static Option ttl(Integer ttl) {
		return new TimeToLive(ttl);
	}
	
	public static Option recursive() {
		return new Recursive();
	}
	
	public static Option dir() {
		return new Dir();
	}
	
	public static Option prevExists(boolean exists) {
		return new PrevExist(exists);
	}
	
	public static Option prevValue(String value) {
		return new PrevValue(value);
	}
	
	public static Option json() {
		return new Json.Serialize();
	}
	
	public static Option json(Class<?> type) {
		return new Json.Deserialize(type);
	}

}
