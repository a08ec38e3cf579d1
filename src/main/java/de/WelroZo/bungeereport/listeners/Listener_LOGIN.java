/*
 * Notifies staff who log in to the proxy how many reports are open, using the configured
 * Reports-Open-Message with its & color codes translated.
 */
package de.WelroZo.bungeereport.listeners;

import de.WelroZo.bungeereport.Main;
import de.WelroZo.bungeereport.commands.Command_Report;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

public class Listener_LOGIN implements Listener{
	
	@EventHandler
	   public void onPlayerJoin(PostLoginEvent e) {
		
		ProxiedPlayer p = e.getPlayer();
		
		// Players without the permission, and logins while no reports are held, get no message at
		// all.
		if(p.hasPermission("bungeereport.see") && Command_Report.reports.size() != 0) {
			
		Configuration config = Main.config;
		
		// Both branches send the same text and differ only by the leading Main.prefix; with three
		// reports, %Reports% becomes 3.
		if(Main.config.getBoolean("Show-Prefix-On-Every-Message")) {
			
			p.sendMessage(Main.prefix + (ChatColor.translateAlternateColorCodes('&', config.getString("Reports-Open-Message")).replace("%Reports%", String.valueOf(Command_Report.reports.size()))));
		
		} else {
		
			p.sendMessage((ChatColor.translateAlternateColorCodes('&', config.getString("Reports-Open-Message")).replace("%Reports%", String.valueOf(Command_Report.reports.size()))));
		
			}
		}			
		}
	}
