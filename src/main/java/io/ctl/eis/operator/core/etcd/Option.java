/*
 * Each hook defaults to a no-op or a pass-through, so an option overrides only the stages it
 * affects: the value, parsing, the form or the URL.
 */
package io.ctl.eis.operator.core.etcd;

import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public interface Option {

	default Object serialize(Object value) {
		return value;
	}

	default <T> T deserialize(String value) {
		return null;
	}

	default void configure(MultiValueMap<String, String> form) {

	}

	default void configure(UriComponentsBuilder builder) {

	}

}
