/*
 * Adds prevExist=true or false to the URL, so the write applies only when the key's existence
 * matches.
 */
package io.ctl.eis.operator.core.etcd;

import org.springframework.web.util.UriComponentsBuilder;

public class PrevExist implements CompareAndSwap {
	
	private boolean exists;

	public PrevExist(boolean exists) {
		this.exists = exists;
	}

	@Override
	public void configure(UriComponentsBuilder builder) {
		builder.queryParam("prevExist", exists);
	}
	
}
