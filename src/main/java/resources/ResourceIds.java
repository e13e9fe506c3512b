/*
 * Holds the integer constant resourceId for use elsewhere.
 */
package resources;

public final class ResourceIds {
    public static final int resourceId = 2131230904;
}
