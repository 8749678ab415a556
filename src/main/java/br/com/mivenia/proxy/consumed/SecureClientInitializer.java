/*
 * Sets up the Netty pipeline for the tunnel to the gateway, in which each request frame opens its
 * own new connection to the local service. The answer goes back on the tunnel only when that local
 * connection closes. The inner handler captures the tunnel context, so answers reach the gateway
 * through the same pipeline, framed by the length prepender. The token is written as soon as the
 * channel becomes active, so it is always the first frame the gateway reads.
 */
package br.com.mivenia.proxy.consumed;

import br.com.mivenia.proxy.log.FileLogger;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pipeline of the gateway connection: TLS, frames with a 4-byte length, an empty frame after
 * tempoKeepAlive seconds without writes, and the handler that sends the token first and then
 * forwards each request to the local service.
 */
class SecureClientInitializer extends ChannelInitializer<SocketChannel> {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * host and port are given to the TLS handler as the peer's address.
	 */
	private final SslContext sslCtx;
	private final String host;
	private final int port;
	private final String token;
	private final int tempoKeepAlive;
	private final String loopbackHost;
	private final int loopbackPort;
	
	SecureClientInitializer(SslContext sslCtx, String host, int port, String token, int tempoKeepAlive, String loopbackHost, int loopbackPort) {
		this.sslCtx = sslCtx;
		this.host = host;
		this.port = port;
		this.token = token;
		this.tempoKeepAlive = tempoKeepAlive;
		this.loopbackHost = loopbackHost;
		this.loopbackPort = loopbackPort;
	}
	
	@Override
	protected void initChannel(SocketChannel ch) {
		// The decoder reads a 4-byte length at offset 0 and strips it, so 00 00 00 03 'o' 'l' 'a'
		// reaches the handler as the three bytes "ola". Framing sits after the TLS handler, so
		// lengths travel inside the encrypted stream. Only writer idleness is watched, and a
		// tempoKeepAlive of 0 or less turns it off.
		ch.pipeline().addLast(sslCtx.newHandler(ch.alloc(), host, port),
				new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4),
				new LengthFieldPrepender(4),
				new IdleStateHandler(0, tempoKeepAlive, 0),
				new GatewayHandler());
	}
	
	private class GatewayHandler extends SimpleChannelInboundHandler<ByteBuf> {
		
		@Override
		public void channelActive(ChannelHandlerContext ctx) {
			ctx.writeAndFlush(Unpooled.copiedBuffer(token, StandardCharsets.UTF_8));
		}
		
		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
			if(evt instanceof IdleStateEvent) {
				// Through LengthFieldPrepender an empty buffer becomes a zero-length frame, which
				// the gateway takes as a keep-alive. It fires after tempoKeepAlive seconds without
				// writes, such as 1 second in the tests.
				ctx.writeAndFlush(Unpooled.EMPTY_BUFFER);
			}
		}
		
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			LOGGER.error("Erro na conexao com o gateway. Error: [" + cause.getMessage() + "]");
			// Closing drops the whole tunnel, so the gateway sees the disconnect.
			ctx.close();
		}
		
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
			// Empty frames carry no request.
			if(!msg.isReadable()) return;
			
			// The bytes are copied because SimpleChannelInboundHandler releases msg when
			// channelRead0 returns, while the connect listener uses the request later.
			final byte[] request = ByteBufUtil.getBytes(msg);
			FileLogger.logRequest(request);
			
			// Gathers the whole answer on the tunnel's own event loop, and sends it when the local
			// service closes the connection.
			final ByteArrayOutputStream response = new ByteArrayOutputStream();
			new Bootstrap().group(ctx.channel().eventLoop())
				.channel(NioSocketChannel.class)
				.handler(new SimpleChannelInboundHandler<ByteBuf>() {
					@Override
					protected void channelRead0(ChannelHandlerContext local, ByteBuf data) throws Exception {
						// The local service may answer in several chunks, so each one is appended
						// and nothing is sent yet.
						data.readBytes(response, data.readableBytes());
					}
					
					@Override
					public void channelInactive(ChannelHandlerContext local) {
						byte[] bytes = response.toByteArray();
						FileLogger.logResponse(bytes);
						FileLogger.logForwardResponse(bytes);
						// ctx is the tunnel's context, not the local one, so the collected answer
						// becomes a single framed reply to the gateway.
						ctx.writeAndFlush(Unpooled.wrappedBuffer(bytes));
					}
				})
				.connect(loopbackHost, loopbackPort)
				.addListener((ChannelFutureListener) future -> {
					if(future.isSuccess()) {
						// The request is written only once the local connection exists.
						future.channel().writeAndFlush(Unpooled.wrappedBuffer(request));
						FileLogger.logForwardRequest(request);
					} else {
						LOGGER.error("Falha na conexao com o servico local. Loopback Host: ["+loopbackHost+"] Loopback Port: ["+loopbackPort+"] Error: [" + future.cause().getMessage() + "]");
						// A failed local connect closes the tunnel itself, not just this request.
						ctx.close();
					}
				});
		}
	}
}
