// Stand-in for the Adbolt ad service.
package com.alvara.adbolt.adservice;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

import com.sun.net.httpserver.*;
import org.json.JSONObject;

public record AdService(Path adsFile, List<String> serverIds, int[] counts) implements HttpHandler
{
    public static HttpServer start(String... args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/publisher/", new AdService(Path.of(args[1]), List.of(args).subList(2, args.length), new int[2]));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        start(args);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        ResourceBundle form = new PropertyResourceBundle(new StringReader(new String(exchange.getRequestBody().readAllBytes()).replace('&', '\n')));
        String id = form.getString("serverid");
        String page = exchange.getRequestURI().getPath();
        boolean verify = page.endsWith("/verify.php");
        boolean success = verify ? serverIds.contains(id) : id.matches("[1-9]\\d{0,8}") && Integer.parseInt(id) <= serverIds.size();
        String contents = "Unknown server-id.";
        try
        {
            List<String> ads = Files.readAllLines(adsFile);
            if (success && verify)
                contents = "" + (serverIds.indexOf(id) + 1);
            else if (success && page.endsWith("/request.php"))
            {
                contents = ads.get(counts[0]++ % ads.size());
                counts[1] += Integer.parseInt(form.getString("players"));
            }
            else if (success)
                contents = "Ads shown: " + counts[0] + ", players reached: " + counts[1];
        }
        catch (IOException e)
        {
            success = false;
            contents = "-1";
        }
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write(new JSONObject().put("success", success).put("contents", contents).toString().getBytes("UTF-8"));
        exchange.close();
    }
}
