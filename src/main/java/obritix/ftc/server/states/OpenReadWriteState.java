package obritix.ftc.server.states;

/**
 * Implementação de {@link State} para operação de abertura de arquivo para
 * leitura e escrita.
 * 
 *
 */
public final class OpenReadWriteState extends OpenState
{

	/**
	 * Construtor que define estado para operação de abertura de arquivo para
	 * leitura e escrita.
	 */
	public OpenReadWriteState()
	{
		super(false);
	}

}
