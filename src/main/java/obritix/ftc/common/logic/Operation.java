package obritix.ftc.common.logic;

/**
 * Operações que o cliente pede ao servidor, cada uma com um byte.
 */
public enum Operation {

  /** Abre o arquivo somente para leitura. */
  OPEN_READ_ONLY((byte) 0),
  /** Abre o arquivo para leitura e escrita. */
  OPEN_READ_WRITE((byte) 1),
  /** Fecha o canal. */
  CLOSE((byte) 2),
  /** Lê bytes do arquivo. */
  READ((byte) 3),
  /** Escreve bytes no arquivo. */
  WRITE((byte) 4),
  /** Obtém a posição do canal. */
  GET_POSITION((byte) 5),
  /** Define a posição do canal. */
  SET_POSITION((byte) 6),
  /** Obtém o tamanho do arquivo. */
  GET_SIZE((byte) 7),
  /** Define o tamanho do arquivo. */
  SET_SIZE((byte) 8);

  /** Código enviado pela rede. */
  private final byte code;

  private Operation(byte code) {
    this.code = code;
  }

  /**
   * @return o código enviado pela rede
   */
  public byte getCode() {
    return this.code;
  }

  /**
   * Obtém a operação correspondente ao byte recebido.
   * 
   * @param code byte recebido
   * @return a operação, ou <code>null</code> se o byte não corresponde a
   *         nenhuma operação
   */
  public static Operation valueOf(byte code) {
    for (Operation operation : values()) {
      if (operation.code == code) {
        return operation;
      }
    }
    return null;
  }
}
