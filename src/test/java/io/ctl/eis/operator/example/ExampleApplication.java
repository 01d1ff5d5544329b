/*
 * Starts a Spring context that wires one PollingSourceOperator named "example" to an etcd leader
 * election, a default backoff, a default checkpoint handler and an in-memory work unit handler.
 * The program's arguments become the units that the handler hands to the merge, and the scheduled
 * controllers then save and process them. The operator and the handler share one operator id, so
 * printed output can be traced to this instance.
 */
package io.ctl.eis.operator.example;

import io.ctl.eis.operator.core.BackoffTemplate;
import io.ctl.eis.operator.core.Checkpoint;
import io.ctl.eis.operator.core.DefaultCheckpointHandler;
import io.ctl.eis.operator.core.OperatorWorkUnit;
import io.ctl.eis.operator.core.PollingSourceOperator;
import io.ctl.eis.operator.core.WorkUnitHandler;
import io.ctl.eis.operator.core.etcd.EtcdV2LeaderElectionHandler;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Example operator service: the program's arguments are the source's work units, which operator
 * "example" merges and processes while it holds the etcd leader key. It runs until it is stopped.
 */
@Configuration
@EnableScheduling
public class ExampleApplication {

	/**
	 * Falls back to a random UUID when example.operator.id is not set, so each instance gets its
	 * own id.
	 */
	@Value("${example.operator.id:#{T(java.util.UUID).randomUUID().toString()}}")
	private String operatorId;
	private List<String> units;

	public ExampleApplication(List<String> units) {
		this.units = units;
	}

	public static void main(String[] args) {
		// The shutdown hook closes the context when the JVM exits.
		start(args).registerShutdownHook();
	}

	public static AnnotationConfigApplicationContext start(String... units) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// The argument list is passed as the constructor argument of the configuration bean, which
		// is how the units reach the handler.
		context.registerBean(ExampleApplication.class, List.of(units));
		context.refresh();
		return context;
	}

	@Bean
	public EtcdV2LeaderElectionHandler leaderElectionHandler() {
		return new EtcdV2LeaderElectionHandler();
	}

	@Bean
	public BackoffTemplate backoffTemplate() {
		return new BackoffTemplate().withDefaultPolicy();
	}

	@Bean
	public DefaultCheckpointHandler<String> checkpointHandler() {
		return new DefaultCheckpointHandler<>();
	}

	@Bean
	public PollingSourceOperator<Checkpoint, String, OperatorWorkUnit> operator() {
		// Inside a @Configuration class, calls to the @Bean methods return the container's
		// singletons, so the operator shares those beans with the context.
		return new PollingSourceOperator<>("example", operatorId, leaderElectionHandler(), checkpointHandler(),
				new ExampleWorkUnitHandler(operatorId, units), backoffTemplate());
	}

	/**
	 * Hands out its units once, keeps them pending until processed; a name that begins with "fail"
	 * fails to process.
	 */
	static class ExampleWorkUnitHandler implements WorkUnitHandler<Checkpoint, String, OperatorWorkUnit> {

		private String operatorId;
		private List<String> units;
		/**
		 * Process removes from this list; a CopyOnWriteArrayList iterator works on a snapshot, so
		 * removing while the list is walked does not throw.
		 */
		private List<OperatorWorkUnit> pending = new CopyOnWriteArrayList<>();

		ExampleWorkUnitHandler(String operatorId, List<String> units) {
			this.operatorId = operatorId;
			this.units = units;
		}

		@Override
		public List<String> findWorkUnits(Checkpoint checkpoint) {
			List<String> found = units;
			// Later polls get an empty list, so each argument is merged only once.
			units = Collections.emptyList();
			return found;
		}

		@Override
		public OperatorWorkUnit transform(String wu) {
			return () -> wu;
		}

		@Override
		public List<OperatorWorkUnit> findOperatorUnits() {
			return pending;
		}

		@Override
		public OperatorWorkUnit save(OperatorWorkUnit ou) {
			// Saved units stay pending until process succeeds. Failed units are not removed, so
			// findOperatorUnits returns them again.
			pending.add(ou);
			return ou;
		}

		@Override
		public OperatorWorkUnit process(OperatorWorkUnit ou) {
			if (ou.getId().startsWith("fail")) {
				throw new IllegalStateException(ou.getId() + " cannot be processed");
			}
			System.out.println(operatorId + " processed " + ou.getId());
			// Removes the very instance that was saved, since findOperatorUnits hands back the
			// same objects.
			pending.remove(ou);
			return ou;
		}

		@Override
		public OperatorWorkUnit processFailure(OperatorWorkUnit ou) {
			System.out.println(operatorId + " failed " + ou.getId());
			return ou;
		}
	}

}
