package obritix.ftc.common.logic;

/**
 * Informações que o servidor entrega a um cliente para que ele abra um
 * {@link RemoteFileChannel}.
 */
public final class RemoteFileChannelInfo {

  /** Identificador do canal. */
  private final byte[] identifier;

  /** Determina se o canal pode ser aberto para escrita. */
  private final boolean writable;

  /** Endereço do servidor. */
  private final String host;

  /** Porta do servidor. */
  private final int port;

  /** Chave de acesso ao sistema de arquivos remoto. */
  private final byte[] key;

  /**
   * Constrói as informações do canal.
   * 
   * @param identifier identificador do canal
   * @param writable determina se o canal pode ser aberto para escrita
   * @param host endereço do servidor
   * @param port porta do servidor
   * @param key chave de acesso ao sistema de arquivos
   */
  public RemoteFileChannelInfo(byte[] identifier, boolean writable,
      String host, int port, byte[] key) {
    this.identifier = identifier;
    this.writable = writable;
    this.host = host;
    this.port = port;
    this.key = key;
  }

  public byte[] getIdentifier() {
    return this.identifier;
  }

  public boolean isWritable() {
    return this.writable;
  }

  public String getHost() {
    return this.host;
  }

  public int getPort() {
    return this.port;
  }

  public byte[] getKey() {
    return this.key;
  }
}
