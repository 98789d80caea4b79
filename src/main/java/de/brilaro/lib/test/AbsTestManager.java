package de.brilaro.lib.test;

import android.content.Context;

import de.brilaro.lib.mbus.MBus;
import de.brilaro.lib.mbus.MBusEventObserver;
import de.brilaro.lib.mbus.MBusMessage;
import de.brilaro.lib.utils.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * Abstract test class that includes all unit-test engine internals
 */
public abstract class AbsTestManager implements MBusEventObserver {
    private LogDispatcher mLogDispatcher;
    private Context mContext;

    /**
     * Kind of interface you may provide the test suite, so that it can delegate the messages
     * this for instance allows to put the logs info text fields etc.
     */
    public static interface LogDispatcher {
        public void out(Object[]... msg);
    }

    /**
     * Creates the test suite with the given context
     * @param context the android context to use for test (if necessary)
     */
    public AbsTestManager(Context context) {
        mContext = context;
    }

    /**
     * Identifies any {@link Test} or {@link Bench} annotated methods in the Simple Unit Test classes and executes
     * them independently synchronous in the same thread.
     * A thrown exception will cause a failure, also the return value is not considered.
     */
    public void runTests() {
        // Collects each test object at most once, so one object with several failing methods still
        // counts as one failure in the summary.
        HashSet<SimpleUnitTest> failed = new HashSet<SimpleUnitTest>();
        SimpleUnitTest[] tests = getTests();
        long s = System.currentTimeMillis();
        for (SimpleUnitTest t : tests) {
            try {
                t.setTestSuite(this);
                // getMethods returns only public methods, inherited ones included; non-public
                // annotated methods are never run, and the order is not guaranteed.
                Method[] methods = t.getClass().getMethods();
                for (Method m : methods) {
                    Annotation a = null;
                    Annotation[] annotations = m.getAnnotations();
                    for (Annotation an : annotations) {
                        // Only the first Test or Bench annotation found on a method counts, so a
                        // method carrying both runs as one kind only.
                        if (an.annotationType() == Test.class || an.annotationType() == Bench.class) {
                            a = an;
                            break;
                        }
                    }

                    if (a != null) {
                        if (a.annotationType() == Test.class) {
                            out("Executing test: " + t.getClass().getName() + "." + m.getName());


                            // beforeTest is inside the try, so a failure there marks the test
                            // failed, and afterTest still runs in the finally block.
                            try {
                                t.beforeTest();
                                m.invoke(t);
                                out("...success");
                            } catch (Throwable e) {
                                e.printStackTrace();
                                out("Test failed: " + t.getClass().getName() + "." + m.getName());
                                failed.add(t);
                            } finally {
                                // An exception thrown by afterTest escapes to the outer catch,
                                // skipping the remaining methods of this test object and leaving
                                // its suite reference set.
                                t.afterTest();
                            }

                        } else if (a.annotationType() == Bench.class) {
                            Bench b = (Bench) a;

                            // A count of zero or less skips the loop and still reports success
                            // with 0 ms.
                            int count = b.count();
                            out("Executing bench: " + t.getClass().getName() + "." + m.getName());
                            // The first failing iteration aborts the bench; beforeTest and
                            // afterTest are never called for benches.
                            try {
                                long s1 = System.currentTimeMillis();
                                for (int j = 0; j < count; j++) {
                                    m.invoke(t);
                                }
                                // The duration covers all iterations together, e.g. 500 ms for a
                                // count of 100 means about 5 ms per call.
                                long s2 = System.currentTimeMillis() - s1;
                                out("...success, needed " + s2 + " ms for " + count + " iterations");
                            } catch (Throwable e) {
                                e.printStackTrace();
                                out("Bench failed: " + t.getClass().getName() + "." + m.getName());
                                failed.add(t);
                            }
                        }
                    }
                }

                // Reached only when no exception escaped, so a failed object may keep its suite
                // reference.
                t.setTestSuite(null);
            } catch (Throwable e) {
                e.printStackTrace();
                System.err.println("Test failed: " + t);
                failed.add(t);
            }
        }
        long d = System.currentTimeMillis() - s;
        out("UNIT TEST RESULT (duration " + d + " ms)");
        out("============================================");
        if (failed.size() == 0) {
            out("Success");
        } else {
            // The numerator counts failed test objects and the denominator counts test objects,
            // not methods, e.g. "Failed 1/3".
            out("Failed " + failed.size() + "/" + tests.length);
            for (SimpleUnitTest t : failed) {
                out(t);
            }
        }
    }

    /**
     * Returns the Android Context used in this test suite
     *
     * @return the android context of the suite
     */
    public Context getAndroidContext() {
        return mContext;
    }

    /**
     * Out is the central logging point of this test suite.
     * It will forward the message to standard Log and any
     * LogDispatcher, if set. TestSuites may override this method.
     *
     * @param msg the message to log
     */
    protected void out(Object... msg) {
        Log.d(getClass(), msg);
        if (mLogDispatcher != null) {
            // The whole varargs array is wrapped as a single entry, so the dispatcher receives one
            // Object[] per call.
            mLogDispatcher.out(new Object[][]{msg});
        }
    }

    /**
     * Every message received is sent to the log output
     */
    @Override
    public boolean onMessageReceived(MBus mbus, MBusMessage message) {
        out(message);
        // Every message is reported as handled.
        return true;
    }

    /**
     * Returns the set of tests
     *
     * @return array, that will never be <code>null</code>
     */
    protected abstract SimpleUnitTest[] getTests();

    /**
     * Sets the LogDispatcher or <code>null</code>
     *
     * @param f the dispatcher
     */
    public void setLogDispatcher(LogDispatcher f) {
        mLogDispatcher = f;
    }
}
