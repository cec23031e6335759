/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package q1;

/** Full-screen content callback. */
public abstract class l_2 {
}
