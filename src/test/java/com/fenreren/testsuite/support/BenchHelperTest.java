/*
 * Drives BenchHelper with a fake clock and counting bench tests. It captures System.out to check
 * the printed results and the progress dots, and counts how often each hook runs.
 */
package com.fenreren.testsuite.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BenchHelperTest {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream systemOut;

	/** A clock that only the bench test advances: each run() by the next step, emptyRun() by 0. */
	private long time;
	private int runs;
	private int emptyRuns;
	private int pres;
	private int posts;

	private final TimeStrategy clock = new TimeStrategy() {
		@Override
		public long getTime() {
			return time;
		}
	};

	/**
	 * Each run() adds the next step, cycling through the list: with steps 5 and 8, runs add 5, 8,
	 * 5 and so on.
	 */
	private BenchTest stepping(long... steps) {
		return new BenchTest() {
			@Override
			public void run() {
				time += steps[runs++ % steps.length];
			}

			@Override
			public void emptyRun() {
				emptyRuns++;
			}

			@Override
			public void pre() {
				pres++;
			}

			@Override
			public void post() {
				posts++;
			}
		};
	}

	@Before
	public void captureOut() {
		systemOut = System.out;
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOut() {
		System.setOut(systemOut);
	}

	@Test
	public void averageDropsMinAndMax() {
		// The expected 8 is the mean of 7 and 9 once the lowest step 5 and the highest 30 are
		// dropped.
		BenchHelper.run("sets", stepping(5, 7, 9, 30), 4, true, clock);
		assertTrue(out.toString(), out.toString().endsWith("@sets:8#" + System.lineSeparator()));
	}

	@Test
	public void averageOfTwoSetsDropsNothing() {
		// With two sets nothing is dropped: the mean of 5 and 8 is 6.5, which is expected as 6.
		BenchHelper.run("two", stepping(5, 8), 2, true, clock);
		assertTrue(out.toString(), out.toString().endsWith("@two:6#" + System.lineSeparator()));
	}

	@Test
	public void defaultRunMeasuresTenSetsOfTen() {
		// pre and post must count twice the runs, once around run() and once around emptyRun().
		// The zero step leaves the printed value open, even negative.
		BenchHelper.run("default", stepping(0));
		assertEquals(100, runs);
		assertEquals(100, emptyRuns);
		assertEquals(200, pres);
		assertEquals(200, posts);
		assertTrue(out.toString(), out.toString().matches("(?s).*@default:-?\\d+#\\R"));
	}

	@Test
	public void progressDotsComeEveryTraceTime() {
		BenchHelper.run("slow", new BenchTest() {
			@Override
			public void run() {
				try {
					Thread.sleep(BenchHelper.TRACE_TIME + 1000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}, 2, false, clock);
		// Only progress dots are expected, with no result line.
		assertEquals(".\n.\n.\n", out.toString().replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void getNbSetsRunsWholeSets() {
		// The count must cover whole sets: runs must equal sets times 3, with no pre calls.
		long sets = BenchHelper.getNbSets(stepping(0), 3, 0);
		assertTrue(sets >= 1);
		assertEquals(sets * 3, runs);
		assertEquals(0, pres);
	}
}
