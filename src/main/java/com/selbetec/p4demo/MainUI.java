/*
 * Builds a Swing frame that logs in to a Perforce server through PerforceConnection, logs out
 * again, and prints the count of changelists the user has submitted. System.out and System.err are
 * redirected into the frame's log area, so messages and stack traces from BtnAction and
 * PerforceConnection appear in the window. BtnAction picks its action from the clicked button's
 * current caption through CommonConstants.getValue, so the login button's caption also records
 * whether a session is open. Logout and the count action use the connection created by a
 * successful login, which is why the count button starts disabled. When the window closes,
 * UIListener closes any open connection.
 */
package com.selbetec.p4demo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public class MainUI extends JFrame{
	private static final long serialVersionUID = 2267642545084856629L;
	JTextField 		txtServerUrl, txtName;
	JPasswordField 	txtPassword;
	JLabel 			lblName, lblPassword, lblServerUrl;
	JButton 		btnLogin, btnClCount;
	JScrollPane 	scrollPane;
	JTextArea 		logArea;
	MainUI 			uiContext = this;
	
	PerforceConnection connection;
	
	BtnAction btnListener;
	
	/**
	 * The frame is created and shown on the event dispatch thread.
	 */
	public static void main(String[] args) {		
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				MainUI ui = new MainUI();
				ui.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				ui.setVisible(true);
			}
		});
	}
	
	public MainUI() {
		setTitle("P4Java Demo Tool");
		setSize(600, 480);
		setMaximizedBounds(new Rectangle(600, 480));// Bounds used when the frame is maximized
		setMinimumSize(new Dimension(600, 480));
		
		addWindowListener(new UIListener());
		btnListener = new BtnAction();
		
		// Adding text fields to take the server name, user name and password as input.
		// These fields can be modified as per need.
		// Default values set for testing
		txtName 		= new JTextField("demoUser");
		txtPassword 	= new JPasswordField("<password>");
		txtServerUrl 	= new JTextField("public.perforce.com:1666");
		
		lblName 		= new JLabel("User Name :");
		lblPassword 	= new JLabel("Password :");
		lblServerUrl 	= new JLabel("Server :");
		
		btnLogin		= new JButton(CommonConstants.STR_LOG_IN);
		btnLogin.addActionListener(btnListener);
		
		btnClCount 		= new JButton(CommonConstants.STR_CL_COUNT);
		btnClCount.addActionListener(btnListener);
		// Stays disabled until a login succeeds, because the count query needs a connected server.
		btnClCount.setEnabled(false);
		
		logArea 	= new JTextArea();
		logArea.setText("P4JAVA utility tool\n\n");
		
		scrollPane 	= new JScrollPane();
		scrollPane.setViewportView(logArea);
		scrollPane.setRequestFocusEnabled(true);
		
		JPanel panel = new JPanel();
		
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		
		// Labels sit in a right-aligned column. The fields sit beside them at a fixed 200 pixels
		// (minimum, preferred and maximum are all 200), with both buttons in the same column. The
		// log area below spans the full width.
		layout.setHorizontalGroup(layout.createParallelGroup()
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup()
					.addComponent(lblServerUrl, Alignment.TRAILING)
					.addComponent(lblName, Alignment.TRAILING)
					.addComponent(lblPassword, Alignment.TRAILING))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup()
					.addComponent(txtServerUrl, 200, 200, 200)
					.addComponent(txtName, 200, 200, 200)
					.addComponent(txtPassword, 200, 200, 200)
					.addComponent(btnLogin)
					.addComponent(btnClCount))
			)
			.addGap(5)
			.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 300, GroupLayout.DEFAULT_SIZE)
		);
		
		// Make the horizontal size of both text field equal
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] { txtName, txtPassword });
		
		// Each label shares a row with its field. Fields are held at their preferred height so
		// that only the log area takes any extra vertical space.
		layout.setVerticalGroup(layout.createSequentialGroup()
			.addGroup(layout.createParallelGroup()
				.addComponent(lblServerUrl)
				.addComponent(txtServerUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			)
			.addPreferredGap(ComponentPlacement.RELATED)
			.addGroup(layout.createParallelGroup()
				.addComponent(lblName)
				.addComponent(txtName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			)
			.addPreferredGap(ComponentPlacement.RELATED)
			.addGroup(layout.createParallelGroup()
				.addComponent(lblPassword)
				.addComponent(txtPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			)
			.addPreferredGap(ComponentPlacement.RELATED)
			.addComponent(btnLogin)
			.addPreferredGap(ComponentPlacement.RELATED)
			.addComponent(btnClCount)
			.addPreferredGap(ComponentPlacement.RELATED)
			.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 300, GroupLayout.DEFAULT_SIZE)
		);
		
		add(panel, BorderLayout.NORTH);
		
		// Only the array overload appends text. Single-byte writes are discarded.
		PrintStream consoleStream = new PrintStream(new OutputStream() {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// The colour applies to the whole text area, not only to the text being appended.
				logArea.setForeground(Color.BLUE);
				logArea.append(new String(b, off, len));
			}
			@Override
			public void write(int b) throws IOException {
			}
		});
		
		// Set the console output stream to the text area in UI
		System.setOut(consoleStream);
		// Because both streams share the log area, the printStackTrace output from
		// PerforceConnection is also shown there.
		System.setErr(consoleStream);
	}
	
	class BtnAction implements ActionListener{
		@Override
		public void actionPerformed(ActionEvent e) {
			JButton btn = (JButton)e.getSource();
			System.out.println("Pressed \"" + btn.getText() + "\" Button");
			// After a successful login the caption changes from "Login" to "Logout", so the next
			// click on the same button maps to 1 and logs out.
			switch(CommonConstants.getValue(btn.getText())){
			case 0:
				connection 	= new PerforceConnection(txtServerUrl.getText());
				if( connection.open(txtName.getText(), new String(txtPassword.getPassword())) ){
					// The fields stay locked while logged in, so txtName, which the count action
					// reads, remains the name of the logged-in user.
					txtServerUrl.setEditable(false);
					txtName.setEditable(false);
					txtPassword.setEditable(false);
					btnLogin.setText(CommonConstants.STR_LOG_OUT);
					btnClCount.setEnabled(true);
					// String concatenation calls the connection's toString, which lists the user
					// and server details.
					System.out.println("Login Successful \n"+connection);
				}
				break;
			case 1:
				// close logs out and disconnects only if the server is still connected.
				connection.close();
				txtServerUrl.setEditable(true);
				txtName.setEditable(true);
				txtPassword.setEditable(true);
				btnClCount.setEnabled(false);
				btnLogin.setText(CommonConstants.STR_LOG_IN);
				System.out.println("User "+txtName.getText()+" Logged out successfully");
				break;
			case 2:	// C.L Count button is pressed
				// The connection returns -1 if the changelist query throws, so a failed query
				// prints -1.
				System.out.println("Total CLs Submitted by user "+txtName.getText()+" are "+connection.getUserSubmittedChangeListCount(txtName.getText()));
				break;
			default:
				System.out.println("No such action exits!");
				break;
			}
		}
		
	}
	
	/**
	 * Listeners are notified before the frame's EXIT_ON_CLOSE handling, so the connection is
	 * closed before the process exits.
	 */
	class UIListener extends WindowAdapter {
		
		@Override
		public void windowClosing(WindowEvent e) {
			
			System.out.println("windowClosing "+e.toString());
			// Close the perforce connection properly :P
			if(connection != null && connection.isOpen() ){
				connection.close();
			}
		}
	}
}
