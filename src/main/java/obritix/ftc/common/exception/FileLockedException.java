package obritix.ftc.common.exception;

/**
 * Exceção lançada quando o arquivo está reservado para outro usuário.
 */
public class FileLockedException extends Exception {

  /**
   * Constrói a exceção com a mensagem dada.
   * 
   * @param message mensagem que descreve o erro
   */
  public FileLockedException(String message) {
    super(message);
  }
}
