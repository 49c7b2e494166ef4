/*
 * Reads an 8-byte size from the client socket, resizes the session's file to that size and replies
 * with a one-byte result code, then hands the session to a new GetOperationState. The read method
 * gathers the long across as many calls as needed in the shared session buffer and does the resize
 * once all eight bytes are in. The write method acts only after read has moved the internal state
 * to SIZE_READ. It sends the code that read stored in errorCode.
 */
package obritix.ftc.server.states;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc.common.logic.ErrorCode;
import obritix.ftc.common.logic.PrimitiveTypeSize;
import obritix.ftc.server.Session;

/**
 * Estado que altera o tamanho de um arquivo.
 */
public final class SetSizeState implements State {

	/** Estados internos. */
	private enum InternalState {
		INITIAL, SIZE_READ, ERROR_CODE_SENT
	}

	private InternalState currentState;
	private ErrorCode errorCode;
	/** Logger. */
	private final static Logger logger = Logger.getLogger("obritix.ftc");

	public SetSizeState() {
		this.currentState = InternalState.INITIAL;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Estado que altera o tamanho de um arquivo.");
		}
	}

	public boolean read(Session session) {
		ByteBuffer buffer = session.getBuffer();
		SocketChannel channel = session.getChannel();
		switch (currentState) {
		case INITIAL:
			// Capping the limit at eight bytes stops a read from taking any byte past the long,
			// and bytes from a partial read stay in the buffer for the next call.
			buffer.limit(PrimitiveTypeSize.LONG.getSize());
			try {
				int bytesRead = channel.read(buffer);
				if (bytesRead > 0) {
					session.markLastActivity();
				} else if (bytesRead < 0) {
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			// While the long is incomplete the state stays INITIAL, so the next call goes on
			// filling from the current buffer position.
			if (buffer.hasRemaining()) {
				return true;
			}
			buffer.flip();
			long size = buffer.getLong();
			buffer.clear();
			currentState = InternalState.SIZE_READ;

			FileChannel fileChannel = session.getFileChannel();

			try {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Atual tamanho: " + fileChannel.size());
					logger.finer("Novo tamanho: " + size);
				}
				// Example: for a 100-byte file, a size of 150 writes one zero byte at offset 149,
				// while a size of 40 truncates to 40. A negative size takes the truncate branch,
				// which throws IllegalArgumentException and yields FAILURE.
				if (size > fileChannel.size()) {
					ByteBuffer src = ByteBuffer.wrap(new byte[] { 0 });
					long currentPosition = fileChannel.position();
					fileChannel.position(size - 1);
					fileChannel.write(src);
					// The channel position is put back so that growing the file does not move the
					// position that other operations use.
					fileChannel.position(currentPosition);
				} else {
					fileChannel.truncate(size);
				}
				errorCode = ErrorCode.OK;
			} catch (IOException | IllegalArgumentException
					| NonWritableChannelException e) {
				e.printStackTrace();
				// Failures are stored instead of returned so that the client still gets a result
				// code.
				errorCode = ErrorCode.FAILURE;
			}
			break;
		default:
		}
		return true;
	}

	public boolean write(Session session) {
		ByteBuffer buffer = session.getBuffer();
		SocketChannel channel = session.getChannel();
		switch (currentState) {
		case SIZE_READ:
			buffer.limit(PrimitiveTypeSize.BYTE.getSize());
			buffer.put(errorCode.getCode());

			buffer.flip();
			try {
				// If no byte is written, the method returns with SIZE_READ unchanged, so the next
				// call rebuilds and resends the code. The finally block clears the buffer on every
				// path.
				if (channel.write(buffer) > 0) {
					session.markLastActivity();
				} else {
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				buffer.clear();
			}
			currentState = InternalState.ERROR_CODE_SENT;

			session.setCurrentState(new GetOperationState());

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Código " + errorCode + " enviado.");
			}
			break;
		default:
		}
		return true;
	}
}
