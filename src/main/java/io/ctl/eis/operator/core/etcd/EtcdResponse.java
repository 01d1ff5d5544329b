package io.ctl.eis.operator.core.etcd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON answer of the etcd v2 keys API, such as {"action":"get","node":{"key":"/op","value":"id"}};
 * fields that are not read here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EtcdResponse {

	/**
	 * Jackson leaves this null when the answer carries no "node" field.
	 */
	private Node node;

	public Node getNode() {
		return node;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Node {

		private String value;

		public String getValue() {
			return value;
		}

	}

}
