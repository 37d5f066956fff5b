/*
 * Holds the custom permission name string used by the widget service.
 */
package calritec;

public final class Manifest {
    public static final class permission {
        public static final String WIDGET_SERVICE="com.abb.calritec.permission.WIDGET_SERVICE";
    }
}
