// Stand-in for the BungeeCord proxy, which no registry serves. It loads the plug-ins in plugins/ through the real
// API's PluginManager; players and servers are only names typed on standard input, and what they receive is printed.
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

	private final Logger logger = Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager = new PluginManager(this);
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<String, ProxiedPlayer>();
	private final Map<String, List<String>> received = new ConcurrentHashMap<String, List<String>>();
	private final CommandSender console = standIn(new Named("CONSOLE", null, null), CommandSender.class);
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "Scheduler");
		thread.setDaemon(true);
		return thread;
	});
	private final TaskScheduler scheduler = standIn((self, method, args) -> {
		if (!method.getName().equals("schedule")) throw unsupported();
		if (args.length == 4) {
			// The plugin in args[0] is ignored and null is returned, where BungeeCord records the
			// task under its plugin and returns a ScheduledTask.
			executor.schedule((Runnable) args[1], (Long) args[2], (TimeUnit) args[3]);
		} else {
			executor.scheduleAtFixedRate((Runnable) args[1], (Long) args[2], (Long) args[3], (TimeUnit) args[4]);
		}
		return null;
	}, TaskScheduler.class);
	private final ProxyConfig config = standIn((self, method, args) -> {
		if (!method.getName().equals("isLogCommands")) throw unsupported();
		// Always false, where BungeeCord reads log_commands from its config.yml.
		return false;
	}, ProxyConfig.class);

	/**
	 * Loads and enables every plug-in in plugins/, as the proxy does when it starts.
	 */
	public static BungeeCord start() {
		BungeeCord proxy = new BungeeCord();
		ProxyServer.setInstance(proxy);
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		return proxy;
	}

	public static void main(String[] args) throws IOException {
		BungeeCord proxy = start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			proxy.line(line);
		}
	}

	/**
	 * One line of input: "join <name> <server> [permission ...]", "<name> /<command> [args ...]" or
	 * "/<command> [args ...]" for the console.
	 */
	public void line(String line) {
		String[] words = line.split(" ");
		if (words[0].equals("join")) {
			ProxiedPlayer player = standIn(new Named(words[1], Arrays.asList(words).subList(3, words.length), server(words[2])), ProxiedPlayer.class);
			players.put(words[1], player);
			pluginManager.callEvent(new PostLoginEvent(player, player.getServer().getInfo(), (result, error) -> {}));
		} else if (line.startsWith("/")) {
			pluginManager.dispatchCommand(console, line.substring(1));
		} else {
			pluginManager.dispatchCommand(players.get(words[0]), line.substring(words[0].length() + 2));
		}
	}

	/**
	 * Every message the player (or CONSOLE) has received, as printed.
	 */
	public List<String> received(String name) {
		return received.getOrDefault(name, Collections.<String>emptyList());
	}

	private Server server(String name) {
		Named named = new Named(name, null, null);
		named.server = standIn(named, Server.class, ServerInfo.class);
		return (Server) named.server;
	}

	@SuppressWarnings("unchecked")
	private static <T> T standIn(InvocationHandler handler, Class<T> type, Class<?>... more) {
		Class<?>[] types = Arrays.copyOf(more, more.length + 1);
		types[more.length] = type;
		return (T) Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), types, handler);
	}

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("not in the stand-in proxy");
	}

	/**
	 * A player, the console or a server: a name that answers the members called on it.
	 */
	private class Named implements InvocationHandler {
		private final String name;
		/** null for the console and servers, which hold every permission */
		private final Collection<String> permissions;
		private Object server;

		Named(String name, Collection<String> permissions, Object server) {
			this.name = name;
			this.permissions = permissions;
			this.server = server;
		}

		@Override
		public Object invoke(Object self, Method method, Object[] args) {
			switch (method.getName()) {
			case "getName":
			case "toString":
				return name;
			case "hashCode":
				return System.identityHashCode(self);
			case "equals":
				return self == args[0];
			case "hasPermission":
				return permissions == null || permissions.contains(args[0]);
			case "getServer":
			case "getInfo":
				return server;
			case "connect":
				// The new server is set at once, without the asynchronous connection and
				// ServerConnectEvent that BungeeCord goes through, and getServer then returns this
				// object, which is both Server and ServerInfo.
				server = args[0];
				System.out.println(name + " -> " + server);
				return null;
			case "sendMessage":
				String text = args[0] instanceof String ? (String) args[0] : ((BaseComponent) args[0]).toLegacyText();
				if (args[0] instanceof BaseComponent && ((BaseComponent) args[0]).getClickEvent() != null) {
					text += " [click: " + ((BaseComponent) args[0]).getClickEvent().getValue() + "]";
				}
				received.computeIfAbsent(name, key -> new CopyOnWriteArrayList<String>()).add(text);
				System.out.println(name + " <- " + text);
				return null;
			}
			throw unsupported();
		}
	}

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return players.values();
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name);
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public ProxyConfig getConfig() {
		return config;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty, where BungeeCord reads disabled_commands from its config.yml.
		return Collections.emptyList();
	}

	/** The stand-in has no translations: the key itself is the text. */
	@Override
	public String getTranslation(String name, Object... args) {
		return name;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public File getPluginsFolder() {
		return new File("plugins");
	}

	// Not called by the plug-in or the API on its way.
	public String getName() { throw unsupported(); }
	public String getVersion() { throw unsupported(); }
	public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported(); }
	public Map<String, ServerInfo> getServers() { throw unsupported(); }
	public ServerInfo getServerInfo(String name) { throw unsupported(); }
	public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
	public ReconnectHandler getReconnectHandler() { throw unsupported(); }
	public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
	public void stop() { throw unsupported(); }
	public void stop(String reason) { throw unsupported(); }
	public void registerChannel(String channel) { throw unsupported(); }
	public void unregisterChannel(String channel) { throw unsupported(); }
	public Collection<String> getChannels() { throw unsupported(); }
	public String getGameVersion() { throw unsupported(); }
	public int getProtocolVersion() { throw unsupported(); }
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
	public int getOnlineCount() { throw unsupported(); }
	public void broadcast(String message) { throw unsupported(); }
	public void broadcast(BaseComponent... message) { throw unsupported(); }
	public void broadcast(BaseComponent message) { throw unsupported(); }
	public Collection<ProxiedPlayer> matchPlayer(String match) { throw unsupported(); }
	public Title createTitle() { throw unsupported(); }
	public Unsafe unsafe() { throw unsupported(); }
}
