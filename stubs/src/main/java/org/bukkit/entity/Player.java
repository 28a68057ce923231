// Stand-in for the Bukkit API.
package org.bukkit.entity;

import java.util.List;

public record Player(String name, List<String> permissions)
{
    public boolean isOnline()
    {
        // Always true here, whereas Bukkit reports false once the player has left.
        return true;
    }

    public boolean hasPermission(String permission)
    {
        return permissions.contains(permission);
    }

    public void sendMessage(String message)
    {
        System.out.println(name + ": " + message);
    }
}
