package com.fenreren.testsuite.support;

/**
 * This class provide functionality to measure running time of a piece of code.
 */
public class BenchHelper {

	public static final long TRACE_TIME = 15000;
	public static final String BENCH_FIRST_TAG = "@";
	public static final String BENCH_SEPARATOR_TAG = ":";
	public static final String BENCH_LAST_TAG = "#";

	/**
	 * Print the result of a test.
	 * @see #printResult(String, String)
	 * @param name
	 * @param val
	 */
	public static void printResult(String name, int val) {
		printResult(name, String.valueOf(val));
	}

	/**
	 * Print the result of a test.
	 * @see #printResult(String, String)
	 * @param name
	 * @param val
	 */
	public static void printResult(String name, double val) {
		printResult(name, String.valueOf(val));
	}

	/**
	 * Outputs result of a test<br>
	 * Tag are used to notify a badge process that this piece of code is a result for a bench
	 * @param name String used to identify the test
	 * @param val The result of the test
	 */
	public static void printResult(String name, String val) {
		// Writes one line of the form "@name:val#", so name "foo" with val 12 prints "@foo:12#".
		System.out.print(BENCH_FIRST_TAG);
		System.out.print(name);
		System.out.print(BENCH_SEPARATOR_TAG);
		System.out.print(val);
		System.out.print(BENCH_LAST_TAG);
		System.out.println();
	}

	/**
	 * Execute the run() method of the BenchTest with the default information : 10 sets, 10 runs per sets
	 * @see #run(String, BenchTest, int, int, boolean)
	 * @param name
	 * @param r
	 */
	public static void run(String name, BenchTest r) {
		run(name, r, true);
	}

	/**
	 * Execute the run() method of the BenchTest with the default information : 10 sets, 10 runs per sets
	 * @see #run(String, BenchTest, int, int, boolean)
	 * @param name
	 * @param r
	 * @param printTimeResult whether the average time (without the time of an empty run) is computed and printed
	 */
	public static void run(String name, BenchTest r, boolean printTimeResult) {
		run(name, r, 10, 10, printTimeResult);
	}

	/**
	 * Execute the run() method of the BenchTest and print the average time
	 * @see #run(String, BenchTest)
	 * @param name
	 * @param r
	 * @param nbSets the number of test to make to calculate the average time
	 * @param nbTestsPerSet the number of time the run method is called for each sets
	 */
	public static void run(String name, BenchTest r, int nbSets, int nbTestsPerSet) {
		run(name, r, nbSets, nbTestsPerSet, true);
	}

	/**
	 * Execute the run() method of the BenchTest
	 * @see #run(String, BenchTest)
	 * @param name
	 * @param r
	 * @param nbSets the number of test to make to calculate the average time
	 * @param nbTestsPerSet the number of time the run method is called for each sets
	 * @param printTimeResult whether the average time is computed and printed
	 */
	public static void run(String name, BenchTest r, int nbSets, int nbTestsPerSet, boolean printTimeResult) {
		run(name, r, nbSets, printTimeResult, new SystemCurrentTimeStrategy(nbTestsPerSet));
	}

	// measure the "empty" test & the current test, and display the difference as an avg value.
	public static void run(String name, BenchTest r, int nbSets, boolean printTimeResult, TimeStrategy clock) {
		long totalSets = 0;
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;

		long ref = System.currentTimeMillis();

		int nb = 0;
		// print the first point
		System.out.println('.');
		// Runs nbSets times; a zero or negative nbSets runs no set.
		for (int i = nbSets; --i >= 0; ) {
			long sresult = 0;
			// Each set subtracts the empty-run time from the run time, which can make a set
			// negative.
			long trun = clock.getRunTime(r);
			long tempty = clock.getEmptyTestTime(r);
			if (printTimeResult) {
				sresult += trun - tempty;
				totalSets += sresult;
				min = Math.min(min, sresult);
				max = Math.max(max, sresult);
			}

			// Prints a progress dot once TRACE_TIME milliseconds have passed since ref.
			if (System.currentTimeMillis() - ref > TRACE_TIME) {
				System.out.println('.');
				// After 21 counted dots an extra blank line is printed and the count restarts.
				if (++nb > 20) {
					nb = 0;
					System.out.println();
				}
				ref = System.currentTimeMillis();
			}
		}
		if (printTimeResult) {
			// Min and max are dropped only when at least one set remains. Sets 5, 7, 9 and 30 give
			// (51 - 5 - 30) / 2 = 8.
			if (nbSets >= 3) {
				// remove min and max
				totalSets -= min;
				totalSets -= max;
				nbSets -= 2;
			}
			// nbSets must be positive here, because zero throws ArithmeticException.
			long setAverage = totalSets / nbSets;
			// The average is in the clock's units, and the int cast truncates values outside the
			// int range.
			printResult(name, (int) setAverage);
		}
	}


	/**
	 * Counts how many sets of runs are executed within the given time.
	 * @param r
	 * @param nbTestsPerSet
	 * @param time
	 */
	public static long getNbSets(BenchTest r, int nbTestsPerSet, long time) {
		int nb = 0;

		// The time is in milliseconds, and at least one set always runs because the loop checks
		// afterwards. The pre and post methods are not called.
		long stop = System.currentTimeMillis() + time;

		do {
			for (int j = nbTestsPerSet; --j >= 0; ) {
				r.run();
			}
			nb++;
		} while (System.currentTimeMillis() <= stop);
		return nb;
	}
}
