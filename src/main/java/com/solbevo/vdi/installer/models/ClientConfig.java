package com.solbevo.vdi.installer.models;

import java.util.List;

/**
 * A client configuration entry: its name and its list of values, as ClientConfigDeserializer reads
 * them from {"name": ..., "value": [...]}.
 */
public class ClientConfig {

	private final String name;
	private final List<Object> value;

	/**
	 * Keeps the list it is given; getValue returns that same list, not a copy.
	 */
	public ClientConfig(String name, List<Object> value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public List<Object> getValue() {
		return value;
	}
}
