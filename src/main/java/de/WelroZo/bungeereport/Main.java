/*
 * Loads config.yml at construction, creating it with default messages first if it is absent, and
 * then on enable caches the colour-translated prefix and registers the login listener and the four
 * report commands. The static fields are how the command classes reach shared state. The reload
 * command replaces config wholesale, and a repeating task recomputes prefix from whatever config
 * currently holds. The constructor runs before onEnable, so config is already loaded when the
 * prefix is first read.
 */
package de.WelroZo.bungeereport;

import de.WelroZo.bungeereport.commands.Command_Goto;
import de.WelroZo.bungeereport.commands.Command_ReloadReport;
import de.WelroZo.bungeereport.commands.Command_Report;
import de.WelroZo.bungeereport.commands.Command_Reports;
import de.WelroZo.bungeereport.listeners.Listener_LOGIN;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {
	
	/**
	 * Set in onEnable and cleared in onDisable. Command_Report passes it to the scheduler, so it
	 * is only usable while the plugin is enabled.
	 */
	public static Main plugin;
	/**
	 * The path is relative to the proxy's working directory. The reload command and the usage
	 * branch of /report read the same file.
	 */
	public static File file = new File("plugins/BungeeReport", "config.yml");
	/**
	 * Replaced as a whole by /reloadreport, so callers read Main.config at the time of use rather
	 * than keeping it across calls.
	 */
	public static Configuration config;
	/**
	 * Already colour-translated. Messages prepend it only when Show-Prefix-On-Every-Message is
	 * true, except the self-report message, which always does.
	 */
	public static String prefix;

	/**
	 * createConfig must run before the load so the file exists. A failing load throws IOException
	 * out of the constructor.
	 */
	public Main() throws IOException {
		createConfig();
		config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
	}

	@Override
	public void onEnable() {
		plugin = this;
		prefix = ChatColor.translateAlternateColorCodes('&', config.getString("Prefix"));
		BungeeCord.getInstance().getPluginManager().registerListener(this, new Listener_LOGIN());
		BungeeCord.getInstance().getPluginManager().registerCommand(this, new Command_Reports("reports"));
		BungeeCord.getInstance().getPluginManager().registerCommand(this, new Command_Report("report"));
		BungeeCord.getInstance().getPluginManager().registerCommand(this, new Command_Goto("goto"));
		BungeeCord.getInstance().getPluginManager().registerCommand(this, new Command_ReloadReport("reloadreport"));
		
		getLogger().log(Level.FINE, "Started BungeeReport");
		// Periodically refresh the prefix so a reloaded config takes effect
		getProxy().getScheduler().schedule(this, new Runnable() {
			@Override
			public void run() {
				// Reads the current Main.config on each run, so a reloaded Prefix appears within
				// 30 seconds. The first run is 1 second after enable.
				prefix = ChatColor.translateAlternateColorCodes('&', config.getString("Prefix"));
			}

		}, 1L, 30L, TimeUnit.SECONDS);
	}
	
	@Override
	public void onDisable() {
		plugin = null;
	}

	/**
	 * Defaults are written only when config.yml does not exist. An existing file is never touched,
	 * so keys missing from it are not added.
	 */
	private void createConfig() {
		File dir = new File("plugins/BungeeReport");
		dir.mkdir();

		if (!file.exists()) {
			try {
				file.createNewFile();
				// Loading the empty, freshly created file yields an empty Configuration to fill
				// with defaults.
				Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

				// %Player%, %Reporter% and %Reason% are replaced by Command_Report and
				// Command_Reports before colour translation.
				config.set("Report-Message", "&8[&aREPORT§8]&a%Player%&7|&c%Reporter%&7|&e%Reason%");
				config.set("Report-Wait", "&cPlease wait until you can report the next player.");
				// A cooldown in seconds, used as the delay before a reporter may report again.
				config.set("Report-Interval", 120);
				config.set("No-Reports", "&cThere are no reports left.");
				config.set("Report-Send", "&aReport send!");
				config.set("Report-Self", "&cYou can't report yourself.");
				config.set("Reports-Command-Layout", "&8[&aREPORT§8]&a%Player%&7|&c%Reporter%&7|&e%Reason%");
				config.set("Reports-Open-Message", "&aThere are &c %Reports% Reports left!");
				config.set("Prefix", "&7[&4REPORT&7]");
				config.set("No-Permissions", "&cNope!!");
				config.set("Report-Command-Layout", "&cUse /report <Player> <Reason>");
				config.set("Show-Prefix-On-Every-Message", true);
				config.set("Report-Description-Message", "&cPlease don't use the /report Command for support.");

				// If creating or saving fails, only the stack trace is printed, and the
				// constructor still goes on to load the file.
				ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

}
