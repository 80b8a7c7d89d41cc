package io.mitenix.consul.terminal;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

/**
 * Stand-in for the host terminal's request contract: an attendant answers the JMS requests
 * registered under its id. Parameters are the message's string properties; typed ones are JSON.
 */
public interface RequestAttendant {
	String id();

	RequestResult responseTo(Message request);

	boolean isAvailable(Message message);

	default String parameter(Message message, String name) throws JMSException {
		return message.getStringProperty(name);
	}

	default <T> T parameter(Message message, String name, Class<T> type) throws JMSException {
		try {
			return new Gson().fromJson(parameter(message, name), type);
		} catch (JsonParseException e) {
			throw new JMSException(e.getMessage());
		}
	}

	record RequestResult(boolean success, String remarks) {
	}
}
