package obritix.ftc.server.states;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc.common.logic.PrimitiveTypeSize;
import obritix.ftc.server.FileChannelRequestInfo;
import obritix.ftc.server.FileServer;
import obritix.ftc.server.Session;
import obritix.ftc.utils.IOUtils;

/**
 * Implementação de {@link State} que trata uma requisição de leitura.
 * 
 *
 */
public final class ReadState implements State
{

	/**
	 * Enumeração que determina os estados internos.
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
		 * Quantidade de bytes lida.
		 */
		BYTE_COUNT_READ,

		/**
		 * Bytes enviados.
		 */
		BYTES_SENT
	}

	/**
	 * Estado interno corrente.
	 */
	private InternalState currentState;

	/**
	 * Posição dos bytes lidos do canal.
	 */
	private long position;

	/**
	 * Quantidade de bytes a serem lidos.
	 */
	private long count;

	/**
	 * Logger compartilhado.
	 */
	private static final Logger logger = Logger.getLogger("obritix.ftc");

	/**
	 * Constante que define o limite máximo de bytes que podem ser lidos se o
	 * método TransferTo nativo do NIO estiver disponível.
	 */
	public static final long MAX_BYTES = Integer.MAX_VALUE; // 2Gb

	/**
	 * Quantidade de bytes enviados.
	 */
	private long bytesSent = 0;

	/**
	 * Construtor que inicializa o estado interno para {@link InternalState#INITIAL}.
	 */
	public ReadState()
	{
		currentState = InternalState.INITIAL;
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("Estado de leitura.");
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
				if (logger.isLoggable(Level.FINER))
				{
					logger.finer("Position " + position);
				}
			}
		case POSITION_READ:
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
				count = buffer.getLong();
				buffer.clear();
				currentState = InternalState.BYTE_COUNT_READ;
				if (logger.isLoggable(Level.FINER))
				{
					logger.finer("Quantidade pedida " + count);
				}
			}
		default:
			break;
		}
		return true;
	}

	/**
	 * Tratamento específico para leitura de arquivos no estado
	 * {@link InternalState#BYTE_COUNT_READ} .
	 * 
	 * @param session Sessão associada a conexão que está sendo tratada.
	 */
	@Override
	public boolean write(Session session)
	{
		SocketChannel channel = session.getChannel();
		switch (currentState)
		{
		case BYTE_COUNT_READ:
			ByteBuffer buffer = session.getBuffer();
			FileChannel fileChannel = session.getFileChannel();
			FileChannelRequestInfo fileInfo = session.getFileChannelInfo();
			long bytesWritten = 0;
			try
			{
				long bytesToRead = this.count - this.bytesSent;
				if (!fileInfo.useTransferTo()
						|| (count > MAX_BYTES && FileServer.PLATAFORM_HAS_TRANSFERTO_BUG))
				{
					bytesWritten = IOUtils.transferToNonBlock(fileChannel,
							this.position + this.bytesSent, bytesToRead,
							channel, buffer);
					buffer.clear();
				}
				else
				{
					if (logger.isLoggable(Level.FINEST))
					{
						logger.finest("Using TransferTo");
					}
					bytesWritten = fileChannel.transferTo(this.position
							+ this.bytesSent, bytesToRead, channel);
				}
				if (bytesWritten > 0)
				{
					session.markLastActivity();
				}
				else if (bytesToRead > 0
						&& this.position + this.bytesSent >= fileChannel.size())
				{
					// O arquivo terminou antes de count bytes: a sessão é
					// encerrada para que o cliente receba o fim do stream.
					return false;
				}
			}
			catch (IOException e)
			{
				buffer.clear();
				session.getFileServer().exceptionRaised(e,
						session.getFileChannelInfo().getFileId());
				return false;
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				return false;
			}
			if (logger.isLoggable(Level.FINEST))
			{
				logger.finest("Enviados " + bytesWritten);
			}
			bytesSent += bytesWritten;
			if (bytesSent == count)
			{
				currentState = InternalState.BYTES_SENT;
				session.setCurrentState(new GetOperationState());
			}
			break;
		default:
			break;
		}
		return true;
	}

}
