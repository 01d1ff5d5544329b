/*
 * Sends ttl as a form field, not a URL parameter; a null ttl is sent as the text null.
 */
package io.ctl.eis.operator.core.etcd;

import java.util.Arrays;

import org.springframework.util.MultiValueMap;

public class TimeToLive implements Option {

	private Integer ttl;

	public TimeToLive(Integer ttl) {
		this.ttl = ttl;
	}

	@Override
	public void configure(MultiValueMap<String, String> form) {
		form.put("ttl", Arrays.asList(String.valueOf(ttl)));
	}

}
