/*
 * Holds the app-specific C2D_MESSAGE permission name as a string constant.
 */
package ch.vnv.xamax;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE =
                "ch.vnv.xamax.permission.C2D_MESSAGE";
    }
}
