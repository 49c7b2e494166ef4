package obritix.ftc.server.states;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc.common.exception.FailureException;
import obritix.ftc.common.exception.PermissionException;
import obritix.ftc.common.logic.ErrorCode;
import obritix.ftc.common.logic.PrimitiveTypeSize;
import obritix.ftc.server.FileChannelRequestInfo;
import obritix.ftc.server.FileServer;
import obritix.ftc.server.Session;

/**
 * Implementação de {@link State} abertura de arquivos.
 * 
 *
 */
public abstract class OpenState implements State
{

	/**
	 * Enumeração que determina os estados internos (leitura).
	 * 
	 *
	 */
	protected enum InternalState
	{
		/**
		 * Estado inicial.
		 */
		INITIAL,

		/**
		 * Tamanho do identificador de arquivo recebido.
		 */
		IDENTIFIER_SIZE_RECEIVED,

		/**
		 * Identificador de arquivo recebido.
		 */
		IDENTIFIER_RECEIVED,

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
	 * Tamanho do identificador do arquivo.
	 */
	private byte fileIdSize;

	/**
	 * Byte array correspondente ao identificador de arquivo.
	 */
	private byte[] fileId;

	/**
	 * Canal de arquivo correspondente.
	 */
	private FileChannel fileChannel;

	/**
	 * Código de erro a ser enviado.
	 */
	private ErrorCode errorCode;

	/**
	 * Somente leitura?
	 */
	private boolean readOnly;

	/**
	 * Logger compartilhado.
	 */
	private static final Logger logger = Logger.getLogger("obritix.ftc");

	/**
	 * Construtor que inicializa a estado para operação de abertura e somente
	 * leitura (ou não).
	 * 
	 * @param readOnly Somente leitura?
	 */
	protected OpenState(boolean readOnly)
	{
		this.readOnly = readOnly;
		currentState = InternalState.INITIAL;
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("Estado de abertura de arquivo. Somente leitura? "
					+ readOnly);
		}
	}

	/**
	 * Tratamento específico de abertura de arquivo para a leitura do
	 * identificador.
	 * 
	 * @param session Sessão associada a conexão que está sendo tratada.
	 */
	public boolean read(Session session)
	{
		ByteBuffer buffer = session.getBuffer();
		SocketChannel channel = session.getChannel();
		switch (currentState)
		{
		case INITIAL:
			buffer.limit(PrimitiveTypeSize.BYTE.getSize());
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
				fileIdSize = buffer.get();
				buffer.clear();
				currentState = InternalState.IDENTIFIER_SIZE_RECEIVED;
				if (logger.isLoggable(Level.FINER))
				{
					logger.finer("Tamanho do identificador lido " + fileIdSize);
				}
				if (fileIdSize < 0)
				{
					errorCode = ErrorCode.NO_PERMISSION;
					currentState = InternalState.IDENTIFIER_RECEIVED;
					break;
				}
			}
		case IDENTIFIER_SIZE_RECEIVED:
			buffer.limit(fileIdSize);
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
				fileId = new byte[fileIdSize];
				buffer.get(fileId);
				buffer.clear();
				currentState = InternalState.IDENTIFIER_RECEIVED;
				if (logger.isLoggable(Level.FINER))
				{
					logger.finer("Identificador lido " + fileId);
				}
				FileChannelRequestInfo fileChannelInfo = session
						.getFileChannelInfo();
				if (Arrays.equals(fileId, fileChannelInfo.getFileId()))
				{
					FileServer fileServer = session.getFileServer();
					try
					{
						fileChannel = fileServer.createFileChannel(
								fileChannelInfo.getRequester(),
								fileChannelInfo.getFileId(), readOnly);
						if (fileChannel == null)
						{
							errorCode = ErrorCode.FILE_NOT_FOUND;
						}
						else
						{
							errorCode = ErrorCode.OK;
						}
					}
					catch (FailureException e)
					{
						errorCode = ErrorCode.FAILURE;
					}
					catch (PermissionException e)
					{
						errorCode = ErrorCode.NO_PERMISSION;
					}
				}
				else
				{
					errorCode = ErrorCode.NO_PERMISSION;
				}
			}
		default:
			break;
		}
		return true;
	}

	/**
	 * Tratamento específico de abertura de arquivo para escrita do código de
	 * erro.
	 * 
	 * @param session Sessão associada a conexão que está sendo tratada.
	 */
	public boolean write(Session session)
	{
		ByteBuffer buffer = session.getBuffer();
		SocketChannel channel = session.getChannel();
		switch (currentState)
		{
		case IDENTIFIER_RECEIVED:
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
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("Código " + errorCode + " enviado.");
			}
			if (errorCode.equals(ErrorCode.OK))
			{
				session.setFileChannel(fileChannel);
				session.setCurrentState(new GetOperationState());
			}
			else
			{
				return false;
			}
		default:
			break;
		}
		return true;
	}
}
