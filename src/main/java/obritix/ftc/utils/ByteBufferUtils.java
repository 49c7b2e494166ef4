package obritix.ftc.utils;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Envio e recebimento de valores por um {@link SocketChannel} bloqueante,
 * usando um buffer de controle. Todo método deixa o buffer limpo (posição zero
 * e limite na capacidade).
 */
public final class ByteBufferUtils {

  private ByteBufferUtils() {
  }

  /**
   * Envia um byte.
   * 
   * @param buffer buffer de controle
   * @param channel canal de envio
   * @param value byte a ser enviado
   * @throws IOException se ocorrer algum erro de IO
   */
  public static void writeByte(ByteBuffer buffer, SocketChannel channel,
      byte value) throws IOException {
    buffer.put(value);
    send(buffer, channel);
  }

  /**
   * Envia o tamanho do array em um byte, seguido dos bytes do array.
   * 
   * @param buffer buffer de controle
   * @param channel canal de envio
   * @param bytes bytes a serem enviados
   * @throws IOException se ocorrer algum erro de IO
   */
  public static void writeBytes(ByteBuffer buffer, SocketChannel channel,
      byte[] bytes) throws IOException {
    writeBytes(buffer, channel, 0, bytes);
  }

  /**
   * Envia os <code>size</code> bytes já colocados no buffer, seguidos do
   * tamanho do array em um byte e dos bytes do array.
   * 
   * @param buffer buffer de controle
   * @param channel canal de envio
   * @param size quantidade de bytes já colocados no buffer
   * @param bytes bytes a serem enviados
   * @throws IOException se ocorrer algum erro de IO
   */
  public static void writeBytes(ByteBuffer buffer, SocketChannel channel,
      int size, byte[] bytes) throws IOException {
    buffer.position(size);
    buffer.put((byte) bytes.length);
    buffer.put(bytes);
    send(buffer, channel);
  }

  /**
   * Envia os <code>size</code> bytes já colocados no buffer, seguidos de um
   * long.
   * 
   * @param buffer buffer de controle
   * @param channel canal de envio
   * @param size quantidade de bytes já colocados no buffer
   * @param value long a ser enviado
   * @throws IOException se ocorrer algum erro de IO
   */
  public static void writeLong(ByteBuffer buffer, SocketChannel channel,
      int size, long value) throws IOException {
    buffer.position(size);
    buffer.putLong(value);
    send(buffer, channel);
  }

  /**
   * Recebe um byte.
   * 
   * @param buffer buffer de controle
   * @param channel canal de recebimento
   * @return o byte recebido
   * @throws IOException se ocorrer algum erro de IO ou o canal terminar antes
   */
  public static byte readByte(ByteBuffer buffer, SocketChannel channel)
      throws IOException {
    byte value = receive(buffer, channel, 1).get();
    buffer.clear();
    return value;
  }

  /**
   * Recebe um long.
   * 
   * @param buffer buffer de controle
   * @param channel canal de recebimento
   * @return o long recebido
   * @throws IOException se ocorrer algum erro de IO ou o canal terminar antes
   */
  public static long readLong(ByteBuffer buffer, SocketChannel channel)
      throws IOException {
    long value = receive(buffer, channel, 8).getLong();
    buffer.clear();
    return value;
  }

  /**
   * Envia todo o conteúdo do buffer e o limpa.
   */
  private static void send(ByteBuffer buffer, SocketChannel channel)
      throws IOException {
    buffer.flip();
    try {
      while (buffer.hasRemaining()) {
        channel.write(buffer);
      }
    }
    finally {
      buffer.clear();
    }
  }

  /**
   * Recebe exatamente <code>size</code> bytes e deixa o buffer pronto para a
   * leitura deles.
   */
  private static ByteBuffer receive(ByteBuffer buffer, SocketChannel channel,
      int size) throws IOException {
    buffer.clear();
    buffer.limit(size);
    while (buffer.hasRemaining()) {
      if (channel.read(buffer) == -1) {
        buffer.clear();
        throw new EOFException("O canal terminou antes do valor esperado.");
      }
    }
    buffer.flip();
    return buffer;
  }
}
