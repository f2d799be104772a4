/*
 * Holds one package-scoped permission name string as a nested constant.
 */
package i.fst.myspeedtest;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "i.fst.myspeedtest.permission.C2D_MESSAGE";
    }

}
