/*
 * Reads a one-byte key length and then that many key bytes, looks the key up through the file
 * server and sends back a one-byte result code. The INITIAL case falls through into
 * KEY_SIZE_RECEIVED, so the key can be read in the same call once its length is known. A partial
 * read returns true and resumes from the stored state on the next call. The write method acts only
 * in KEY_RECEIVED; on OK it moves the session to GetOperationState, and on any other code it sets
 * the session's state to null.
 */
package obritix.ftc.server.states;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc.common.exception.InvalidArraySize;
import obritix.ftc.common.logic.ErrorCode;
import obritix.ftc.common.logic.PrimitiveTypeSize;
import obritix.ftc.server.AccessKey;
import obritix.ftc.server.FileChannelRequestInfo;
import obritix.ftc.server.FileServer;
import obritix.ftc.server.Session;

/**
 * Estado de validação de uma chave.
 */
public final class ValidateKeyState implements State {

	/** Estados internos. */
	private enum InternalState {
		INITIAL, KEY_SIZE_RECEIVED, KEY_RECEIVED, ERROR_CODE_SENT
	}

	private InternalState currentState;
	private byte keySize;
	private byte[] key;
	private ErrorCode errorCode;
	/** Logger. */
	private final static Logger logger = Logger.getLogger("obritix.ftc");

	public ValidateKeyState() {
		this.currentState = InternalState.INITIAL;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Estado de validação de chave.");
		}
	}

	public boolean read(Session session) {
		ByteBuffer buffer = session.getBuffer();
		SocketChannel channel = session.getChannel();
		switch (currentState) {
		case INITIAL:
			buffer.limit(PrimitiveTypeSize.BYTE.getSize());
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
			if (buffer.hasRemaining()) {
				return true;
			}
			buffer.flip();
			keySize = buffer.get();
			buffer.clear();
			currentState = InternalState.KEY_SIZE_RECEIVED;
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Tamanho da chave lido " + keySize);
			}
			// The length is a signed byte, so lengths from 128 to 255 arrive as negative values
			// and are rejected, as are lengths over the buffer capacity. A rejected length jumps
			// straight to KEY_RECEIVED with INVALID_KEY and reads no key bytes.
			if (keySize < 0 || keySize > buffer.capacity()) {
				errorCode = ErrorCode.INVALID_KEY;
				currentState = InternalState.KEY_RECEIVED;
				break;
			}
		// A valid length has no break before this case, so the key bytes are read in the same
		// call.
		case KEY_SIZE_RECEIVED:
			// Example: with keySize 16, exactly 16 bytes gather before the lookup. With keySize 0
			// nothing remains, so an empty key is taken at once.
			buffer.limit(keySize);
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
			if (buffer.hasRemaining()) {
				return true;
			}
			buffer.flip();
			key = new byte[keySize];
			buffer.get(key);
			buffer.clear();
			currentState = InternalState.KEY_RECEIVED;

			FileServer fileServer = session.getFileServer();
			// If AccessKey rejects the array, accessKey stays null and is still passed to the
			// lookup.
			AccessKey accessKey = null;
			try {
				accessKey = new AccessKey(key);
			} catch (InvalidArraySize e) {
				errorCode = ErrorCode.INVALID_KEY;
			}

			FileChannelRequestInfo fileChannelInfo = fileServer
					.getFileChannelInfo(accessKey);

			// A refused session takes priority over key checks. Only on OK is the file channel
			// info stored in the session, where later states read it.
			if (session.isRefused()) {
				errorCode = ErrorCode.MAX_CLIENTS_REACHED;
			} else if (fileChannelInfo == null) {
				errorCode = ErrorCode.INVALID_KEY;
			} else {
				errorCode = ErrorCode.OK;
				session.setFileChannelInfo(fileChannelInfo);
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
		case KEY_RECEIVED:
			buffer.limit(PrimitiveTypeSize.BYTE.getSize());
			buffer.put(errorCode.getCode());

			buffer.flip();
			try {
				// If no byte is written, the state stays KEY_RECEIVED, so the next call puts the
				// code again.
				if (channel.write(buffer) > 0) {
					session.markLastActivity();
				} else {
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			buffer.clear();
			currentState = InternalState.ERROR_CODE_SENT;
			// Any code other than OK leaves the session with no current state.
			if (errorCode.equals(ErrorCode.OK)) {
				session.setCurrentState(new GetOperationState());
			} else {
				session.setCurrentState(null);
			}
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Código " + errorCode + " enviado.");
			}
			break;
		default:
		}
		return true;
	}
}
