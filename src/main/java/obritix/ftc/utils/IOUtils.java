package obritix.ftc.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

/**
 * Cópia de dados entre um arquivo e um {@link SocketChannel} não bloqueante,
 * usando um buffer intermediário. Cada chamada copia no máximo a capacidade do
 * buffer e retorna os bytes que de fato passaram.
 */
public final class IOUtils {

  private IOUtils() {
  }

  /**
   * Envia bytes do arquivo para o socket.
   * 
   * @param fileChannel arquivo de origem
   * @param position posição no arquivo
   * @param count número máximo de bytes
   * @param channel socket de destino
   * @param buffer buffer intermediário
   * @return número de bytes enviados ao socket
   * @throws IOException se ocorrer algum erro de IO
   */
  public static long transferToNonBlock(FileChannel fileChannel,
      long position, long count, SocketChannel channel, ByteBuffer buffer)
      throws IOException {
    limit(buffer, count);
    try {
      if (fileChannel.read(buffer, position) <= 0) {
        return 0;
      }
      buffer.flip();
      return channel.write(buffer);
    }
    finally {
      buffer.clear();
    }
  }

  /**
   * Grava no arquivo os bytes recebidos do socket.
   * 
   * @param fileChannel arquivo de destino
   * @param position posição no arquivo
   * @param count número máximo de bytes
   * @param channel socket de origem
   * @param buffer buffer intermediário
   * @return número de bytes gravados no arquivo
   * @throws IOException se ocorrer algum erro de IO
   */
  public static long transferFromNonBlock(FileChannel fileChannel,
      long position, long count, SocketChannel channel, ByteBuffer buffer)
      throws IOException {
    limit(buffer, count);
    try {
      if (channel.read(buffer) <= 0) {
        return 0;
      }
      buffer.flip();
      long written = 0;
      while (buffer.hasRemaining()) {
        written += fileChannel.write(buffer, position + written);
      }
      return written;
    }
    finally {
      buffer.clear();
    }
  }

  /**
   * Limpa o buffer e limita-o a <code>count</code> bytes.
   */
  private static void limit(ByteBuffer buffer, long count) {
    buffer.clear();
    if (count < buffer.capacity()) {
      buffer.limit((int) count);
    }
  }
}
