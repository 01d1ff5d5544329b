/*
 * Starts the example application against a live etcd v2 server and watches its standard output
 * until the leader reports one processed unit and one failed unit.
 */
package io.ctl.eis.operator.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs against the etcd server on 127.0.0.1:2379 with the v2 API enabled.
 */
class ExampleApplicationTest {

	@Test
	void leaderProcessesUnitsAndReportsFailures() throws InterruptedException {
		String id = UUID.randomUUID().toString();
		// A fresh id marks this run's output, and the short intervals and 1-second lease keep the
		// wait brief. The properties are set before the context starts, which is when they are
		// read.
		System.setProperty("example.operator.id", id);
		System.setProperty("io.ctl.eis.operator.processing.interval", "100");
		System.setProperty("io.ctl.eis.operator.polling.source.interval", "100");
		System.setProperty("eis.operator.core.etcd.leader.lease.ttl", "1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Redirects System.out so the handler's println output lands in the buffer; autoflush
		// makes each line visible at once.
		System.setOut(new PrintStream(out, true));
		try (AnnotationConfigApplicationContext context = ExampleApplication.start("alpha", "fail-beta")) {
			// Polls every 100ms for up to 10 seconds until both lines appear.
			for (int i = 0; i < 100 && !(out.toString().contains(id + " processed alpha")
					&& out.toString().contains(id + " failed fail-beta")); i++) {
				Thread.sleep(100);
			}
		} finally {
			// Restores the real stdout even if the wait fails. By this point the try block has
			// already closed the context, which stops the scheduled work before the assertions.
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains(id + " processed alpha"), out.toString());
		assertTrue(out.toString().contains(id + " failed fail-beta"), out.toString());
	}

}
