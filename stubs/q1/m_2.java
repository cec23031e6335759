/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package q1;

/** Load error. */
public class m_2 {
    public final String message;

    public m_2(String message) {
        this.message = message;
    }
}
