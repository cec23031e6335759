/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package q1;

/** Banner listener; e(error) is the failed load. */
public abstract class c_2 {
    public void P() {
    }

    public void d() {
    }

    public void e(m_2 error) {
    }

    public void f() {
    }

    public void g() {
    }

    public void o() {
    }
}
