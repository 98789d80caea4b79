/*
 * Holds fixed-arity function interfaces for one to ten parameters, each listing the result type
 * first and then the parameter types in call order.
 */
package std;

public class Functions {

    /**
     * Throwing InternalError blocks instances even through reflection, leaving the class as a
     * namespace for the nested interfaces.
     */
    private Functions() {
        throw new InternalError();
    }

    public interface Function10<R, T0, T1, T2, T3, T4, T5, T6, T7, T8, T9> { R apply(T0 p0, T1 p1, T2 p2, T3 p3, T4 p4, T5 p5, T6 p6, T7 p7, T8 p8, T9 p9); }

    public interface Function9<R, T0, T1, T2, T3, T4, T5, T6, T7, T8> { R apply(T0 p0, T1 p1, T2 p2, T3 p3, T4 p4, T5 p5, T6 p6, T7 p7, T8 p8); }

    public interface Function8<R, T0, T1, T2, T3, T4, T5, T6, T7> { R apply(T0 p0, T1 p1, T2 p2, T3 p3, T4 p4, T5 p5, T6 p6, T7 p7); }

    public interface Function7<R, T0, T1, T2, T3, T4, T5, T6> { R apply(T0 p0, T1 p1, T2 p2, T3 p3, T4 p4, T5 p5, T6 p6); }

    public interface Function6<R, T0, T1, T2, T3, T4, T5> { R apply(T0 p0, T1 p1, T2 p2, T3 p3, T4 p4, T5 p5); }

    public interface Function5<R, T0, T1, T2, T3, T4> { R apply(T0 p0, T1 p1, T2 p2, T3 p3, T4 p4); }

    public interface Function4<R, T0, T1, T2, T3> { R apply(T0 p0, T1 p1, T2 p2, T3 p3); }

    public interface Function3<R, T0, T1, T2> { R apply(T0 p0, T1 p1, T2 p2); }

    public interface Function2<R, T0, T1> { R apply(T0 p0, T1 p1); }

    public interface Function1<R, T0> { R apply(T0 p0); }
}
