/*
 * Subclasses supply getTime; the default timers call pre and post outside the two getTime reads,
 * so one run or emptyRun alone is measured.
 */
package com.fenreren.testsuite.support;

public abstract class TimeStrategy {

    public abstract long getTime();

    public long getRunTime(BenchTest b) {
        b.pre();
        long t1 = getTime();
        b.run();
        long t2 = getTime();
        b.post();
        return t2 - t1;
    }

    public long getEmptyTestTime(BenchTest b) {
        b.pre();
        long t1 = getTime();
        b.emptyRun();
        long t2 = getTime();
        b.post();
        return t2 - t1;
    }

}
