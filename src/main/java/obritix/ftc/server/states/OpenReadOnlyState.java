package obritix.ftc.server.states;

/**
 * Implementação de {@link State} para operação de abertura de arquivo para
 * leitura.
 * 
 *
 */
public final class OpenReadOnlyState extends OpenState
{

	/**
	 * Construtor que define estado para operação de abertura de arquivo para
	 * leitura.
	 */
	public OpenReadOnlyState()
	{
		super(true);
	}

}
