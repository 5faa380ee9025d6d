/*
 * Holds the app's single XMPP connection to a fixed host, with TLS required and PLAIN login, and
 * tries to keep it alive. getInstance builds the configuration and connects once; login replaces
 * the connection with a fresh one before authenticating. A connection listener starts a background
 * retry loop when the link closes. The exception is a server-reported conflict, which goes to
 * OnConflictListener instead. sendMessage wraps text with MsgUtils.createMessage and sends only
 * while connected and authenticated.
 */
package com.jalralor.smack;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.sasl.provided.SASLPlainMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

/**
 * 长连接对象
 */
public class Smack {
	
	public static final String XMPP_RESOURCE = "mobile_cx";
	
	private String serverIP = "im.example";
	private int serverport = 5222;
	
	private XMPPTCPConnectionConfiguration config;
	private AbstractXMPPConnection connection = null;
	private MultiUserChatManager multiUserChatManager;
	private OnConflictListener onConflictListener;

	private ConnectionListener connectionListener;
	private Thread reconnectionThread;
	/**
	 * Base wait in seconds between retries in reconnect; later attempts wait two or five times as
	 * long.
	 */
	private int randomBase = 10;
	
	private static Smack instance;
	
	/**
	 * Created lazily on first call; the constructor already makes a blocking connect attempt.
	 */
	public static Smack getInstance(){
		if(instance == null){
			instance = new Smack();
		}
		return instance;
	}
	
	private Smack(){
		config = XMPPTCPConnectionConfiguration.builder()
				.setHost(serverIP)
				.setPort(serverport)
				.setServiceName(serverIP)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
				.build();
		
		SASLAuthentication.registerSASLMechanism(new SASLPlainMechanism());
		
		createConnection();
	}
	
