/*
 * Holds the C2DM message permission name as a string constant.
 */
package com.lormeRel.app;

/* C2DM permission. */
public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.lormeRel.app.permission.C2D_MESSAGE";
    }
}
