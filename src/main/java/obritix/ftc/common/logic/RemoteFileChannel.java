package obritix.ftc.common.logic;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import obritix.ftc.common.exception.FailureException;
import obritix.ftc.common.exception.FileLockedException;
import obritix.ftc.common.exception.MaxClientsReachedException;
import obritix.ftc.common.exception.PermissionException;

/**
 * Canal de acesso a um arquivo mantido por um servidor de arquivos remoto.
 */
public interface RemoteFileChannel {

  /**
   * Abre o canal.
   * 
   * @param readOnly <code>true</code> para abrir somente para leitura
   * @return <code>true</code> se o canal foi aberto
   * @throws PermissionException se não há permissão para abrir o arquivo
   * @throws FileNotFoundException se o arquivo remoto não é encontrado
   * @throws FailureException se ocorreu uma falha ao abrir o canal
   * @throws MaxClientsReachedException se o servidor atingiu o número máximo
   *           de clientes
   */
  boolean open(boolean readOnly) throws PermissionException,
      FileNotFoundException, FailureException, MaxClientsReachedException;

  /**
   * @return <code>true</code> se o canal está aberto
   */
  boolean isOpen();

  /**
   * Fecha o canal.
   * 
   * @throws FailureException se o servidor falhou ao fechar o arquivo
   */
  void close() throws FailureException;

  /**
   * Altera o tamanho do arquivo.
   * 
   * @param newLength o novo tamanho do arquivo
   * @throws PermissionException se o arquivo foi aberto somente para leitura
   * @throws FailureException se ocorreu uma falha ao alterar o tamanho
   */
  void setSize(long newLength) throws PermissionException, FailureException;

  /**
   * @return a posição do canal, ou -1 em caso de erro de comunicação
   */
  long getPosition();

  /**
   * Define a posição do canal.
   * 
   * @param position posição do canal
   * @throws FailureException se a operação falhou
   */
  void setPosition(long position) throws FailureException;

  /**
   * @return o tamanho do arquivo, ou -1 em caso de erro de comunicação
   */
  long getSize();

  /**
   * Copia os dados do arquivo para um stream de saída.
   * 
   * @param position posição inicial no canal
   * @param count número de bytes a ser copiado
   * @param outputStream stream destino dos dados
   * @return número de bytes copiados
   * @throws FailureException se ocorrer algum erro de IO
   */
  long transferTo(long position, long count, OutputStream outputStream)
      throws FailureException;

  /**
   * Copia os dados do arquivo para outro canal remoto.
   * 
   * @param position posição inicial no canal
   * @param count número de bytes a ser copiado
   * @param target canal de destino
   * @return número de bytes copiados
   * @throws FailureException se ocorrer algum erro de IO
   * @throws PermissionException se o canal de destino é somente-leitura
   * @throws FileLockedException se o arquivo de destino está reservado
   */
  long transferTo(long position, long count, RemoteFileChannel target)
      throws FailureException, PermissionException, FileLockedException;

  /**
   * Copia os dados de um stream de entrada para o arquivo.
   * 
   * @param inputStream stream origem dos dados
   * @param position posição inicial no canal
   * @param count número de bytes a ser copiado
   * @return número de bytes copiados
   * @throws PermissionException se o arquivo foi aberto somente para leitura
   * @throws FailureException se ocorrer algum erro de IO
   * @throws FileLockedException se o arquivo está reservado
   */
  long transferFrom(InputStream inputStream, long position, long count)
      throws PermissionException, FailureException, FileLockedException;

  /**
   * Copia os dados de outro canal remoto para o arquivo.
   * 
   * @param inputChannel canal de origem
   * @param position posição inicial no canal
   * @param count número de bytes a ser copiado
   * @return número de bytes copiados
   * @throws PermissionException se o arquivo foi aberto somente para leitura
   * @throws FailureException se ocorrer algum erro de IO
   * @throws FileLockedException se o arquivo está reservado
   */
  long transferFrom(RemoteFileChannel inputChannel, long position, long count)
      throws PermissionException, FailureException, FileLockedException;

  /**
   * @param bufferSize tamanho em bytes do buffer usado na próxima abertura
   */
  void setBufferSize(int bufferSize);

  /**
   * @return tamanho em bytes do buffer
   */
  int getBufferSize();

  /**
   * Lê bytes do início do arquivo.
   * 
   * @param dst array destino
   * @return número de bytes lidos
   * @throws FailureException se ocorrer algum erro de IO
   */
  int read(byte[] dst) throws FailureException;

  /**
   * Lê bytes do arquivo a partir de uma posição.
   * 
   * @param dst array destino
   * @param position posição no arquivo
   * @return número de bytes lidos
   * @throws FailureException se ocorrer algum erro de IO
   */
  int read(byte[] dst, long position) throws FailureException;

  /**
   * Lê bytes do início do arquivo para parte de um array.
   * 
   * @param dst array destino
   * @param offset início no array
   * @param length número de bytes
   * @return número de bytes lidos
   * @throws FailureException se ocorrer algum erro de IO
   */
  int read(byte[] dst, int offset, int length) throws FailureException;

  /**
   * Lê bytes do arquivo a partir de uma posição para parte de um array.
   * 
   * @param dst array destino
   * @param offset início no array
   * @param length número de bytes
   * @param position posição no arquivo
   * @return número de bytes lidos, menor que <code>length</code> se o arquivo
   *         termina antes; o servidor então encerra a conexão
   * @throws FailureException se ocorrer algum erro de IO
   */
  int read(byte[] dst, int offset, int length, long position)
      throws FailureException;

  /**
   * Escreve bytes no início do arquivo.
   * 
   * @param src array origem
   * @return número de bytes escritos
   * @throws PermissionException se o arquivo foi aberto somente para leitura
   * @throws FailureException se ocorrer algum erro de IO
   * @throws FileLockedException se o arquivo está reservado
   */
  int write(byte[] src) throws PermissionException, FailureException,
      FileLockedException;

  /**
   * Escreve bytes no arquivo a partir de uma posição.
   * 
   * @param src array origem
   * @param position posição no arquivo
   * @return número de bytes escritos
   * @throws PermissionException se o arquivo foi aberto somente para leitura
   * @throws FailureException se ocorrer algum erro de IO
   * @throws FileLockedException se o arquivo está reservado
   */
  int write(byte[] src, long position) throws PermissionException,
      FailureException, FileLockedException;

  /**
   * Escreve parte de um array no início do arquivo.
   * 
   * @param src array origem
   * @param offset início no array
   * @param length número de bytes
   * @return número de bytes escritos
   * @throws PermissionException se o arquivo foi aberto somente para leitura
   * @throws FailureException se ocorrer algum erro de IO
   * @throws FileLockedException se o arquivo está reservado
   */
  int write(byte[] src, int offset, int length) throws PermissionException,
      FailureException, FileLockedException;

  /**
   * Escreve parte de um array no arquivo a partir de uma posição.
   * 
   * @param src array origem
   * @param offset início no array
   * @param length número de bytes
   * @param position posição no arquivo
   * @return número de bytes escritos
   * @throws PermissionException se o arquivo foi aberto somente para leitura
   * @throws FailureException se ocorrer algum erro de IO
   * @throws FileLockedException se o arquivo está reservado
   */
  int write(byte[] src, int offset, int length, long position)
      throws PermissionException, FailureException, FileLockedException;
}
