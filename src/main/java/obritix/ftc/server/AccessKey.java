package obritix.ftc.server;

import java.security.SecureRandom;
import java.util.Arrays;

import obritix.ftc.common.exception.InvalidArraySize;

/**
 * Chave de acesso concedida pelo servidor a um cliente, com tamanho fixo.
 */
public final class AccessKey {

	/** Tamanho da chave em bytes. */
	public static final int SIZE = 16;

	/** Gerador das chaves novas. */
	private static final SecureRandom random = new SecureRandom();

	private final byte[] bytes;

	/**
	 * Cria uma chave nova e aleatória.
	 */
	public AccessKey() {
		this.bytes = new byte[SIZE];
		random.nextBytes(this.bytes);
	}

	/**
	 * Cria a chave a partir dos seus bytes.
	 * 
	 * @param bytes
	 *            bytes da chave
	 * @throws InvalidArraySize
	 *             se o array não tem {@link #SIZE} bytes
	 */
	public AccessKey(byte[] bytes) throws InvalidArraySize {
		if (bytes.length != SIZE) {
			throw new InvalidArraySize("A chave deve ter " + SIZE + " bytes.");
		}
		this.bytes = bytes.clone();
	}

	/**
	 * @return uma cópia dos bytes da chave
	 */
	public byte[] getBytes() {
		return bytes.clone();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AccessKey
				&& Arrays.equals(bytes, ((AccessKey) other).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
