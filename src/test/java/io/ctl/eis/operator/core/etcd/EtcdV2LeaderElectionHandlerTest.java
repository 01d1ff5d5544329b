/*
 * Integration tests of EtcdV2LeaderElectionHandler against a live etcd v2 server. They check that
 * one candidate holds the leader key, renews it, and loses it once its lease lapses.
 */
package io.ctl.eis.operator.core.etcd;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Runs against the etcd server on 127.0.0.1:2379 with the v2 API enabled.
 */
class EtcdV2LeaderElectionHandlerTest {

	private static EtcdV2LeaderElectionHandler handler() {
		return handler(1);
	}

	private static EtcdV2LeaderElectionHandler handler(int leaseTTL) {
		EtcdV2LeaderElectionHandler handler = new EtcdV2LeaderElectionHandler();
		handler.setEndpoint("http://127.0.0.1:2379");
		handler.setLeaseTTL(leaseTTL);
		// afterPropertiesSet has to run after the setters, because it reads the endpoint and TTL
		// they set.
		handler.afterPropertiesSet();
		return handler;
	}

	@Test
	void secondCandidateTakesOverOnceTheLeaderLeaseExpires() throws InterruptedException {
		String operator = "/election-" + UUID.randomUUID();
		EtcdV2LeaderElectionHandler first = handler();
		EtcdV2LeaderElectionHandler second = handler();

		// The first candidate takes the key; the second is refused while it is held, and the
		// holder can renew it.
		assertTrue(first.elect(operator, "first"));
		assertFalse(second.elect(operator, "second"));
		assertTrue(first.elect(operator, "first"));

		boolean elected = false;
		// With a 1-second lease the first candidate's key lapses once it stops renewing; the loop
		// polls every 200ms for up to 10 seconds.
		for (int i = 0; i < 50 && !elected; i++) {
			Thread.sleep(200);
			elected = second.elect(operator, "second");
		}
		assertTrue(elected);
		// The former leader is refused once the other candidate holds the key.
		assertFalse(first.elect(operator, "first"));
	}

	@Test
	void failedLeaseRenewalIsNotLeadership() {
		String operator = "/election-" + UUID.randomUUID();
		assertTrue(handler().elect(operator, "first"));
		// etcd refuses a negative TTL, so the renewal of the key that still holds "first" fails.
		assertFalse(handler(-1).elect(operator, "first"));
	}

}
