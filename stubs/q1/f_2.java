/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package q1;

/** Ad request. */
public class f_2 {

    /** Builder; c() builds. */
    public static class a_2 {
        public f_2 c() {
            return new f_2();
        }
    }
}
