/*
 * Tests the Swing window that MainUI.main opens by setting its fields and clicking its buttons on
 * the event thread, against a stub server process that is started once for the whole class.
 * startStandIn launches stubs/PerforceStandIn.java and reads the address it prints. Each test then
 * opens a new window through start, usually logs in through logIn, and checks the button states,
 * the field editability and the log text. loginStatus opens its own P4Java connection to check
 * whether a ticket is still accepted after logout or after the window closes.
 */
package com.selbetec.p4demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.perforce.p4java.server.IServer;
import com.perforce.p4java.server.ServerFactory;

/**
 * Drives the window that MainUI.main opens, as a user would, against the Perforce stand-in in
 * stubs/ started on a free loopback port.
 */
class MainUITest {
	static Process standIn;
	static String server;

	@BeforeAll
	static void startStandIn() throws Exception {
		// The JDK's own java launcher runs the stub as a source file with no compile step, and
		// port 0 lets it bind any free port.
		standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/PerforceStandIn.java", "0", "stubs/perforce-stand-in.txt").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		server = line.substring(line.lastIndexOf(' ') + 1);
	}

	@AfterAll
	static void stopStandIn() {
		// The stub accepts connections in an endless loop, so it has to be killed here or it
		// outlives the tests.
		standIn.destroy();
	}

	@Test
	void startOpensTheWindowReadyToLogIn() throws Exception {
		MainUI ui = start();
		assertEquals("P4Java Demo Tool", ui.getTitle());
		assertTrue(ui.isVisible());
		assertEquals(JFrame.EXIT_ON_CLOSE, ui.getDefaultCloseOperation());
		assertEquals("Login", ui.btnLogin.getText());
		assertFalse(ui.btnClCount.isEnabled());
		assertTrue(ui.txtServerUrl.isEditable() && ui.txtName.isEditable() && ui.txtPassword.isEditable());
		assertEquals("P4JAVA utility tool\n\n", ui.logArea.getText());
	}

	@Test
	void loginLocksTheFieldsAndPrintsStatusAndServerInfo() throws Exception {
		MainUI ui = logIn("demoPass");
		assertEquals("Logout", ui.btnLogin.getText());
		assertTrue(ui.btnClCount.isEnabled());
		assertFalse(ui.txtServerUrl.isEditable() || ui.txtName.isEditable() || ui.txtPassword.isEditable());
		String log = ui.logArea.getText();
		assertTrue(log.contains("User demoUser ticket expires in 11 hours"), log);
		assertTrue(log.contains("Login Successful"), log);
		// The stub reports its server address as the loopback IP it accepted on, so only the port
		// part of server can be compared.
		assertTrue(log.contains("Server Address: 127.0.0.1:" + server.split(":")[1]), log);
		assertTrue(log.contains("Server url: p4java://" + server), log);
	}

	@Test
	void failedLoginPrintsTheErrorAndLeavesTheFieldsEditable() throws Exception {
		MainUI ui = logIn("wrong");
		assertTrue(ui.logArea.getText().contains("Password invalid."), ui.logArea.getText());
		// Nothing is expected to listen on localhost port 1, so this login fails with a connection
		// error rather than a password error.
		EventQueue.invokeAndWait(() -> ui.txtServerUrl.setText("localhost:1"));
		click(ui.btnLogin);
		assertTrue(ui.logArea.getText().contains("ConnectionException"), ui.logArea.getText());
		assertEquals("Login", ui.btnLogin.getText());
		assertFalse(ui.btnClCount.isEnabled());
		assertTrue(ui.txtServerUrl.isEditable() && ui.txtName.isEditable() && ui.txtPassword.isEditable());
	}

	@Test
	void totalSubmittedClCountsOnlyTheUsersSubmittedChangelists() throws Exception {
		MainUI ui = logIn("demoPass");
		click(ui.btnClCount);
		assertTrue(ui.logArea.getText().contains("Total CLs Submitted by user demoUser are 3\n"), ui.logArea.getText());
	}

	@Test
	void logoutUnlocksTheFieldsAndEndsTheTicket() throws Exception {
		MainUI ui = logIn("demoPass");
		// The ticket is read before logging out so the stub can be asked afterwards whether it
		// still honours it.
		String ticket = ui.connection.server.getAuthTicket();
		assertTrue(loginStatus(ticket).contains("ticket expires"));
		click(ui.btnLogin);
		assertEquals("Login", ui.btnLogin.getText());
		assertFalse(ui.btnClCount.isEnabled());
		assertTrue(ui.txtServerUrl.isEditable() && ui.txtName.isEditable() && ui.txtPassword.isEditable());
		assertFalse(ui.connection.isOpen());
		assertTrue(loginStatus(ticket).contains("invalid or unset"));
	}

	@Test
	void closingTheWindowClosesTheConnection() throws Exception {
		MainUI ui = logIn("demoPass");
		String ticket = ui.connection.server.getAuthTicket();
		// The registered listeners, without the exit that EXIT_ON_CLOSE adds after them.
		for (WindowListener listener : ui.getWindowListeners()) {
			listener.windowClosing(new WindowEvent(ui, WindowEvent.WINDOW_CLOSING));
		}
		assertFalse(ui.connection.isOpen());
		assertTrue(loginStatus(ticket).contains("invalid or unset"));
	}

	/** Starts the program and presses Login with the stand-in's address, demoUser and this password. */
	static MainUI logIn(String password) throws Exception {
		MainUI ui = start();
		EventQueue.invokeAndWait(() -> {
			ui.txtServerUrl.setText(server);
			ui.txtPassword.setText(password);
		});
		click(ui.btnLogin);
		return ui;
	}

	static void click(JButton button) throws Exception {
		EventQueue.invokeAndWait(button::doClick);
	}

	/** What the stand-in says of this ticket of demoUser, asked over a new P4Java connection. */
	static String loginStatus(String ticket) throws Exception {
		IServer p4 = ServerFactory.getServer("p4java://" + server, null);
		p4.connect();
		p4.setUserName("demoUser");
		p4.setAuthTicket(ticket);
		// The reply text is the stub's message, either "...ticket expires in..." for a live ticket
		// or "...invalid or unset." for an unknown one.
		return p4.getLoginStatus();
	}

	/** Runs MainUI.main and returns the window it opened. */
	static MainUI start() throws Exception {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		MainUI.main(new String[0]);
		// Waiting on an empty task lets every event queued before it finish first, so a window
		// that main creates on the event queue exists before the frames are scanned.
		EventQueue.invokeAndWait(() -> {});
		// The snapshot taken before main excludes windows left open by earlier tests, so the first
		// new frame is this run's window; get throws if none appeared.
		return (MainUI) Arrays.stream(Frame.getFrames()).filter(f -> !before.contains(f)).findFirst().get();
	}
}
