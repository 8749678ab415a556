package br.com.mivenia.proxy.consumed;

/**
 * A tunnel to the gateway; iniciar keeps the last parameters in these fields for reconnecting.
 */
public abstract class ProxyConsumed {

	protected String gatewayHost;
	protected int gatewayPort;
	protected String token;
	protected int tempoKeepAlive;
	protected String loopbackHost;
	protected int loopbackPort;

	public abstract void iniciar(String host, int port, String token, int tempoKeepAlive, String loopbackHost, int loopbackPort);

	public abstract void parar();

	public abstract GatewayConnectionStatus getStatus();
}
