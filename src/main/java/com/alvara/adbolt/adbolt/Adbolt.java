/*
 * Connects the server to an ad service over HTTP and broadcasts the ads it returns to players. On
 * enable, the server-id from the config is verified against the service. On success, the id the
 * service returns is stored and a repeating async task starts; each run requests an ad and sends
 * it to every online player without the adbolt.exempt permission. The "adstats" command fetches
 * stats the same way. All requests use urlBase, and the ad and stats requests also need id, which
 * only a successful verifyServerId sets.
 */
package com.alvara.adbolt.adbolt;

import com.goebl.david.Webb;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class Adbolt extends JavaPlugin
{
    /**
     * storedId is the raw config value and is sent only to the verify endpoint; id holds the
     * service's reply and is used for all later requests.
     */
    private String storedId;
    private String id;
    private String urlBase;
    /**
     * These delays are in seconds and are multiplied by 20 when scheduling, so 30 becomes 600
     * ticks and 60 becomes 1200.
     */
    private final long START_AD_DELAY = 30L;
    private final long AD_DELAY = 60L;

    public void onEnable()
    {

        // Create the config if needed.
        this.saveDefaultConfig();

        storedId = this.getConfig().getString("server-id"); // Retrieve the server-id from the config.
        urlBase = this.getConfig().getString("ad-server"); // Retrieve the ad service's address.

        getLogger().info("Attempting to contact adbolt servers..."); // Inform user of attempt.

        // Ads are scheduled only on successful verification; every failure path in verifyServerId
        // has already disabled the plugin.
        if(this.verifyServerId()) // Verify we have a valid server-id.
        {
            // Schedule first ad in 30 seconds, then one every 60 seconds (20 ticks per second).
            getServer().getScheduler().runTaskTimerAsynchronously(this, new Runnable()
            {
                @Override
                public void run()
                {
                    displayAd();
                }
            }, START_AD_DELAY * 20, AD_DELAY * 20);
        }
    }

    /**
     * Posts id and the non-exempt player count and returns "contents" when "success" is true,
     * otherwise a fixed fallback text.
     */
    private String getStats()
    {
        Webb webb = Webb.create();
        JSONObject stats = webb.post(urlBase+"/publisher/adstats.php")
            .param("serverid", id)
            .param("players", this.getPlayerCount())
            .ensureSuccess()
            .asJsonObject()
            .getBody();


        boolean success = false;
        String message = "";
        try
        {
            // If "success" parses as true but "contents" is missing, success stays true and an
            // empty string is returned.
            success = stats.getBoolean("success");
            message = stats.getString("contents");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if(success)
        {
            return message;
        }
        else
        {
            return "Unable to get stats.";
        }
    }

    private void displayAd()
    {
        JSONObject ad = this.requestAd();

        // Were we able to get an ad?
        boolean success = false;
        String message = "";
        try
        {
            // The same read order applies here: a true "success" with no "contents" broadcasts an
            // empty message, and a missing "success" logs an empty line.
            success = ad.getBoolean("success");
            message = ad.getString("contents");
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        // Play ad!!
        if(success)
        {
            for(Player player : getServer().getOnlinePlayers())
            {
                // This uses the same exemption test as getPlayerCount, so the count sent with the
                // request matches the recipients when nothing changes in between.
                if(player.isOnline() && !player.hasPermission("adbolt.exempt"))
                    player.sendMessage(message);
            }
            getLogger().info("Ad Broadcasted: " + message);
        }
        else
            getLogger().info(message);
    }
	
    private JSONObject requestAd()
    {
        // Retrieve ad.
        Webb webb = Webb.create();
        return webb.post(urlBase+"/publisher/request.php")
                .param("serverid", id)
                .param("players", this.getPlayerCount())
                .ensureSuccess()
                .asJsonObject()
                .getBody();

    }

    /**
     * Counts online players lacking adbolt.exempt; for example, 5 online with 2 exempt gives 3.
     */
    private int getPlayerCount()
    {
        int players = 0;
        for(Player player : getServer().getOnlinePlayers())
        {
            if(player.isOnline() && !player.hasPermission("adbolt.exempt"))
                players++;
        }

        return players;
    }

    public void onDisable()
    {
        getLogger().info("adbolt has been disabled.");
    }
	
    public boolean onCommand(CommandSender sender, Command cmd, String label,String[] args)
    {
        if (cmd.getName().equalsIgnoreCase("adstats"))
        {
            // The stats request runs on an async task, so the sender gets the reply only once the
            // HTTP call finishes.
            getServer().getScheduler().runTaskAsynchronously(this, () -> sender.sendMessage(this.getStats()));

            return true;
        } else
        {
            return false;
        }
    }

    private boolean verifyServerId()
    {
        // Get the resource.
        Webb webb = Webb.create();
        JSONObject reply = webb.post(urlBase+"/publisher/verify.php")
                        .param("serverid", storedId)
                        .ensureSuccess()
                        .asJsonObject()
                        .getBody();

        try
        {
            // The "-1" contents value is treated as a service-side error, and any other failure as
            // a missing or wrong server-id; both disable the plugin.
            if(reply.getBoolean("success"))
            {
                // Everything arranged
                getLogger().info("Adbolt initialization successful.");
                id = reply.getString("contents");
                return true;
            }
            else if(reply.getString("contents").equals("-1"))
            {
                getLogger().info("Adbolt server error :(");
                this.setEnabled(false);
            }
            else
            {
                getLogger().info("Error: Please set your server-id in plugins/adbolt/config.yml");
                this.setEnabled(false);
            }
        }
        catch(JSONException e)
        {
            // A reply without the expected keys also disables the plugin rather than leaving it
            // running unverified.
            e.printStackTrace();
            this.setEnabled(false);
        }

        return false;
    }
}
