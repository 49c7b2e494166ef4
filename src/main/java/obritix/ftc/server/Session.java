package obritix.ftc.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc.server.states.State;
import obritix.ftc.server.states.ValidateKeyState;

/**
 * Sessão de uma conexão de cliente. Começa no estado de validação de chave.
 */
public final class Session {

	/** Tamanho do buffer da sessão. */
	private static final int BUFFER_SIZE = 64 * 1024;

	/** Logger. */
	private final static Logger logger = Logger.getLogger("obritix.ftc");

	private final FileServer fileServer;
	private final SocketChannel channel;
	private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
	private final boolean refused;
	private FileChannelRequestInfo fileChannelInfo;
	private FileChannel fileChannel;
	private State currentState = new ValidateKeyState();
	private long lastActivity;

	/**
	 * @param fileServer
	 *            servidor da sessão
	 * @param channel
	 *            canal não bloqueante da conexão
	 * @param refused
	 *            {@code true} se o servidor atingiu o número máximo de clientes
	 */
	Session(FileServer fileServer, SocketChannel channel, boolean refused) {
		this.fileServer = fileServer;
		this.channel = channel;
		this.refused = refused;
		markLastActivity();
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public FileServer getFileServer() {
		return fileServer;
	}

	public FileChannelRequestInfo getFileChannelInfo() {
		return fileChannelInfo;
	}

	public void setFileChannelInfo(FileChannelRequestInfo fileChannelInfo) {
		this.fileChannelInfo = fileChannelInfo;
	}

	public FileChannel getFileChannel() {
		return fileChannel;
	}

	public void setFileChannel(FileChannel fileChannel) {
		this.fileChannel = fileChannel;
	}

	public State getCurrentState() {
		return currentState;
	}

	/**
	 * @param currentState
	 *            próximo estado, ou {@code null} para encerrar a sessão
	 */
	public void setCurrentState(State currentState) {
		this.currentState = currentState;
	}

	/**
	 * @return {@code true} se a sessão foi recusada porque o servidor atingiu o
	 *         número máximo de clientes
	 */
	public boolean isRefused() {
		return refused;
	}

	public long getLastActivity() {
		return lastActivity;
	}

	/**
	 * Registra que houve atividade na conexão.
	 */
	public void markLastActivity() {
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * Fecha o canal da conexão e o canal do arquivo.
	 */
	void close() {
		try {
			channel.close();
			if (fileChannel != null) {
				fileChannel.close();
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, "Falha ao fechar a sessão.", e);
		}
	}
}
