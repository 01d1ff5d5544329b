/*
 * Option adding dir=true to the request URL; it leaves the form unchanged.
 */
package io.ctl.eis.operator.core.etcd;

import org.springframework.web.util.UriComponentsBuilder;

public class Dir implements Option {

	@Override
	public void configure(UriComponentsBuilder builder) {
		builder.queryParam("dir", "true");
	}

}
