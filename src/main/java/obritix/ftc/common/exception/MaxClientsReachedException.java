package obritix.ftc.common.exception;

/**
 * Exceção lançada quando o servidor atingiu o número máximo de clientes
 * conectados.
 */
public class MaxClientsReachedException extends Exception {

  /**
   * Constrói a exceção com a mensagem dada.
   * 
   * @param message mensagem que descreve o erro
   */
  public MaxClientsReachedException(String message) {
    super(message);
  }
}
