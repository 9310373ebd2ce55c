/*
 * Declares a setup step that takes the host interface, and a matching release step.
 */
package com.allatia;

public interface Initializable {

	void initialize(JNexusInterface jNexusInterface);
	void release();

}
