/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package tk.alvera.automaticflashlight;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tk.alvera.automaticflashlight.permission.C2D_MESSAGE";
    }
}
