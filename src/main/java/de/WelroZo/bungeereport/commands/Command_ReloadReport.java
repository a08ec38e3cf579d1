/*
 * Rereads config.yml into Main.config for senders holding bungeereport.admin and sends everyone
 * else the No-Permissions message. Commands read Main.config on each call, so new message texts
 * apply immediately, while the cached prefix waits for Main's timer.
 */
package de.WelroZo.bungeereport.commands;

import de.WelroZo.bungeereport.Main;

import java.io.IOException;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Command_ReloadReport extends Command{

	public Command_ReloadReport(String name) {
		super(name);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		// There is no ProxiedPlayer check, so the console can reload as well.
		if(sender.hasPermission("bungeereport.admin")) {
			// Only the configuration object is replaced; the cached prefix follows through Main's
			// 30 s task. If the file can't be read, the previous configuration stays.
			try {
				Main.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(Main.file);
				// The confirmation is sent without the prefix and is skipped if the load throws.
				sender.sendMessage("§cSuccesfully reloaded the config!");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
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
	}

	
	
}
