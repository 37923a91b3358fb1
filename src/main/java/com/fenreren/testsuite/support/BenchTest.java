package com.fenreren.testsuite.support;

/**
 * A piece of code to measure, handed to {@link BenchHelper}.
 */
public abstract class BenchTest {

	/**
	 * The measured code.
	 */
	public abstract void run();

	/**
	 * The same work as {@link #run()} without the measured part: the baseline that is subtracted
	 * from the run time.
	 */
	public void emptyRun() {
	}

	/**
	 * Set-up called before each run.
	 */
	public void pre() {
	}

	/**
	 * Tear-down called after each run.
	 */
	public void post() {
	}
}
