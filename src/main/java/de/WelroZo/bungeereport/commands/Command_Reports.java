/*
 * Shows pending reports to players holding bungeereport.reports, one clickable line per reported
 * player built from Reports-Command-Layout, or the No-Reports message when there are none. It only
 * reads Command_Report's static reports and reasons maps. Entries stay there until /goto removes
 * them or a new report for the same player replaces them. Players without the permission get
 * No-Permissions, and console senders are refused.
 */
package de.WelroZo.bungeereport.commands;

import de.WelroZo.bungeereport.Main;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;

public class Command_Reports extends Command{
	
	public Command_Reports(String name) {
		super(name);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if(sender instanceof ProxiedPlayer) {
			ProxiedPlayer p = (ProxiedPlayer) sender;
			if(p.hasPermission("bungeereport.reports")) {
				
				// An empty map selects the No-Reports message instead of the listing.
				if(Command_Report.reports.size() != 0) {
				// Lines follow HashMap key order, not the order the reports were made.
				for(ProxiedPlayer rep : Command_Report.reports.keySet()) {
					String reportMessage;
					Configuration config = Main.config;
	                if(Main.config.getBoolean("Show-Prefix-On-Every-Message")) {
		                   // %Reporter% is filled with the stored reporter's toString() and
		                   // %Reason% with the reason, including its leading space. Colour codes
		                   // are translated after substitution.
		                   reportMessage = Main.prefix + ChatColor.translateAlternateColorCodes('&', config.getString("Reports-Command-Layout").replace("%Player%", rep.getName()).replace("%Reporter%", Command_Report.reports.get(rep).toString()).replace("%Reason%", Command_Report.reasons.get(rep)));
		                   TextComponent message = new TextComponent(reportMessage);
		                   // Clicking a line runs /goto, which also removes that entry from both
		                   // maps.
		                   message.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/goto " + rep.getName()));
	                   p.sendMessage(message);
	                } else {
	                	reportMessage = ChatColor.translateAlternateColorCodes('&', config.getString("Reports-Command-Layout").replace("%Player%", rep.getName()).replace("%Reporter%", Command_Report.reports.get(rep).toString()).replace("%Reason%", Command_Report.reasons.get(rep)));
	                	TextComponent message = new TextComponent(reportMessage);
	                	message.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/goto " + rep.getName()));
	                	p.sendMessage(message);
	                }
				}
				} else {
					String reportedMessage;
	                Configuration config = Main.config;
	                if(Main.config.getBoolean("Show-Prefix-On-Every-Message")) {
	                    reportedMessage = Main.prefix + ChatColor.translateAlternateColorCodes('&', config.getString("No-Reports"));
	                    p.sendMessage(reportedMessage);
	                }else {
	                	reportedMessage = ChatColor.translateAlternateColorCodes('&', config.getString("No-Reports"));
	                	p.sendMessage(reportedMessage);
	                }
				}
				
			} else {
                // The No-Permissions reply gets the prefix only when Show-Prefix-On-Every-Message
                // is true.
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
			// Only players may list reports.
			sender.sendMessage("You are not a player!");
		}
	}
	
}