	public void createConnection(){
		// Each call builds a new connection object. A failed connect is only printed, which leaves
		// multiUserChatManager unset for this connection, but the listener is still attached.
		connection = new XMPPTCPConnection(config);
		
		try {
			connection.connect();
			
			multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		setConnectListener();// 设置连接监听
	}
	

	/**
	 * 设置连接的通知
	 */
	private void setConnectListener(){
		if(connectionListener != null){
			connection.removeConnectionListener(connectionListener);
		}
		
		connectionListener = new ConnectionListener(){

			@Override
			public void connectionClosedOnError(Exception e) {
				Log.w("SMACK", "connectionClosedOnError");
				if(e instanceof XMPPException.StreamErrorException){
					XMPPException.StreamErrorException streamErrorException = (XMPPException.StreamErrorException) e;
					// A conflict stream error starts no reconnect; only the conflict listener, if
					// one is set, is told.
					if(StreamError.Condition.conflict == streamErrorException.getStreamError().getCondition()){
						// 被新登陆者打掉
						if(getOnConflictListener() != null){
							getOnConflictListener().onConflict();
						}
					}else{
						reconnect();
					}
				}else{
					reconnect();
				}
			}


			@Override
			public void connectionClosed() {
				Log.w("SMACK", "connectionClosed");
				reconnect();
			}

			@Override
			public void reconnectingIn(int arg0) {
				Log.w("SMACK", "reconnectingIn");
				try {
					connection.connect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void reconnectionFailed(Exception arg0) {
				Log.w("SMACK", "reconnectionFailed");
			}

			@Override
			public void reconnectionSuccessful() {
				Log.w("SMACK", "reconnectionSuccessful");
			}

			@Override
			public void authenticated(XMPPConnection arg0, boolean arg1) {
			}

			@Override
			public void connected(XMPPConnection arg0) {
			}};
		
		connection.addConnectionListener(connectionListener);
	}
	
	/**
	 * 开始重连
	 */
	@SuppressWarnings("deprecation")
	private synchronized void reconnect() {
		if (connection.isConnected())
			return;
		// Being synchronized together with this check keeps at most one retry thread running at a
		// time.
		if (reconnectionThread == null || !reconnectionThread.isAlive()) {
			reconnectionThread = new Thread() {
				private int attempts = 0;
				// With randomBase 10, attempts 1 to 7 wait 10 s, attempts 8 to 13 wait 20 s, and
				// attempt 14 onward waits 50 s.
				private int timeDelay() {
					attempts++;
					if (attempts > 13) {
						return randomBase * 5;
					}
					if (attempts > 7) {
						return randomBase * 2;
					}
					return randomBase;
				}

				public void run() {
					while (!connection.isConnected()) {
						int remainingSeconds = timeDelay();
						// Waits in one-second steps so the loop stops early if something else
						// reconnects meanwhile; an interrupted sleep does not count down.
						while (!connection.isConnected() && remainingSeconds > 0) {
							try {
								Thread.sleep(1000);
								remainingSeconds--;
							} catch (InterruptedException e) {
								Log.w("SMACK", "Sleeping thread interrupted");
							}
						}
						
						try {
							if (!connection.isConnected()) {
								Log.w("SMACK", "尝试连接，第" + attempts + "次");
								
								connection.connect();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			reconnectionThread.setName("Smack Reconnection Manager");
			// Daemon, so the retry loop never keeps the process alive on its own.
			reconnectionThread.setDaemon(true);
			reconnectionThread.start();
		}
	}
	
	/**
	 * 重新连接的方法
	 * @return 
	 */
	public XMPPConnection reConnection(){
		if(connection.isConnected()){
			connection.disconnect();
		}
		
		try {
			connection.connect();
			// Re-attaches the listener only after a successful connect. An XMPPException returns
			// null, while other failures still return the unconnected object.
			setConnectListener();
		} catch (XMPPException e) {
			return null;
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return connection;
		
	}

	public boolean login(String name, String pass, String resource) throws XMPPException {
		if(connection.isConnected()){
			connection.disconnect();
		}
		createConnection();
		try {
			// Login failures are only printed; the result comes from isAuthenticated instead.
			connection.login(name, pass, resource);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return connection.isAuthenticated();
	}
	
	/**
	 * 断开连接
	 */
	public boolean logout() {// 断开连接
		if(connection.isConnected()){
			
			new Thread(){
				public void run() {
					// Removing the listener before disconnecting keeps connectionClosed from
					// starting the retry loop; this runs off the caller's thread, and the method
					// always reports true.
					if(connectionListener != null){
						connection.removeConnectionListener(connectionListener);
					}
					connection.disconnect();
				};
			}.start();
		}
		return true;
	}

	/**
	 * 发送消息
	 * @param msg
	 */
	public void sendMessage(String to, int type, String msg) {
		Log.w("SMACK", "发送消息，to:"+to+",type:"+type+",msg:"+msg);
		// A message sent while offline or not logged in is dropped after a log line, not queued.
		if(connection==null || !connection.isConnected()){
			Log.w("SMACK", "发送消息失败，连接为空或未连接");
			return;
		}
		if(!connection.isAuthenticated()){
			Log.w("SMACK", "发送消息失败,用户未登录");
			return;
		}
		
		Message message = new Message();
		message.setBody(MsgUtils.createMessage(type, msg));
		message.setTo(to + "@" + connection.getServiceName());
		try {
			connection.sendStanza(message);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("SMACK", "发送消息失败");
		}
	}

	/**
	 * 判断是否已经认证
	 */
	public boolean isAuthenticated(){
		return connection != null && connection.isConnected() && connection.isAuthenticated();
	}
	
	
	public XMPPConnection getConnection() {
		// Tries one connect when offline, but returns the connection whether or not that
		// succeeded.
		if (!connection.isConnected()) {
			try {
				connection.connect();
			} catch (XMPPException e) {
				e.printStackTrace();
			} catch (SmackException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return connection;
	} 
	
	/**
	 * Called from connectionClosedOnError when the server closes the stream with a conflict
	 * condition.
	 */
	public interface OnConflictListener {
		public void onConflict();
	}

	public OnConflictListener getOnConflictListener() {
		return onConflictListener;
	}

	public void setOnConflictListener(OnConflictListener onConflictListener) {
		this.onConflictListener = onConflictListener;
	}
	
}
