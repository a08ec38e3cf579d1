/*
 * Lets a player with bungeereport.goto connect to the server that a named online player is on, and
 * then drops that player's entry from Command_Report's reports and reasons maps. The clickable
 * report lines send this command, so following a report also marks it handled in /reports. Anyone
 * without the permission gets the No-Permissions message, and console senders are refused.
 */
package de.WelroZo.bungeereport.commands;

import de.WelroZo.bungeereport.Main;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;

public class Command_Goto extends Command{

	public Command_Goto(String name) {
		super(name);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if(sender instanceof ProxiedPlayer) {
			ProxiedPlayer p = (ProxiedPlayer) sender;
			if(p.hasPermission("bungeereport.goto")) {
				
				if(args.length == 1) {
					String name = args[0];
					ProxiedPlayer toGo = BungeeCord.getInstance().getPlayer(name);
					// An unknown or offline name ends the command silently, leaving any report
					// entry in place.
					if(toGo == null) return;
					ServerInfo si = toGo.getServer().getInfo();
					p.connect(si);
					// The entries are removed as soon as the connect is requested, whether or not
					// the connection succeeds.
					if(Command_Report.reports.containsKey(toGo)) Command_Report.reports.remove(toGo);
					if(Command_Report.reasons.containsKey(toGo)) Command_Report.reasons.remove(toGo);
				} else {
					p.sendMessage(Main.prefix + "§c/goto <Player>");
				}
				
			} else {
				// The prefix is added only when Show-Prefix-On-Every-Message is true.
				String msg;
				Configuration config = Main.config;
				if(Main.config.getBoolean("Show-Prefix-On-Every-Message")) {
					msg = Main.prefix + ChatColor.translateAlternateColorCodes('&',config.getString("No-Permissions"));
					sender.sendMessage(msg);
				}else {
					msg = ChatColor.translateAlternateColorCodes('&',config.getString("No-Permissions"));
					sender.sendMessage(msg);
				}
			}
		}else {
			sender.sendMessage("You are not a player!");
		}
	}

	
	
}
