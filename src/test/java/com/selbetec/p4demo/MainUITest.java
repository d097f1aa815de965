package com.selbetec.p4demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/**
 * Drives the window that MainUI.main opens, as a user would.
 */
class MainUITest {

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

	/** Runs MainUI.main and returns the window it opened. */
	static MainUI start() throws Exception {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		MainUI.main(new String[0]);
		EventQueue.invokeAndWait(() -> {});
		return (MainUI) Arrays.stream(Frame.getFrames()).filter(f -> !before.contains(f)).findFirst().get();
	}
}
