/*
 * Stand-in for the app engine's result of a _sync call (the engine is on no registry and is not
 * rebuilt): the value handed back to script.
 */
package com.uzmap.pkg.uzcore.uzmodule;

public class ModuleResult {
	private final Object value;

	public ModuleResult(boolean value) {
		this.value = value;
	}

	public ModuleResult(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
