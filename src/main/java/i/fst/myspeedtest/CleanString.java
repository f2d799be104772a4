/*
 * Returns the input with every "/" removed; a null input gives null.
 */
package i.fst.myspeedtest;

public class CleanString {
    public String stringWithoutPathSeperators(String stringToClean)
    {
        if (stringToClean != null) {
            return stringToClean.replace("/", "");
        }
        else
            return  null;
    }
}
