package de.brilaro.core.app;

/**
 * How a module finishes its creation: SYNCHRONOUS when onModuleCreate returns, ASYNCHRONOUS when
 * the module later reports that its init is complete.
 */
public enum ModuleLifecycle {
	/**
	 * With ASYNCHRONOUS, returning from onModuleCreate does not yet mean the module is ready.
	 */
	SYNCHRONOUS, ASYNCHRONOUS
}
