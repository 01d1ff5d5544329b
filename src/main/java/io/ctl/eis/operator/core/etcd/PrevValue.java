/*
 * Adds prevValue to the URL, so the write applies only while the stored value equals this string.
 */
package io.ctl.eis.operator.core.etcd;

import org.springframework.web.util.UriComponentsBuilder;

public class PrevValue implements CompareAndSwap {

	private String value;
	
	public PrevValue(String value) {
		this.value = value;
	}
	
	@Override
	public void configure(UriComponentsBuilder builder) {
		builder.queryParam("prevValue", value);
	}

}
