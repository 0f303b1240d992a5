/*
 * Stand-in for the Bukkit API's Permissible: the permission checks that the plug-in makes.
 */
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {
    boolean hasPermission(String node);

    boolean isOp();

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
