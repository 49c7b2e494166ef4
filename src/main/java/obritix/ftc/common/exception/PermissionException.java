package obritix.ftc.common.exception;

/**
 * Exceção lançada quando não há permissão para a operação pedida.
 */
public class PermissionException extends Exception {

  /**
   * Constrói a exceção com a mensagem dada.
   * 
   * @param message mensagem que descreve o erro
   */
  public PermissionException(String message) {
    super(message);
  }
}
