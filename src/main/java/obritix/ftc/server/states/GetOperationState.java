/*
 * Reads one operation byte from the client and either hands the session to the state for that
 * operation or, for CLOSE, closes the file channel and answers with a one-byte code. The server
 * calls read before write on each selector pass. write stays idle until closeCode is set, then
 * sends it and clears the state so the server ends the session.
 */
package obritix.ftc.server.states;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc.common.logic.ErrorCode;
import obritix.ftc.common.logic.Operation;
import obritix.ftc.common.logic.PrimitiveTypeSize;
import obritix.ftc.server.Session;

/**
 * Estado que lê o código da operação pedida e passa a sessão ao estado que a
 * trata. O fechamento é tratado aqui mesmo: o canal do arquivo é fechado, o
 * código de erro é enviado e a sessão termina.
 */
public final class GetOperationState implements State {

	/** Código de erro do fechamento, definido quando a operação é CLOSE. */
	private ErrorCode closeCode;
	/** Logger. */
	private final static Logger logger = Logger.getLogger("obritix.ftc");

	public GetOperationState() {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Estado de leitura de operação.");
		}
	}

	public boolean read(Session session) {
		ByteBuffer buffer = session.getBuffer();
		SocketChannel channel = session.getChannel();
		// Limiting to one byte keeps the read from consuming bytes of the next request; the buffer
		// position carries over, so a byte arriving in a later pass completes it.
		buffer.limit(PrimitiveTypeSize.BYTE.getSize());
		try {
			int bytesRead = channel.read(buffer);
			// Zero bytes is normal on a non-blocking socket; -1 means the client closed, and
			// returning false makes the server close the session.
			if (bytesRead > 0) {
				session.markLastActivity();
			} else if (bytesRead < 0) {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// No byte yet: stay in this state and wait for the next pass.
		if (buffer.hasRemaining()) {
			return true;
		}
		buffer.flip();
		Operation operation = Operation.valueOf(buffer.get());
		buffer.clear();
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Operação lida " + operation);
		}
		if (operation == null) {
			// An unknown byte ends the session without any reply.
			return false;
		}
		switch (operation) {
		case OPEN_READ_ONLY:
			session.setCurrentState(new OpenReadOnlyState());
			break;
		case OPEN_READ_WRITE:
			session.setCurrentState(new OpenReadWriteState());
			break;
		case READ:
			session.setCurrentState(new ReadState());
			break;
		case WRITE:
			session.setCurrentState(new WriteState());
			break;
		case GET_POSITION:
			session.setCurrentState(new GetPositionState());
			break;
		case SET_POSITION:
			session.setCurrentState(new SetPositionState());
			break;
		case GET_SIZE:
			session.setCurrentState(new GetSizeState());
			break;
		case SET_SIZE:
			session.setCurrentState(new SetSizeState());
			break;
		// This state stays current, so the following write call sends closeCode.
		case CLOSE:
			closeCode = ErrorCode.OK;
			FileChannel fileChannel = session.getFileChannel();
			try {
				if (fileChannel != null) {
					fileChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				closeCode = ErrorCode.FAILURE;
			}
			break;
		default:
		}
		return true;
	}

	public boolean write(Session session) {
		// A null closeCode means no CLOSE was read, so there is nothing to send.
		if (closeCode == null) {
			return true;
		}
		ByteBuffer buffer = session.getBuffer();
		SocketChannel channel = session.getChannel();
		buffer.limit(PrimitiveTypeSize.BYTE.getSize());
		buffer.put(closeCode.getCode());
		buffer.flip();
		try {
			if (channel.write(buffer) > 0) {
				session.markLastActivity();
			} else {
				// The finally block clears the buffer and closeCode is kept, so the next write
				// call rebuilds and retries the whole byte.
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			buffer.clear();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Código " + closeCode + " enviado.");
		}
		// A null state makes the server close the session and free its client slot.
		session.setCurrentState(null);
		return true;
	}
}
