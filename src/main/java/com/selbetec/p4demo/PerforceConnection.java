package com.selbetec.p4demo;

import com.perforce.p4java.exception.AccessException;
import com.perforce.p4java.exception.ConfigException;
import com.perforce.p4java.exception.ConnectionException;
import com.perforce.p4java.exception.NoSuchObjectException;
import com.perforce.p4java.exception.P4JavaException;
import com.perforce.p4java.exception.RequestException;
import com.perforce.p4java.exception.ResourceException;
import com.perforce.p4java.server.IServer;
import com.perforce.p4java.server.IServerInfo;
import com.perforce.p4java.server.ServerFactory;

import java.net.URISyntaxException;

/**
 * Wraps one P4Java server session. server stays null until open is called.
 */
public class PerforceConnection {
	IServer 		server;
	private String 	serverUri = "p4java://";
	
	public PerforceConnection(String uri){
		setServerUri(uri);
	}
	
	/**
	 * sets the perforce server URI 
	 */
	public void setServerUri(String uri){
		serverUri = serverUri + uri;
	}
	
	/**
	 * returns the status of the connection
	 */
	public boolean isOpen(){
		return server != null && server.isConnected();
		}
	
	/**
	 * opens a connection with the perforce server with the credentials provided
	 */
	public boolean open(String userLoginName, String password){
		
		// The user name is set on the connected server before login, which then sends the password
		// for that user.
		try{
			// Create P4 Server object
			server = ServerFactory.getServer(serverUri, null);

			// Connect to the server
			server.connect();
			server.setUserName(userLoginName);
			server.login(password);
		} catch (AccessException | RequestException |
		ConnectionException | NoSuchObjectException |
		ConfigException | ResourceException| URISyntaxException e) {
			e.printStackTrace();
			// After a failure, server may be non-null but is left unconnected; isOpen reports this.
			disconnect();
			return false;
		}
		
		// The status query also acts as a check: if it fails, the login counts as failed.
		try {
			// Verify Login status
			System.out.println(server.getLoginStatus());
		} catch (P4JavaException e) {
			e.printStackTrace();
			disconnect();
			return false;
		}
		
		return true;
	}
	
	/**
	 * closes the connection
	 */
	public void close(){
		
		// Does nothing when open was never called or the server is no longer connected.
		if( server != null && server.isConnected() ){
			try {
				// Logout and close connection
				server.logout();
				server.disconnect();
			} catch (RequestException | ConfigException |
					ConnectionException | AccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * disconnects a server that a failed login left connected
	 */
	private void disconnect(){
		if( isOpen() ){
			try {
				server.disconnect();
			} catch (ConnectionException | AccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns number of C.L submitted by the user on the server
	 */
	public int getUserSubmittedChangeListCount(String userName){
		
		try {
			
			// The result is the size of the returned list. -1 below means the query threw.
			return server.getChangelists(-1, null, null, userName, true, true, true, false).size();
		} catch (ConnectionException | RequestException | AccessException e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		
		builder.append("\nPerforce Connection Info: {");
		
		// A connection that is not open prints only the empty outer braces.
		if( server != null && server.isConnected() ){
			builder.append("\n\tUser Name: "+server.getUserName());
			builder.append("\n\tServer Info: {");
			
			try {
				IServerInfo serverInfo = server.getServerInfo();
				builder.append("\n\t\tClient Name: "+serverInfo.getClientName());
				builder.append("\n\t\tCurrent Directory: "+serverInfo.getClientCurrentDirectory());
				builder.append("\n\t\tClient Root: "+serverInfo.getClientRoot());
				builder.append("\n\t\tClient Host: "+serverInfo.getClientHost());
				builder.append("\n\t\tClient Address: "+serverInfo.getClientAddress());
				builder.append("\n\t\tServer Address: "+serverInfo.getServerAddress());
				builder.append("\n\t\tServer Version: "+serverInfo.getServerVersion());
				builder.append("\n\t\tServer url: "+serverUri);
				
			} catch (ConnectionException | RequestException | AccessException e) {
				// Lines appended before the failure are kept, and the braces are still closed.
				e.printStackTrace();
			}
			
			builder.append("\n\t}");// close server info
		}
		builder.append("\n}");
		
		return builder.toString();
	}
}
