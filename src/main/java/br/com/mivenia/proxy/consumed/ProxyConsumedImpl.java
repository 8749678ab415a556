/*
 * Keeps one TLS client connection to a gateway alive. iniciar stores the connection settings in
 * the inherited fields and starts a monitor thread and a connection thread. It then blocks until
 * the connect attempt finishes or 15 seconds pass. The connection thread builds a Netty bootstrap,
 * connects and waits for the channel to close. The monitor wakes every TEMPO_RECONEXAO
 * milliseconds and calls iniciar again with the stored settings whenever the connection thread is
 * gone and status is not STOPPED. parar tears everything down and sets STOPPED, which ends the
 * monitor loop.
 */
package br.com.mivenia.proxy.consumed;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ProxyConsumedImpl extends ProxyConsumed {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Milliseconds the monitor sleeps between liveness checks, so a dropped connection is retried
	 * about 5 seconds later.
	 */
	private static final int TEMPO_RECONEXAO = 5000;
	
	private Bootstrap bootstrap;
		
	private ChannelFuture sock;	
	
	private Thread thrMonitor = null;
	private Thread thrConnection = null;
	
	private EventLoopGroup group = null;
	
	/**
	 * Volatile because the monitor and connection threads read and write it outside the object
	 * lock; STOPPED is both the initial state and the signal that ends the monitor.
	 */
	private volatile GatewayConnectionStatus status = GatewayConnectionStatus.STOPPED;
	
	public ProxyConsumedImpl() {
	}
	
	@Override
	public synchronized void parar() {		
		try {
			if(sock != null) {			
				// Cancelling covers a connect still in progress, and closing the channel completes
				// the closeFuture that the connection thread waits on.
				sock.cancel(true);
				
				Channel channel = sock.channel();
				
				if(channel != null) {
					channel.close();
				}
			}
			
			if(group != null) {
				group.shutdownGracefully();
			}
			
			if(thrConnection != null) {
				thrConnection.interrupt();
			}
			
		} catch (Exception e) { 
			LOGGER.error("Falha no fechamento da conexao com o Gateway. token: [****] Error: [" + e.getMessage() + "]");
			e.printStackTrace();
		} finally {
			// Runs whatever happened above, so isRunning reports false and the monitor leaves its
			// loop at its next wake instead of reconnecting.
			bootstrap = null;
			sock = null;
			thrConnection = null;
			this.status = GatewayConnectionStatus.STOPPED;
			
			group = null;			
		}
	}
	
	private void verificarAtividade(){
		
		LOGGER.info("Iniciando a thread de monitoria da conexao com o Gateway.");
		
		if (thrMonitor == null) {
			thrMonitor = new Thread() {
				@Override
				public void run() {
					LOGGER.info("Thread de monitoria da conexao com o Gateway aberta.");
					
					// STOPPED is checked again after the sleep, so a parar during the sleep does
					// not trigger a reconnect.
					while (!GatewayConnectionStatus.STOPPED.equals(status)) {
						try {
							Thread.sleep(TEMPO_RECONEXAO);
							
							if(!isRunning() && !GatewayConnectionStatus.STOPPED.equals(status)) {
								LOGGER.info("Iniciando por perda de conexao");
								
								// iniciar is synchronized, so this waits for any parar or iniciar
								// in progress, then reuses the settings the last call stored.
								iniciar(gatewayHost, gatewayPort, token, tempoKeepAlive, loopbackHost, loopbackPort);
							}
						} catch (Exception e) {
							LOGGER.error("Erro ao habilitar a conexao com o gateway. token: [****] Error: [" + e.getMessage() + "]");
							e.printStackTrace();
						}
					}
					
					thrMonitor = null;
				}
			};
			
			thrMonitor.start();
		}
	}
	
	private boolean isRunning() {
		// The connection thread clears thrConnection itself once its channel closes, which makes
		// this false.
		return thrConnection != null && thrConnection.isAlive() && !thrConnection.isInterrupted();
	}
	
	@Override
	public synchronized void iniciar(String host, int port, String token, int tempoKeepAlive, String loopbackHost, int loopbackPort) {
		this.gatewayHost = host;
		this.gatewayPort = port;
		this.token = token;
		this.tempoKeepAlive = tempoKeepAlive;
		
		this.loopbackHost = loopbackHost;
		this.loopbackPort = loopbackPort;
		
		LOGGER.info("Iniciando a conexao com o Gateway. Gateway Host: ["+gatewayHost+"] Gateway Port: ["+gatewayPort+"] Token: [****] Tempo KeepAlive: ["+tempoKeepAlive+"] Loopback Host: ["+loopbackHost+"] Loopback Port: ["+loopbackPort+"]");
		
		// If a connection thread is still running, the new settings are only stored and take
		// effect at the next reconnect.
		if(!isRunning()) {
			status = GatewayConnectionStatus.STARTED_BUT_NOT_CONNECTED;
			
			// Started only now: a monitor that still saw STOPPED would end at once.
			verificarAtividade();
			
			// The task fires after 15000 ms; the connection thread cancels it sooner once connect
			// completes, success or not, and either way sets isDone and ends the wait below.
			final ConnectTimeoutTask task = new ConnectTimeoutTask();
			Timer timer = new Timer();			
			timer.schedule(task, 15000L);
			
			thrConnection = new Thread() {	
				@Override
				public void run() {
					EventLoopGroup ownGroup = null;
					try {
						final SslContext sslCtx = SslContextBuilder.forClient().build();
		
						group = ownGroup = new NioEventLoopGroup();
						bootstrap = new Bootstrap();
						
						bootstrap.group(group)
							.channel(NioSocketChannel.class)
							.handler(new SecureClientInitializer(sslCtx, gatewayHost, gatewayPort, token, tempoKeepAlive, loopbackHost, loopbackPort));						
						
						bootstrap.remoteAddress(gatewayHost, gatewayPort);
						
						sock = bootstrap.connect(); 
						sock.awaitUninterruptibly();
						
						if(sock.isSuccess()) {
							// A failed connect leaves STARTED_BUT_NOT_CONNECTED, so the monitor
							// retries after its next sleep.
							status = GatewayConnectionStatus.STARTED_AND_CONNECTED;							
							LOGGER.info("Conexao com o gateway aberta com sucesso");
						} else {
							LOGGER.warn("Falha na abertura da conexao com o gateway");
						}	
						
						task.cancel();						
						
						sock.channel().closeFuture().awaitUninterruptibly();
						// Cleared only when no newer attempt has replaced this thread, so an old
						// thread finishing cannot hide a newer live one from isRunning.
						if(thrConnection == this) {
							thrConnection = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs on every exit path, so each attempt releases its own event loop
						// group, not a newer attempt's; parar may have released it already.
						if(ownGroup != null) {
							ownGroup.shutdownGracefully();
						}
					}
				}
			};					
			
			LOGGER.debug("Iniciando thread de conexao com o gateway");			
			thrConnection.start();	
			
			try {
				// Polls every 10 ms while holding the object lock, so parar and monitor-driven
				// iniciar calls wait until the connect outcome or the timeout.
				while(!task.isDone()) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
			
			timer.cancel();
			
			LOGGER.debug("Resultado da inicializa\u00e7\u00e3o: ["+status.name()+"]");
		} else {
			LOGGER.warn("N\u00e3o foi iniciado pois j\u00e1 havia conex\u00e3o iniciada. Estado atual da conex\u00e3o: ["+status.name()+"]");
		}
	}
	
	/**
	 * The done flag is set both when the task fires and when it is cancelled, so iniciar can wait
	 * on either outcome with one volatile read.
	 */
	private class ConnectTimeoutTask extends TimerTask {
		private volatile boolean isDone = false;

		public boolean isDone() {
			return isDone;
		}
		
		@Override
		public boolean cancel() {
			isDone = true;
			return super.cancel();
		}

		@Override
		public void run() {
			isDone = true;
		}		
	}
	
	@Override
	public GatewayConnectionStatus getStatus() {
		return status;
	}	
}
