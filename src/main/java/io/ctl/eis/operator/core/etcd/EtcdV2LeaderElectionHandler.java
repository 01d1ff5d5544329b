/*
 * Decides leadership by writing the caller's id under the operator key with a TTL, but only if the
 * key is absent. It then renews the key while the stored value still matches. A node stays leader
 * only by calling elect again before the lease expires.
 */
package io.ctl.eis.operator.core.etcd;

import io.ctl.eis.operator.core.LeaderElectionHandler;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;

public class EtcdV2LeaderElectionHandler implements LeaderElectionHandler {

	@Value("${eis.operator.core.etcd.leader.endpoint:http://127.0.0.1:2379}")
	private String endpoint;
	@Value("${eis.operator.core.etcd.leader.lease.ttl:60}")
	private Integer leaseTTL;
	private EtcdAdapter etcd;

	/**
	 * Runs after field injection, so the adapter uses the configured endpoint.
	 */
	@PostConstruct
	public void afterPropertiesSet() {
		this.etcd = new EtcdAdapter(endpoint);
	}

	@Override
	public boolean elect(String operator, String operatorId) {
		// A missing key means there is no leader; prevExist=false makes this claim fail if another
		// node wrote first.
		EtcdResponse res = etcd.getValue(operator);
		if (res == null) {
			try {
				etcd.setValue(operator, operatorId, Options.prevExists(false), Options.ttl(leaseTTL));
				res = etcd.getValue(operator);
			} catch (Exception e) {
				System.out.println(e.getMessage());
				return false;
			}
		}
		if (operatorId.equals(res.getNode().getValue())) {
			// LEADER
			try {
				// Renews the lease only if the value is still this id; a failed renewal means not
				// leader.
				etcd.setValue(operator, operatorId, Options.prevValue(operatorId), Options.ttl(leaseTTL));
			} catch (Exception e) {
				System.out.println(e.getMessage());
				return false;
			}
			
			return true;
		}
		
		return false;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public void setLeaseTTL(Integer leaseTTL) {
		this.leaseTTL = leaseTTL;
	}

}
