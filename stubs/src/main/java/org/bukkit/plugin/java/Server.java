// Stand-in for a Bukkit server: runs the plug-in that plugin.yml names, all on one thread.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Path;
import java.util.*;

import org.bukkit.command.*;
import org.bukkit.entity.Player;

public class Server
{
    private final List<Runnable> tasks = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    private final JavaPlugin plugin;
    private long ticks;

    public Server(Path plugins) throws Exception
    {
        ResourceBundle yml = new PropertyResourceBundle(Server.class.getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName(yml.getString("main")).getConstructor().newInstance();
        plugin.server = this;
        plugin.folder = plugins.resolve(yml.getString("name"));
        plugin.setEnabled(true);
    }

    public Server getScheduler()
    {
        return this;
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period)
    {
        long first = ticks + delay;
        tasks.add(() ->
        {
            if (ticks >= first && (ticks - first) % period == 0)
                task.run();
        });
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task)
    {
        // Runs the task before returning, where Bukkit would only schedule it.
        task.run();
    }

    public List<Player> getOnlinePlayers()
    {
        return players;
    }

    public void tick()
    {
        ticks++;
        tasks.forEach(Runnable::run);
    }

    public void command(String line)
    {
        String[] words = line.split(" ");
        if (words[0].equals("join") && words.length > 1)
            players.add(new Player(words[1], List.of(words).subList(2, words.length)));
        else if (plugin.enabled)
            plugin.onCommand(System.out::println, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public static void main(String[] args) throws Exception
    {
        Server server = new Server(Path.of("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = ""; !line.equals("stop"); Thread.sleep(50))
        {
            server.tick();
            if (in.ready() && !(line = in.readLine()).equals("stop"))
                server.command(line);
        }
        server.plugin.setEnabled(false);
    }
}
