/*
 * Receives a client upload into the session's file. Two 8-byte longs give the start position and
 * the byte count, the server replies with a one-byte code telling whether the file is locked, and
 * then bytes flow from the socket into the file until count of them have arrived. The read method
 * handles the two longs (INITIAL, then POSITION_READ) and the data (CHECKED). The write method
 * acts only in BYTE_COUNT_READ. bytesReceived carries the progress across calls, so each transfer
 * resumes at position + bytesReceived.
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
import obritix.ftc.server.FileChannelRequestInfo;
import obritix.ftc.server.Session;
import obritix.ftc.utils.IOUtils;

/**
 * Estado de escrita.
 */
public final class WriteState implements State {

	/** Estados internos. */
	private enum InternalState {
		INITIAL, CHECKED, POSITION_READ, BYTE_COUNT_READ, BYTES_RECEIVED
	}

	private InternalState currentState;
	private long position;
	private long count;
	private long bytesReceived;
	/** Logger. */
	private final static Logger logger = Logger.getLogger("obritix.ftc");

	public WriteState() {
		this.currentState = InternalState.INITIAL;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Estado de escrita.");
		}
	}

	public boolean read(Session session) {
		ByteBuffer buffer = session.getBuffer();
		SocketChannel channel = session.getChannel();
		switch (currentState) {
		case INITIAL:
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
			if (buffer.hasRemaining()) {
				return true;
			}
			buffer.flip();
			position = buffer.getLong();
			buffer.clear();
			currentState = InternalState.POSITION_READ;
			// The method returns after each long instead of falling through, so the count is read
			// on a later call.
			return true;
		case POSITION_READ:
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
			if (buffer.hasRemaining()) {
				return true;
			}
			buffer.flip();
			count = buffer.getLong();
			buffer.clear();
			currentState = InternalState.BYTE_COUNT_READ;
			return true;
		// This case is reached only after write has sent OK. Example: with position 1000 and count
		// 500, after 200 bytes have been received this call writes at most 300 bytes starting at
		// file offset 1200.
		case CHECKED:
			FileChannel fileChannel = session.getFileChannel();
			FileChannelRequestInfo fileInfo = session.getFileChannelInfo();

			long bytesRead = 0;
			try {
				// The request info flag chooses between FileChannel.transferFrom and
				// IOUtils.transferFromNonBlock, which also uses the shared session buffer.
				if (fileInfo.useTransferTo()) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("Using TransferFrom");
					}
					bytesRead = fileChannel.transferFrom(channel, position
							+ bytesReceived, (count - bytesReceived));
				} else {
					bytesRead = IOUtils.transferFromNonBlock(fileChannel,
							position + bytesReceived, (count - bytesReceived),
							channel, buffer);
				}
				if (bytesRead > 0) {
					session.markLastActivity();
				}
			} catch (IOException e) {
				// I/O failures are reported to the file server along with the file id, and
				// returning false stops this state's processing.
				session.getFileServer().exceptionRaised(e,
						session.getFileChannelInfo().getFileId());
				return false;
			} catch (IllegalArgumentException | NonWritableChannelException e) {
				e.printStackTrace();
				return false;
			}
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Recebidos " + bytesRead);
			}
			bytesReceived += bytesRead;

			// The upload counts as complete only when the total is exactly count. A count of zero
			// completes on the first transfer call, which moves 0 bytes.
			if (bytesReceived == count) {
				currentState = InternalState.BYTES_RECEIVED;
				session.setCurrentState(new GetOperationState());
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
		case BYTE_COUNT_READ:
			ErrorCode errorCode;
			FileChannelRequestInfo fileChannelInfo = session
					.getFileChannelInfo();

			// The lock is checked for this requester and file id, and the result picks the code
			// sent to the client.
			if (session.getFileServer().isLocked(
					fileChannelInfo.getRequester(),
					fileChannelInfo.getFileId())) {
				errorCode = ErrorCode.FILE_LOCKED;
			} else
				errorCode = ErrorCode.OK;

			buffer.limit(PrimitiveTypeSize.BYTE.getSize());
			buffer.put(errorCode.getCode());

			buffer.flip();
			try {
				// If no byte is written, the method returns with the state unchanged, so the next
				// call repeats the lock check and resends. The finally block clears the buffer on
				// every path.
				if (channel.write(buffer) > 0) {
					session.markLastActivity();
				} else {
					return true;
				}
			} catch (IOException e) {
				session.getFileServer().exceptionRaised(e,
						session.getFileChannelInfo().getFileId());
				return false;
			} finally {
				buffer.clear();
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Código " + errorCode + " enviado.");
			}

			// Only OK enables the data transfer. FILE_LOCKED sends the session straight back to
			// GetOperationState.
			if (errorCode.equals(ErrorCode.OK)) {
				currentState = InternalState.CHECKED;
			} else {
				session.setCurrentState(new GetOperationState());
			}
			break;
		default:
		}
		return true;
	}
}
