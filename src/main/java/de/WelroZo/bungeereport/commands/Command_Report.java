/*
 * Handles /report <player> <reason…>. It checks the reporter's cooldown, resolves the target, and
 * rejects self-reports and targets holding bungeereport.bypass. On success it confirms to the
 * reporter, broadcasts a clickable line to every player with bungeereport.see, and records the
 * report in the static maps. Command_Reports lists those maps and Command_Goto clears them. A
 * scheduled task lifts the reporter's cooldown after Report-Interval seconds, and only one report
 * per reported player is kept.
 */
package de.WelroZo.bungeereport.commands;

import de.WelroZo.bungeereport.Main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Command_Report extends Command{

	/**
	 * Holds a reporter from the moment a report is sent until Report-Interval seconds later.
	 * Synchronized, as the scheduler's thread removes from it while commands add.
	 */
	private List<ProxiedPlayer> hasReported = Collections.synchronizedList(new ArrayList<ProxiedPlayer>());
	/**
	 * Keyed by reported player, with the reporter as value. A second report of the same player
	 * overwrites the first reporter and reason.
	 */
	public static HashMap<ProxiedPlayer, ProxiedPlayer> reports = new HashMap<ProxiedPlayer, ProxiedPlayer>();
	/**
	 * Uses the same keys as reports. The value is the joined reason, which starts with a space.
	 */
	public static HashMap<ProxiedPlayer, String> reasons = new HashMap<ProxiedPlayer, String>();

	public Command_Report(String name) {
		super(name);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (sender instanceof ProxiedPlayer) {
			ProxiedPlayer player = (ProxiedPlayer) sender;
			// At least a target and one reason word are needed. For example, "/report Steve" alone
			// falls through to the usage message.
			if (args.length > 1) {
				// Holders of bungeereport.timebypass skip this check but are still added to
				// hasReported below.
				if (hasReported.contains(player) && !player.hasPermission("bungeereport.timebypass")) {
					String reportedMessage;
					Configuration config = Main.config;
					if (Main.config.getBoolean("Show-Prefix-On-Every-Message")) {
						reportedMessage = Main.prefix + ChatColor.translateAlternateColorCodes('&',
								config.getString("Report-Wait"));
						player.sendMessage(reportedMessage);
					} else {
						reportedMessage = ChatColor.translateAlternateColorCodes('&',
								config.getString("Report-Wait"));
						player.sendMessage(reportedMessage);
					}
				} else {
					ProxiedPlayer reportedPlayer = BungeeCord.getInstance().getPlayer(args[0]);
					// An unknown target returns with no message and without starting a cooldown.
					if(reportedPlayer == null) return;
					// Players are compared by name. The self-report reply always carries the
					// prefix, whatever the config flag says.
					if (player.getName().equals(reportedPlayer.getName())) {
						String reportedMessage;
						reportedMessage = Main.prefix + ChatColor.translateAlternateColorCodes('&',
								Main.config.getString("Report-Self"));
						player.sendMessage(reportedMessage);
					} else {
						// A protected target produces the No-Permissions reply. No report is
						// stored and no cooldown starts.
						if (reportedPlayer.hasPermission("bungeereport.bypass")) {
							String msg;
							Configuration config = Main.config;
							if (Main.config.getBoolean("Show-Prefix-On-Every-Message")) {
								msg = Main.prefix + ChatColor.translateAlternateColorCodes('&',
										config.getString("No-Permissions"));
								sender.sendMessage(msg);
							} else {
								msg = ChatColor.translateAlternateColorCodes('&',
										config.getString("No-Permissions"));
								sender.sendMessage(msg);
							}
						} else {
							String m = "";
							// Joins args[1] onward, each preceded by a space. For example,
							// {"Steve","uses","fly"} gives " uses fly".
							for (int i = 1; i < args.length; i++) {
								m = m + " " + args[i];
							}
							String s = m;
							String reportsend;
							if (Main.config.getBoolean("Show-Prefix-On-Every-Message")) {
								reportsend = Main.prefix + ChatColor.translateAlternateColorCodes('&',
										Main.config.getString("Report-Send"));
								player.sendMessage(reportsend);
								// The cooldown begins as soon as the confirmation is sent, in
								// either prefix branch.
								hasReported.add(player);
							} else {
								reportsend = ChatColor.translateAlternateColorCodes('&',
										Main.config.getString("Report-Send"));
								player.sendMessage(reportsend);
								hasReported.add(player);
							}
							String msg;
							if (Main.config.getBoolean("Show-Prefix-On-Every-Message")) {
								msg = Main.prefix + ChatColor.translateAlternateColorCodes('&',
										Main.config.getString("Report-Description-Message"));
								sender.sendMessage(msg);
							} else {
								msg = ChatColor.translateAlternateColorCodes('&',
										Main.config.getString("Report-Description-Message"));
								sender.sendMessage(msg);
							}
							// Sent to every online player with bungeereport.see. Clicking the line
							// runs /goto on the reported player.
							BungeeCord.getInstance().getPlayers().forEach(teamPlayer -> {
								if (teamPlayer.hasPermission("bungeereport.see")) {
									String reportMessage;
									Configuration config = Main.config;
									if (Main.config.getBoolean("Show-Prefix-On-Every-Message")) {
										// Placeholders are substituted before colour translation,
										// so '&' codes typed in a reason are translated too.
										reportMessage = Main.prefix + ChatColor.translateAlternateColorCodes('&',
												config.getString("Report-Message")
														.replace("%Player%", reportedPlayer.getName())
														.replace("%Reporter%", player.getName()).replace("%Reason%", s));
										TextComponent message = new TextComponent(reportMessage);
										message.setClickEvent(
												new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/goto " + reportedPlayer.getName()));
										teamPlayer.sendMessage(message);
									} else {
										reportMessage = ChatColor.translateAlternateColorCodes('&',
												config.getString("Report-Message")
														.replace("%Player%", reportedPlayer.getName())
														.replace("%Reporter%", player.getName()).replace("%Reason%", s));
										TextComponent message = new TextComponent(reportMessage);
										message.setClickEvent(
												new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/goto " + reportedPlayer.getName()));
										teamPlayer.sendMessage(message);
									}
								}
							});
							// Report-Interval is read once here, so a later reload does not change
							// timers that are already scheduled.
							Configuration config = Main.config;
							reports.put(reportedPlayer, player);
							reasons.put(reportedPlayer, m);
							// Lift the reporter's cooldown after the configured interval
							BungeeCord.getInstance().getScheduler().schedule(Main.plugin, new Runnable() {
								@Override
								public void run() {
									// Runs on the scheduler's thread, which is why hasReported is
									// a synchronized list. remove drops one occurrence of the
									// player.
									if (hasReported.contains(player))
										hasReported.remove(player);
								}

							}, config.getInt("Report-Interval"), TimeUnit.SECONDS);
						}
					}
				}
			} else {
				// The usage branch rereads config.yml from disk for the layout text but takes the
				// prefix flag from Main.config. If the read fails, no message is sent.
				try {
					Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(Main.file);
					String reportedMessage;
					if (Main.config.getBoolean("Show-Prefix-On-Every-Message")) {
						reportedMessage = Main.prefix + ChatColor.translateAlternateColorCodes('&',
								config.getString("Report-Command-Layout"));
						player.sendMessage(reportedMessage);
					} else {
						reportedMessage = ChatColor.translateAlternateColorCodes('&',
								config.getString("Report-Command-Layout"));
						player.sendMessage(reportedMessage);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Console senders cannot report because a reporter player is required.
			sender.sendMessage("You are not a player!");
		}
	}
	
	

}
