/*
 * Wraps an etcd HTTP keys endpoint with get, put and delete calls on one RestTemplate. Each call
 * builds its URL from the endpoint, then /v2/keys/, then the key, and lets every Option add query
 * parameters. setValue also passes the value through each option's serialize and lets options add
 * form fields such as ttl. Reads and deletes turn a 404 into null.
 */
package io.ctl.eis.operator.core.etcd;

import java.util.Arrays;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class EtcdAdapter {

	private String endpoint;
	private RestTemplate restTemplate;

	public EtcdAdapter(String endpoint) {
		this.endpoint = endpoint;
		this.restTemplate = new RestTemplate();
	}

	/**
	 * Returns the parsed body, or null when the key is absent (404); any other client error is
	 * rethrown.
	 */
	public EtcdResponse getValue(String key, Option... options) {
		UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(baseUrl()).path(key);
		Arrays.stream(options).forEach(option -> option.configure(builder));

		try {
			return restTemplate.getForEntity(builder.build().toUri(), EtcdResponse.class).getBody();
		} catch (HttpClientErrorException e) {
			if (HttpStatus.NOT_FOUND.equals(e.getStatusCode())) {
				return null;
			}
			throw e;
		}

	}

	/**
	 * Options serialize in argument order, each taking the previous output; the result is sent as
	 * text via String.valueOf, so a null value goes out as the word null.
	 */
	public void setValue(String key, Object value, Option... options) {
		Object serialized = value;
		for (Option option : options) {
			serialized = option.serialize(serialized);
		}

		MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
		form.put("value", Arrays.asList(String.valueOf(serialized)));

		Arrays.stream(options).forEach(option -> option.configure(form));
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(baseUrl()).path(key);
		Arrays.stream(options).forEach(option -> option.configure(builder));
		// The response body is read as a Map and discarded; a failed or rejected write surfaces
		// only as a RestTemplate exception.
		restTemplate.exchange(builder.build().toUri(), HttpMethod.PUT, new HttpEntity<>(form, headers), Map.class);
	}

	public EtcdResponse deleteValue(String key, Option... options) {
		UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(baseUrl()).path(key);
		Arrays.stream(options).forEach(option -> option.configure(builder));

		try {
			return restTemplate.exchange(builder.build().toUri(), HttpMethod.DELETE, new HttpEntity<>(""),
					EtcdResponse.class).getBody();
		} catch (HttpClientErrorException e) {
			if (HttpStatus.NOT_FOUND.equals(e.getStatusCode())) {
				return null;
			}
			throw e;
		}
	}

	private String baseUrl() {
		return String.format("%s/v2/keys/", endpoint);
	}

	public interface Serializer {

		String serialize(Object value);

	}

}
