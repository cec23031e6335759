/*
 * Declares an empty abstract class that holds no members or logic.
 */
package mag.com.tel.autoanswer;

public abstract class PlaceholderK {

}
