/*
 * Runs the plug-in end to end in one JVM: run starts a local ad service on a free port, points
 * config.yml at it, boots the stub server with two players, ticks it and issues adstats, and
 * returns all printed output for the tests to match.
 */
package com.alvara.adbolt.adbolt;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.logging.*;

import com.alvara.adbolt.adservice.AdService;
import org.bukkit.plugin.java.Server;
import org.junit.Test;

public class AdboltTest
{
    private String run(String serverId, String ads, int ticks) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(System.out);
        // Built after setErr because ConsoleHandler binds to System.err when it is created, so log
        // lines also land in the captured buffer.
        Logger.getLogger("adbolt").addHandler(new ConsoleHandler());
        Path plugins = Files.createTempDirectory(Path.of("target"), "plugins");
        if (ads != null)
            Files.writeString(plugins.resolve("ads"), ads);
        int port = AdService.start("0", plugins + "/ads", "myserver").getAddress().getPort();
        Files.writeString(Files.createDirectories(plugins.resolve("adbolt")).resolve("config.yml"),
                "server-id: " + serverId + "\nad-server: http://127.0.0.1:" + port);
        // The config must be written first, because constructing the server already enables the
        // plug-in.
        Server server = new Server(plugins);
        server.command("join bob");
        server.command("join eve adbolt.exempt");
        for (int i = 0; i < ticks; i++)
            server.tick();
        server.command("adstats");
        return out.toString();
    }

    @Test
    public void adsReachPlayersWithoutExemptOnTheTimerAndAdstatsCountsThem() throws Exception
    {
        for (int ticks : new int[] {599, 1799})
            assertTrue(run("myserver", "Ad 1\nAd 2", ticks).contains("Ads shown: " + (ticks < 600 ? 0 : 1)));
        String out = run("myserver", "Ad 1\nAd 2", 1800);
        assertTrue(out.matches("(?s).*initialization successful.*bob: Ad 1.*bob: Ad 2.*Ads shown: 2, players reached: 2.*"));
        assertFalse(out.contains("eve:"));
    }

    @Test
    public void refusalsLeaveAdboltDisabled() throws Exception
    {
        // With no ads file, the service's read of the ads fails before any branch, so even verify
        // requests get success false and both runs should end disabled.
        String out = run("", "Ad", 1800) + run("myserver", null, 1800);
        assertTrue(out.matches("(?s).*Please set your server-id.*has been disabled.*Adbolt server error.*has been disabled.*"));
    }
}
