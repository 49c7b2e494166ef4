/*
 * Sends the file channel's current position to the client as one long. The first write call reads
 * the position and fills the session buffer, and each call pushes the buffer to the socket until
 * it drains, after which the session moves to GetOperationState. Reading does nothing, since the
 * request has no arguments.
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
 * Implementação de {@link State} que obtém a posição atual do arquivo.
 * 
 *
 */
public final class GetPositionState implements State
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
		 * Posição obtida.
		 */
		POSITION_READ,

		/**
		 * Posição escrita.
		 */
		POSITION_WRITTEN
	}

	/**
	 * Estado interno corrente.
	 */
	private InternalState currentState;

	/**
	 * Posição do arquivo.
	 */
	private long position;

	/**
	 * Logger compartilhado.
	 */
	private static final Logger logger = Logger.getLogger("obritix.ftc");

	/**
	 * Construtor que inicializa o estado interno para {@link InternalState#INITIAL}.
	 */
	public GetPositionState()
	{
		currentState = InternalState.INITIAL;
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("Estado de obtenção de posição.");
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
				position = fileChannel.position();
			}
			catch (IOException e)
			{
				// A failed lookup still gets a reply, with -1 as the position.
				position = -1L;
				session.getFileServer().exceptionRaised(e,
						session.getFileChannelInfo().getFileId());
			}
			// Assumes the shared buffer starts at position 0; putLong needs room for all 8 bytes
			// of the long.
			buffer.limit(PrimitiveTypeSize.LONG.getSize());
			buffer.putLong(position);
			buffer.flip();
			// No break, so the first send happens in this same call.
			currentState = InternalState.POSITION_READ;
		case POSITION_READ:
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("Enviando a posição do arquivo " + position);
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
				e.printStackTrace();
				return false;
			}
			// With a partial write, e.g. 3 of 8 bytes sent, this returns true and the next call
			// resumes at POSITION_READ with the same buffer, without reading the position again.
			if (buffer.hasRemaining())
			{
				return true;
			}
			// Clearing the buffer leaves it empty for the next state.
			buffer.clear();
			currentState = InternalState.POSITION_WRITTEN;

			session.setCurrentState(new GetOperationState());
			break;
		default:
			break;
		}
		return true;
	}

}
