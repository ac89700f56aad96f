/*
 * Stand-in for pd-for-android's org.puredata.core.PdReceiver (no registry serves libpd for
 * Android): what PdBase hands on of the pd process's output.
 */
package org.puredata.core;

public interface PdReceiver {

	/** A line that pd printed and that no subscribed name sent. */
	void print(String s);

	void receiveBang(String source);

	void receiveFloat(String source, float x);

	void receiveSymbol(String source, String symbol);

	void receiveList(String source, Object... args);

	void receiveMessage(String source, String symbol, Object... args);
}
