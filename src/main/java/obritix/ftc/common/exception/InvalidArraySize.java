package obritix.ftc.common.exception;

/**
 * Exceção lançada quando um array não tem o tamanho esperado.
 */
public class InvalidArraySize extends Exception {

  /**
   * Constrói a exceção com a mensagem dada.
   * 
   * @param message mensagem que descreve o erro
   */
  public InvalidArraySize(String message) {
    super(message);
  }
}
