/*
 * Integration tests of EtcdAdapter against a live etcd v2 server. They cover setting, reading and
 * deleting plain values, conditional writes, JSON values and directories. A random key per test
 * instance keeps runs and tests from colliding.
 */
package io.ctl.eis.operator.core.etcd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Runs against the etcd server on 127.0.0.1:2379 with the v2 API enabled.
 */
class EtcdAdapterTest {

	private final EtcdAdapter etcd = new EtcdAdapter("http://127.0.0.1:2379");
	private final String key = "/adapter-" + UUID.randomUUID();

	@Test
	void setGetAndDeleteValue() {
		etcd.setValue(key, "one");
		assertEquals("one", etcd.getValue(key).getNode().getValue());
		// prevExists(false) only creates an absent key; since the key exists, the server refuses
		// and the client error surfaces as HttpClientErrorException.
		assertThrows(HttpClientErrorException.class, () -> etcd.setValue(key, "two", Options.prevExists(false)));

		assertNotNull(etcd.deleteValue(key));
		// Once deleted, reading or deleting the missing key returns null instead of throwing.
		assertNull(etcd.getValue(key));
		assertNull(etcd.deleteValue(key));
	}

	@Test
	void jsonValueReadsBack() {
		// The map is stored as JSON text and read back through the same Options, so equal entries
		// compare equal.
		etcd.setValue(key, Map.of("name", "alpha", "count", 2), Options.json());
		Map<?, ?> value = Options.json(Map.class).deserialize(etcd.getValue(key).getNode().getValue());
		assertEquals(Map.of("name", "alpha", "count", 2), value);

		assertThrows(SerializationException.class, () -> Json.Operations.deserialize("not json", Map.class));
	}

	@Test
	void directoryIsDeletedRecursively() {
		etcd.setValue(key, null, Options.dir());
		etcd.setValue(key + "/child", "one");
		// A directory with a child cannot be deleted without the recursive option.
		assertThrows(HttpClientErrorException.class, () -> etcd.deleteValue(key));

		etcd.deleteValue(key, Options.recursive());
		assertNull(etcd.getValue(key + "/child"));
	}

}
