package obritix.ftc.server.states;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc.common.logic.ErrorCode;
import obritix.ftc.common.logic.PrimitiveTypeSize;
import obritix.ftc.server.Session;

/**
 * Implementação de {@link State} que altera a posição do atual do arquivo.
 * 
 *
 */
public final class SetPositionState implements State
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
		 * Posição lida.
		 */
		POSITION_READ,

		/**
		 * Código de erro enviado.
		 */
		ERROR_CODE_SENT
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
	 * Código de erro.
	 */
	private ErrorCode errorCode;

	/**
	 * Logger compartilhado.
	 */
	private static final Logger logger = Logger.getLogger("obritix.ftc");

	/**
	 * Construtor que inicializa o estado interno para {@link InternalState#INITIAL}.
	 */
	public SetPositionState()
	{
		currentState = InternalState.INITIAL;
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("Estado para definir a posição de um arquivo.");
		}
	}

	/**
	 * @see obritix.ftc.server.states.State#read(obritix.ftc.server.Session)
	 */
	public boolean read(Session session)
	{
		ByteBuffer buffer = session.getBuffer();
		SocketChannel channel = session.getChannel();
		switch (currentState)
		{
		case INITIAL:
			buffer.limit(PrimitiveTypeSize.LONG.getSize());
			try
			{
				int bytesRead = channel.read(buffer);
				if (bytesRead > 0)
				{
					session.markLastActivity();
				}
				else if (bytesRead < 0)
				{
					return false;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			if (buffer.hasRemaining())
			{
				return true;
			}
			else
			{
				buffer.flip();
				position = buffer.getLong();
				buffer.clear();
				currentState = InternalState.POSITION_READ;

				FileChannel fileChannel = session.getFileChannel();
				try
				{
					fileChannel.position(position);
					errorCode = ErrorCode.OK;
				}
				catch (IOException | IllegalArgumentException e)
				{
					e.printStackTrace();
					errorCode = ErrorCode.FAILURE;
				}
			}
		default:
			break;
		}
		return true;
	}

	/**
	 * Tratamento específico definir a posição de um arquivo no estado
	 * {@link InternalState#POSITION_READ} .
	 * 
	 * @param session Sessão associada a conexão que está sendo tratada.
	 */
	@Override
	public boolean write(Session session)
	{
		ByteBuffer buffer = session.getBuffer();
		SocketChannel channel = session.getChannel();
		switch (currentState)
		{
		case POSITION_READ:
			buffer.limit(PrimitiveTypeSize.BYTE.getSize());
			buffer.put(errorCode.getCode());
			buffer.flip();
			try
			{
				if (channel.write(buffer) > 0)
				{
					session.markLastActivity();
				}
				else
				{
					return true;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			buffer.clear();
			currentState = InternalState.ERROR_CODE_SENT;

			session.setCurrentState(new GetOperationState());
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("Código " + errorCode + " enviado.");
			}
			break;
		default:
			break;
		}
		return true;
	}

}
