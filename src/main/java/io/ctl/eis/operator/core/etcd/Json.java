/*
 * Holds one shared Jackson ObjectMapper and two Option adapters that plug JSON conversion into the
 * etcd option chain. Serialize turns a value into a JSON string before it is sent. Deserialize
 * keeps a target class and parses text into it. Both log any failure and wrap it in
 * SerializationException.
 */
package io.ctl.eis.operator.core.etcd;

import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Json {

	public static class Deserialize implements Option {

		private Class<?> type;

		public Deserialize(Class<?> type) {
			this.type = type;
		}

		@Override
		public <T> T deserialize(String value) {
			// Unchecked cast: if the caller's T differs from the stored class, the
			// ClassCastException appears at the call site, not here.
			return (T) Operations.deserialize(value, type);
		}

	}

	public static class Operations {

		private final static Logger LOG = LogManager.getLogger(Operations.class);

		/**
		 * Shared by every static call and never reconfigured after creation.
		 */
		private static final ObjectMapper MAPPER = new ObjectMapper();

		public static String serialize(Object value) {
			try {
				return MAPPER.writeValueAsString(value);
			} catch (JsonProcessingException e) {
				LOG.error("Failed to serialize value.", e);
				throw new SerializationException();
			}
		}

		public static <T> T deserialize(String value, Class<T> type) {
			// Null input gives null; otherwise the text is encoded as UTF-8 for the parser.
			return value != null ? deserialize(value.getBytes(StandardCharsets.UTF_8), type) : null;
		}

		public static <T> T deserialize(byte[] value, Class<T> type) {
			try {
				return MAPPER.readValue(value, type);
			} catch (Exception e) {
				LOG.error("Failed to deserialize value.", e);
				throw new SerializationException();
			}
		}

	}

	public static class Serialize implements Option {

		@Override
		public Object serialize(Object value) {
			return Operations.serialize(value);
		}

	}

}
