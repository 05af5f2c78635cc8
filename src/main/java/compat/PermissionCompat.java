package compat;

/** Runtime permission helpers; the link handling reads only this value. */
public final class PermissionCompat {
    public static final int defaultValue = 0;
}
