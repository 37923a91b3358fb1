/*
 * Averages nbTest repetitions of pre, body and post under the millisecond clock, scaled to
 * nanoseconds; pre and post fall inside the timed span.
 */
package com.fenreren.testsuite.support;

public class SystemCurrentTimeStrategy extends TimeStrategy {

    private final int nbTest;

    public SystemCurrentTimeStrategy() {
        this(1000);
    }

    public SystemCurrentTimeStrategy(int nbTest) {
        this.nbTest = nbTest;
    }

    public long getTime() {
        return System.currentTimeMillis() * 1000000;
    }


    public long getEmptyTestTime(BenchTest b) {
        long t = System.currentTimeMillis();
        for (int j = nbTest; --j >= 0; ) {
            b.pre();
            b.emptyRun();
            b.post();
        }
        // Example: 1000 iterations over 5 ms give 5 * 1000000 / 1000 = 5000; a loop shorter than
        // one clock tick yields 0.
        return (System.currentTimeMillis() - t) * 1000000 / nbTest;
    }

    public long getRunTime(BenchTest b) {
        long t = System.currentTimeMillis();
        for (int j = nbTest; --j >= 0; ) {
            b.pre();
            b.run();
            b.post();
        }
        return (System.currentTimeMillis() - t) * 1000000 / nbTest;
    }

}
