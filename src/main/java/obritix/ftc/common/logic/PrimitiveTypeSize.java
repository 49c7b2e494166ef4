package obritix.ftc.common.logic;

/**
 * Tamanho em bytes dos tipos primitivos enviados pela rede.
 */
public enum PrimitiveTypeSize {

  /** Um byte. */
  BYTE(1),
  /** Um long, oito bytes. */
  LONG(8);

  /** Tamanho em bytes. */
  private final int size;

  private PrimitiveTypeSize(int size) {
    this.size = size;
  }

  /**
   * @return o tamanho em bytes
   */
  public int getSize() {
    return this.size;
  }
}
