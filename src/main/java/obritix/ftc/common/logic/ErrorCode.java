package obritix.ftc.common.logic;

/**
 * Códigos de retorno enviados pelo servidor ao cliente, cada um com um byte.
 */
public enum ErrorCode {

  /** Operação realizada com sucesso. */
  OK((byte) 0),
  /** Chave de acesso inválida. */
  INVALID_KEY((byte) 1),
  /** Número máximo de clientes no servidor atingido. */
  MAX_CLIENTS_REACHED((byte) 2),
  /** Falha genérica no servidor. */
  FAILURE((byte) 3),
  /** Arquivo não encontrado. */
  FILE_NOT_FOUND((byte) 4),
  /** Sem permissão de acesso ao arquivo. */
  NO_PERMISSION((byte) 5),
  /** Arquivo reservado para outro usuário. */
  FILE_LOCKED((byte) 6);

  /** Código enviado pela rede. */
  private final byte code;

  private ErrorCode(byte code) {
    this.code = code;
  }

  /**
   * @return o código enviado pela rede
   */
  public byte getCode() {
    return this.code;
  }

  /**
   * Obtém o código de erro correspondente ao byte recebido.
   * 
   * @param code byte recebido
   * @return o código de erro, ou <code>null</code> se o byte não corresponde a
   *         nenhum código
   */
  public static ErrorCode valueOf(byte code) {
    for (ErrorCode errorCode : values()) {
      if (errorCode.code == code) {
        return errorCode;
      }
    }
    return null;
  }
}
