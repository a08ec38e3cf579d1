/*
 * Runs the packaged plug-in end to end: start copies the jar into plugins/, deletes config.yml so
 * the plug-in writes its defaults, starts one proxy and logs Admin in. Each test then types join
 * and command lines through type or join and compares the messages each player's name collected on
 * the proxy. The proxy, its players, the open reports and config.yml persist from test to test.
 * The two @Order tests run first, and JUnit 5 runs the tests without @Order after them.
 */
package de.WelroZo.bungeereport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The packaged plug-in, loaded from plugins/ (Failsafe runs in target/it) by the stand-in proxy as the proxy loads
 * it. One proxy serves every test, so each test has players of its own; start and login come first, while no report
 * is open.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BungeeReportIT {

	/**
	 * The default Prefix from config.yml, written with § in place of each &, as it appears in
	 * received messages.
	 */
	static final String PREFIX = "§7[§4REPORT§7]";
	/**
	 * What a player gets when a command is refused, for example for a missing permission.
	 */
	static final String NOPE = PREFIX + "§cNope!!";
	static final String SENT = PREFIX + "§aReport send!";
	static final String DESCRIPTION = PREFIX + "§cPlease don't use the /report Command for support.";
	/**
	 * Deleted before the proxy starts and edited by reload, so every test sees the file the
	 * plug-in wrote.
	 */
	static final File CONFIG = new File("plugins/BungeeReport", "config.yml");
	/**
	 * Started once in start and never stopped.
	 */
	static BungeeCord proxy;

	@BeforeAll
	static void start() throws IOException {
		Files.createDirectories(Paths.get("plugins"));
		// REPLACE_EXISTING lets a rerun overwrite the jar a previous run copied.
		Files.copy(Paths.get("../BungeeReport.jar"), Paths.get("plugins/BungeeReport.jar"), StandardCopyOption.REPLACE_EXISTING);
		// Without this, a config.yml left by an earlier run would hide the defaults that the first
		// test checks.
		Files.deleteIfExists(CONFIG.toPath());
		proxy = BungeeCord.start();
		// Admin holds bungeereport.admin, which reload needs to run /reloadreport.
		join("Admin lobby bungeereport.admin");
	}

	static void type(String... lines) {
		for (String line : lines) {
			proxy.line(line);
		}
	}

	/** Logs a player in and forgets what the login told it. */
	static void join(String line) {
		proxy.line("join " + line);
		// The first word is the player name, e.g. "Admin" from "Admin lobby bungeereport.admin";
		// clearing that name's list lets later asserts see only replies to commands.
		proxy.received(line.split(" ")[0]).clear();
	}

	static String reportLine(String player, String reporter, String reason) {
		// The reason carries a leading space, as the tests pass it; e.g. ("Reported", "Reporter",
		// " flying fast") gives "§f" + PREFIX + "§8[§aREPORT§8]§aReported§7|§cReporter§7|§e flying
		// fast [click: /goto Reported]".
		return "§f" + PREFIX + "§8[§aREPORT§8]§a" + player + "§7|§c" + reporter + "§7|§e" + reason + " [click: /goto " + player + "]";
	}

	/** Replaces text in config.yml and has an admin run /reloadreport. */
	static void reload(String from, String to) throws IOException {
		String text = new String(Files.readAllBytes(CONFIG.toPath()), UTF_8);
		// A from that is not in the file leaves it unchanged without any error.
		Files.write(CONFIG.toPath(), text.replace(from, to).getBytes(UTF_8));
		type("Admin /reloadreport");
	}

	@Test
	@Order(1)
	void startWritesTheDefaultsAndEveryCommandAnswers() throws IOException {
		Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(CONFIG);
		assertEquals("&7[&4REPORT&7]", config.getString("Prefix"));
		assertEquals(120, config.getInt("Report-Interval"));
		assertTrue(config.getBoolean("Show-Prefix-On-Every-Message"));

		// Needs to run before any report exists: /reports must answer that none are left, /report
		// with only a target gets the usage line, and /reloadreport without bungeereport.admin
		// gets NOPE.
		type("join Start lobby bungeereport.see bungeereport.reports bungeereport.goto",
				"Start /reports", "Start /report Someone", "Start /goto", "Start /reloadreport");
		assertEquals(Arrays.asList(PREFIX + "§cThere are no reports left.", PREFIX + "§cUse /report <Player> <Reason>",
				PREFIX + "§c/goto <Player>", NOPE), proxy.received("Start"));
	}

	@Test
	@Order(2)
	void loginTellsOnlySeersOfTheOpenReports() {
		// Login3 joins while one report is open and holds bungeereport.see, unlike Login4.
		type("join Login1 lobby", "join Login2 lobby", "Login1 /report Login2 cheating",
				"join Login3 lobby bungeereport.see", "join Login4 lobby");
		assertEquals(Collections.singletonList(PREFIX + "§aThere are §c 1 Reports left!"), proxy.received("Login3"));
		assertEquals(Collections.emptyList(), proxy.received("Login4"));
	}

	@Test
	void reportReachesEverySeer() {
		join("Reporter lobby");
		join("Reported survival");
		join("Seer lobby bungeereport.see");
		join("Other lobby");
		type("Reporter /report Reported flying fast");
		assertEquals(Arrays.asList(SENT, DESCRIPTION), proxy.received("Reporter"));
		assertEquals(Collections.singletonList(reportLine("Reported", "Reporter", " flying fast")), proxy.received("Seer"));
		assertEquals(Collections.emptyList(), proxy.received("Other"));
	}

	@Test
	void reportsListsTheOpenReports() {
		join("Lister lobby bungeereport.reports");
		// contains rather than equals, because reports from other tests may still be open.
		type("join Listed1 lobby", "join Listed2 lobby", "Listed1 /report Listed2 spam", "Lister /reports");
		assertTrue(proxy.received("Lister").contains(reportLine("Listed2", "Listed1", " spam")));
	}

	@Test
	void gotoMovesToTheReportedPlayerAndClosesTheReport() {
		join("Goer lobby bungeereport.goto bungeereport.reports");
		type("join Gone1 lobby", "join Gone2 survival", "Gone1 /report Gone2 spam", "Goer /goto Gone2", "Goer /reports");
		assertEquals("survival", proxy.getPlayer("Goer").getServer().getInfo().getName());
		// The report on Gone2 must be gone from the /reports answer after /goto.
		assertFalse(proxy.received("Goer").contains(reportLine("Gone2", "Gone1", " spam")));
	}

	@Test
	void reloadReportRereadsTheConfig() throws IOException {
		join("Reloader lobby");
		// With the prefix switched off, the first refusal to Reloader comes without PREFIX.
		reload("Show-Prefix-On-Every-Message: true", "Show-Prefix-On-Every-Message: false");
		type("Reloader /goto");
		reload("Show-Prefix-On-Every-Message: false", "Show-Prefix-On-Every-Message: true");
		List<String> admin = proxy.received("Admin");
		assertEquals("§cSuccesfully reloaded the config!", admin.get(admin.size() - 1));
		File moved = new File(CONFIG.getParentFile(), "moved.yml");
		// Reloading while config.yml is missing must leave the prefix in place: the second refusal
		// below carries PREFIX again.
		assertTrue(CONFIG.renameTo(moved));
		type("Admin /reloadreport");
		assertTrue(moved.renameTo(CONFIG));
		type("Reloader /goto");
		assertEquals(Arrays.asList("§cNope!!", NOPE), proxy.received("Reloader"));
	}

	@Test
	void aReporterWaitsReportIntervalSecondsUnlessTimebypass() throws IOException, InterruptedException {
		// The interval stays 1 for every test that runs after this one.
		reload("Report-Interval: 120", "Report-Interval: 1");
		type("join Waiter lobby", "join Bypasser lobby bungeereport.timebypass", "join Target lobby",
				"Waiter /report Target a", "Waiter /report Target b", "Bypasser /report Target a", "Bypasser /report Target b");
		// 1500 ms is longer than the 1-second interval, so the third report from Waiter is
		// accepted.
		Thread.sleep(1500);
		type("Waiter /report Target c");
		assertEquals(Arrays.asList(SENT, DESCRIPTION, PREFIX + "§cPlease wait until you can report the next player.", SENT, DESCRIPTION),
				proxy.received("Waiter"));
		assertEquals(Arrays.asList(SENT, DESCRIPTION, SENT, DESCRIPTION), proxy.received("Bypasser"));
	}

	@Test
	void selfBypassAndUnknownTargetsAreNotReported() {
		type("join Self lobby", "join Immune lobby bungeereport.bypass",
				"Self /report Self r", "Self /report Immune r", "Self /report Nobody r");
		// Only two answers are expected for the three reports.
		assertEquals(Arrays.asList(PREFIX + "§cYou can't report yourself.", NOPE), proxy.received("Self"));
	}

	@Test
	void staffCommandsNeedTheirPermission() {
		type("join Player lobby", "Player /reports", "Player /goto Admin");
		assertEquals(Arrays.asList(NOPE, NOPE), proxy.received("Player"));
	}

	@Test
	void theConsoleIsNotAPlayer() {
		type("/report Admin x", "/reports", "/goto Admin");
		// Lines that begin with "/" are typed by the console, whose messages are kept under
		// CONSOLE.
		assertEquals(Collections.nCopies(3, "You are not a player!"), proxy.received("CONSOLE"));
	}
}
