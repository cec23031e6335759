/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package q1;

/** Response info. */
public class v_2 {
}
