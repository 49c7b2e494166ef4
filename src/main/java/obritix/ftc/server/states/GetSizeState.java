/*
 * Sends the file channel's current size to the client as one long. The first write call reads the
 * size and stores it in the session buffer, and each call then writes to the socket until the
 * buffer is drained. After that the session's state becomes GetOperationState. Nothing is read
 * from the client for this request.
 */
package obritix.ftc.server.states;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc.common.logic.PrimitiveTypeSize;
import obritix.ftc.server.Session;

/**
 * Implementação de {@link State} que obtém o tamanho atual do arquivo.
 * 
 *
 */
public final class GetSizeState implements State
{

	/**
	 * Representa o estado interno.
	 * 
	 *
	 */
	private static enum InternalState
	{
		/**
		 * Estado inicial.
		 */
		INITIAL,

		/**
		 * Tamanho obtido.
		 */
		SIZE_READ,

		/**
		 * Tamanho escrito.
		 */
		SIZE_WRITTEN
	}

	/**
	 * Estado interno corrente.
	 */
	private InternalState currentState;

	/**
	 * Tamanho do arquivo.
	 */
	private long size;

	/**
	 * Logger compartilhado.
	 */
	private static final Logger logger = Logger.getLogger("obritix.ftc");

	/**
	 * Construtor que inicializa o estado interno para {@link InternalState#INITIAL}.
	 */
	public GetSizeState()
	{
		currentState = InternalState.INITIAL;
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("Estado de obtenção do tamanho do arquivo.");
		}
	}

	/**
	 * @see obritix.ftc.server.states.State#read(obritix.ftc.server.Session)
	 */
	public boolean read(Session session)
	{
		return true;
	}

	/**
	 * @see obritix.ftc.server.states.State#write(obritix.ftc.server.Session)
	 */
	@Override
	public boolean write(Session session)
	{
		ByteBuffer buffer = session.getBuffer();
		SocketChannel channel = session.getChannel();
		switch (currentState)
		{
		case INITIAL:
			FileChannel fileChannel = session.getFileChannel();
			try
			{
				size = fileChannel.size();
			}
			catch (IOException e)
			{
				// If the size can't be read, the client still gets an answer, with -1 as the size,
				// and the error is reported to the file server with the file id.
				size = -1L;
				session.getFileServer().exceptionRaised(e,
						session.getFileChannelInfo().getFileId());
			}
			// The buffer must be at position 0 here; the limit caps it at the long's width before
			// putLong.
			buffer.limit(PrimitiveTypeSize.LONG.getSize());
			buffer.putLong(size);
			buffer.flip();
			// Falls through so the first send is tried without waiting for another write call.
			currentState = InternalState.SIZE_READ;
		case SIZE_READ:
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("Enviando o tamanho do arquivo " + size);
			}
			try
			{
				if (channel.write(buffer) > 0)
				{
					session.markLastActivity();
				}
			}
			catch (IOException e)
			{
				// Send failures are reported like size failures, and returning false signals that
				// this state cannot go on.
				session.getFileServer().exceptionRaised(e,
						session.getFileChannelInfo().getFileId());
				return false;
			}
			// Bytes left over, say 5 of 8 after a short write, mean the next call resumes at
			// SIZE_READ and sends only the rest.
			if (buffer.hasRemaining())
			{
				return true;
			}
			buffer.clear();

			currentState = InternalState.SIZE_WRITTEN;

			session.setCurrentState(new GetOperationState());
			break;
		default:
			break;
		}
		return true;
	}

}
