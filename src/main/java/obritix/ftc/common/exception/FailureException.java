package obritix.ftc.common.exception;

/**
 * Exceção lançada quando ocorre uma falha genérica na comunicação com o
 * servidor ou no acesso ao arquivo.
 */
public class FailureException extends Exception {

  /**
   * Constrói a exceção com a mensagem dada.
   * 
   * @param message mensagem que descreve o erro
   */
  public FailureException(String message) {
    super(message);
  }

  /**
   * Constrói a exceção a partir da sua causa.
   * 
   * @param cause causa da falha
   */
  public FailureException(Throwable cause) {
    super(cause);
  }
}
