/*
 * Option adding recursive=true to the URL; it sends no form fields.
 */
package io.ctl.eis.operator.core.etcd;

import org.springframework.web.util.UriComponentsBuilder;

public class Recursive implements Option {

	@Override
	public void configure(UriComponentsBuilder builder) {
		builder.queryParam("recursive", "true");
	}

}
