/*
 * Declares one custom permission name as a string constant.
 */
package ares.musica.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.calrobex.mobile.permission.C2D_MESSAGE";
    }
}
