package obritix.ftc.server.states;

import obritix.ftc.server.Session;

/**
 * Estado de uma sessão. Possui dois métodos para a leitura e escrita em um
 * canal a partir de uma sessão.
 */
public interface State {

	/**
	 * Método para leitura de dados.
	 * 
	 * @param session
	 *            sessão da conexão do estado
	 * @return {@code true} caso seja possível continuar a ser executado ou
	 *         {@code false} caso contrário
	 */
	boolean read(Session session);

	/**
	 * Método para escrita de dados.
	 * 
	 * @param session
	 *            sessão da conexão do estado
	 * @return {@code true} caso seja possível continuar a ser executado ou
	 *         {@code false} caso contrário
	 */
	boolean write(Session session);
}
