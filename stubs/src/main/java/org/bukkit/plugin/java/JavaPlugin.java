// Stand-in for the Bukkit API.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.Logger;

import org.bukkit.command.*;

public abstract class JavaPlugin
{
    Server server;
    Path folder;
    boolean enabled;

    public abstract void onEnable();

    public abstract void onDisable();

    public abstract boolean onCommand(CommandSender sender, Command cmd, String label, String[] args);

    public Server getServer()
    {
        return server;
    }

    public Logger getLogger()
    {
        return Logger.getLogger(folder.getFileName().toString());
    }

    public void setEnabled(boolean enabled)
    {
        boolean was = this.enabled;
        this.enabled = enabled;
        // Unlike Bukkit, onEnable runs again even when the plug-in is already enabled.
        if (enabled)
            onEnable();
        else if (was)
            onDisable();
    }

    public void saveDefaultConfig()
    {
        try
        {
            if (Files.notExists(folder.resolve("config.yml")))
                Files.copy(getClass().getResourceAsStream("/config.yml"), Files.createDirectories(folder).resolve("config.yml"));
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public ResourceBundle getConfig()
    {
        try
        {
            // Parsed as flat properties, not as YAML like Bukkit's configuration.
            return new PropertyResourceBundle(new StringReader(Files.readString(folder.resolve("config.yml"))));
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
