/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant.
 */
package eldelia.com.suedtirolverkehr;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "eldelia.com.suedtirolverkehr.permission.C2D_MESSAGE";
    }
}
