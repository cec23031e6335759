/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package q1;

/** Load error. */
public class m_2 {
}
