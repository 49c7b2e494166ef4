package obritix.ftc.server;

/**
 * O que o servidor sabe de um acesso concedido: quem o pediu, o arquivo e se a
 * cópia usa o transferTo nativo do NIO.
 */
public final class FileChannelRequestInfo {

	private final Object requester;
	private final byte[] fileId;
	private final boolean useTransferTo;

	/**
	 * @param requester
	 *            quem pediu o acesso
	 * @param fileId
	 *            identificador do arquivo
	 * @param useTransferTo
	 *            determina se a cópia usa o transferTo nativo do NIO
	 */
	public FileChannelRequestInfo(Object requester, byte[] fileId,
			boolean useTransferTo) {
		this.requester = requester;
		this.fileId = fileId;
		this.useTransferTo = useTransferTo;
	}

	public Object getRequester() {
		return requester;
	}

	public byte[] getFileId() {
		return fileId;
	}

	public boolean useTransferTo() {
		return useTransferTo;
	}
}
