package obritix.ftc.common.logic;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import obritix.ftc.common.exception.FailureException;
import obritix.ftc.common.exception.FileLockedException;
import obritix.ftc.common.exception.MaxClientsReachedException;
import obritix.ftc.common.exception.PermissionException;
import obritix.ftc.utils.ByteBufferUtils;

/**
 * Implementação do canal remoto. As operações são enviadas ao servidor por um
 * único {@link SocketChannel}, usando um buffer de controle para os comandos e
 * suas respostas.
 */
public final class RemoteFileChannelImpl implements RemoteFileChannel {

  private String host;
  private int port;

  /** Chave de acesso ao sistema de arquivos remoto. */
  private byte[] key;

  /** Identificador do canal. */
  private byte[] identifier;

  /** Determina se o canal pode ser aberto para escrita. */
  private boolean writable;

  /** Determina se o canal está aberto. */
  private boolean open;

  /** Determina se o canal é de somente-leitura. */
  private boolean readOnly;

  /** Canal utilizado para transmitir os dados entre o cliente e o servidor. */
  private SocketChannel channel;

  /**
   * Buffer de controle, informações necessárias para realizar uma operação
   * remota, como posição do canal, sinalização para fechamento, etc.
   */
  private ByteBuffer buffer;

  /** Tamanho do buffer de dados. */
  private int bufferSize = 1024 * 1024;

  /**
   * Constrói um objeto canal de arquivo.
   * 
   * @param channelIdentifier identificador do canal.
   * @param writable determina se o objeto canal pode ser aberto para escrita.
   * @param address endereço do servidor
   * @param port porta usada na comunicação
   * @param key chave de acesso ao sistema de arquivos
   */
  public RemoteFileChannelImpl(byte[] channelIdentifier, boolean writable,
      String address, int port, byte[] key) {
    this.host = address;
    this.port = port;
    this.key = key;
    // The key and identifier arrays are stored by reference, so later changes by the caller affect
    // the next open.
    this.identifier = channelIdentifier;
    this.writable = writable;
  }

  /**
   * Constrói um objeto canal de arquivo a partir das informações fornecidas.
   * 
   * @param info informações do canal
   */
  public RemoteFileChannelImpl(RemoteFileChannelInfo info) {
    this.host = info.getHost();
    this.port = info.getPort();
    this.key = info.getKey();
    this.identifier = info.getIdentifier();
    this.writable = info.isWritable();
  }

  /**
   * Abre o canal para leitura/escrita.
   * 
   * Se o valor de <code>readOnly</code> for <code>true</code>, a abertura no
   * servidor será feita em modo <i>read-only</i> e todas as operações de
   * escrita lançarão uma {@link PermissionException}.<br>
   * 
   * @param readOnly <code>true</code> se o arquivo será aberto somente para
   *                 leitura, <code>false</code> para o modo de leitura e
   *                 escrita.
   * @throws PermissionException se o canal foi criado como somente-leitura e o
   *           parâmetro <code>readOnly</code> é <code>false</code> ou se o
   *           servidor não tem permissão de acessar o arquivo
   * @throws FileNotFoundException se o arquivo remoto não é encontrado
   * @throws FailureException se ocorreu algum erro genérico ao abrir o
   *           {@link RemoteFileChannel}
   * @throws MaxClientsReachedException se o servidor atingiu o número máximo de
   *           clientes conectados.
   * 
   * @return <code>true</code> se o canal foi aberto com sucesso, caso contrário
   *         um erro é lançado com as causas da falha.
   */
  public boolean open(boolean readOnly) throws PermissionException,
      FileNotFoundException, FailureException, MaxClientsReachedException {
    // Checked before connecting, so a channel created without write access never opens a socket
    // for a read-write request.
    if (!readOnly && !this.writable) {
      throw new PermissionException("O arquivo não pode ser aberto para escrita.");
    }

    try {
      this.channel = SocketChannel
          .open(new InetSocketAddress(this.host, this.port));
    }
    catch (IOException e) {
      throw new FailureException(e);
    }

    // Esperando a chave de acesso do channel
    this.buffer = ByteBuffer.allocate(this.bufferSize);
    Operation operation;
    if (readOnly) {
      operation = Operation.OPEN_READ_ONLY;
    }
    else {
      operation = Operation.OPEN_READ_WRITE;
    }

    ErrorCode errorCode = null;
    try {
      // Handshake step one: the access key is sent alone and the server answers with a single
      // status byte. The channel identifier may only follow an OK answer.
      ByteBufferUtils.writeBytes(buffer, channel, this.key);
      errorCode = checkReturnCode();
    }
    catch (IOException e) {
      release();
      throw new FailureException(e);
    }
    if (!ErrorCode.OK.equals(errorCode)) {
      release();
      if (errorCode.equals(ErrorCode.INVALID_KEY)) {
        throw new PermissionException("Chave de acesso inválida.");
      }
      else if (errorCode.equals(ErrorCode.MAX_CLIENTS_REACHED)) {
        throw new MaxClientsReachedException(
            "Número máximo de clientes no servidor atingido.");
      }
      else if (errorCode.equals(ErrorCode.FAILURE)) {
        throw new FailureException(
            "Falha no servidor ao tentar se autenticar com a chave fornecida.");
      }
      else {
        throw new IllegalStateException("Código de erro inválido " + errorCode);
      }
    }

    // Se a chave for válida, o servidor espera o id do channel para processar
    // pedidos de dados
    try {
      // Handshake step two: the opcode byte is put first, and the size argument tells writeBytes
      // that one byte is already in the buffer, so the identifier follows it.
      this.buffer.put(operation.getCode());
      ByteBufferUtils.writeBytes(this.buffer, channel,
          PrimitiveTypeSize.BYTE.getSize(), this.identifier);
      errorCode = checkReturnCode();
    }
    catch (IOException e) {
      release();
      throw new FailureException(e);
    }
    if (!ErrorCode.OK.equals(errorCode)) {
      release();
      if (errorCode.equals(ErrorCode.FILE_NOT_FOUND)) {
        throw new FileNotFoundException("O arquivo não existe.");
      }
      else if (errorCode.equals(ErrorCode.NO_PERMISSION)) {
        throw new PermissionException("Sem permissão para abrir o arquivo.");
      }
      else if (errorCode.equals(ErrorCode.FAILURE)) {
        throw new FailureException("Falha no servidor ao tentar abrir o arquivo.");
      }
      else {
        throw new IllegalStateException("Código de erro inválido " + errorCode);
      }
    }

    // The open state and the read-only flag are set only after both handshake steps answered OK.
    // Every failure path above has already released the socket.
    this.open = true;
    this.readOnly = readOnly;
    return true;
  }

  /**
   * @see RemoteFileChannel#isOpen()
   */
  public boolean isOpen() {
    return this.open;
  }

  /**
   * Este método envia um pedido de fechamento para o servidor e espera pela
   * confirmação para liberar os recursos alocados.
   * 
   * @see RemoteFileChannel#close()
   */
  public void close() throws FailureException {
    // Only an allocated socket counts as open here, not the open flag.
    boolean wasOpen = this.channel != null;
    if (!wasOpen) {
      throw new IllegalStateException(
          "Não é possível fechar um arquivo que não foi aberto.");
    }
    // Cleared before the exchange with the server, so even a failed close leaves the instance
    // marked as closed.
    this.open = false;

    // Starts as FAILURE so that a missing answer is reported as a failure. Only FAILURE raises an
    // exception; other non-OK codes are accepted.
    ErrorCode errorCode = ErrorCode.FAILURE;
    try {
      ByteBufferUtils.writeByte(this.buffer, this.channel,
          Operation.CLOSE.getCode());
      errorCode = checkReturnCode();
    }
    catch (IOException e) {
      release();
      throw new FailureException(e);
    }

    release();
    if (ErrorCode.FAILURE.equals(errorCode)) {
      throw new FailureException("Falha no fechamento do canal do arquivo.");
    }
  }

  /**
   * Método que realiza a leitura do canal de controle e retorna o código de
   * erro enviado pelo servidor.
   * 
   * @return o código de erro enviado pelo servidor
   */
  private ErrorCode checkReturnCode() throws IOException {
    // Every status reply is a single byte. The buffer is cleared afterwards so the next command
    // starts at position zero.
    byte code = ByteBufferUtils.readByte(this.buffer, this.channel);
    ErrorCode errorCode = ErrorCode.valueOf(code);
    this.buffer.clear();
    return errorCode;
  }

  /**
   * Libera os recursos utilizados.
   */
  private void release() {
    try {
      // A failure while closing the socket is ignored. After release, the buffer and channel are
      // null, so the instance needs a new open before any other operation.
      this.channel.close();
    }
    catch (IOException e) {
    }
    finally {
      this.open = false;
      this.buffer = null;
      this.channel = null;
    }
  }

  /**
   * Trunca o arquivo que esta atualmente conectado a esse canal para ter o
   * tamanho dado, nenhum byte é escrito no arquivo. Se o tamanho do arquivo já
   * é maior do que o valor dado, o arquivo é truncado para ser o tamanho dado.
   * 
   * @param newLength o novo tamanho do arquivo, número não negativo de bytes
   * @throws PermissionException se o arquivo foi aberto somente para a leitura
   * @throws FailureException se ocorreu uma falha ao truncar o arquivo
   */
  public void setSize(long newLength) throws PermissionException,
      FailureException {
    if (this.readOnly) {
      throw new PermissionException("Arquivo foi aberto somente para a leitura.");
    }
    // The message is one opcode byte followed by an 8-byte length. The size argument of writeLong
    // counts the bytes already put into the buffer.
    this.buffer.put(Operation.SET_SIZE.getCode());
    try {
      ByteBufferUtils.writeLong(this.buffer, this.channel,
          PrimitiveTypeSize.BYTE.getSize(), newLength);
      ErrorCode errorCode = checkReturnCode();
      if (!errorCode.equals(ErrorCode.OK)) {
        throw new FailureException("Falha ao alterar o tamanho do arquivo.");
      }
    }
    catch (IOException e) {
      throw new FailureException(e);
    }
  }

  /**
   * Retorna a posição atual do canal.
   * 
   * @return a posição do canal
   */
  public long getPosition() {
    try {
      ByteBufferUtils.writeByte(this.buffer, this.channel,
          Operation.GET_POSITION.getCode());
      // The answer to GET_POSITION is a bare long with no status byte. A return value of -1 means
      // a communication error, not a position.
      return ByteBufferUtils.readLong(this.buffer, this.channel);
    }
    catch (IOException e) {
      e.printStackTrace();
      return -1;
    }
  }

  /**
   * Define a posição atual do canal
   * 
   * @param position posição do canal
   * @throws FailureException se a operação de mudar a posição do canal falhou
   */
  public void setPosition(long position) throws FailureException {
    try {
      this.buffer.put(Operation.SET_POSITION.getCode());
      ByteBufferUtils.writeLong(this.buffer, this.channel,
          PrimitiveTypeSize.BYTE.getSize(), position);
      ErrorCode errorCode = checkReturnCode();
      if (!errorCode.equals(ErrorCode.OK)) {
        throw new FailureException("Falha ao alterar o tamanho do arquivo.");
      }
    }
    catch (IOException e) {
      throw new FailureException(e);
    }
  }

  /**
   * Retorna o tamanho atual do canal.
   * 
   * @return o tamanho atual do canal
   */
  public long getSize() {
    try {
      // Envia operacao SIZE
      ByteBufferUtils.writeByte(this.buffer, this.channel,
          Operation.GET_SIZE.getCode());
      // recebe size
      long size = ByteBufferUtils.readLong(this.buffer, this.channel);
      this.buffer.clear();
      return size;
    }
    catch (IOException e) {
      // -1 signals a communication error, not an empty file.
      return -1;
    }
  }

  /**
   * Copia os dados do arquivo do canal para um stream de saída.
   * 
   * @param position posição inicial no canal
   * @param count número de bytes a ser copiado
   * @param outputStream stream destino dos dados
   * @return número de bytes copiados
   * @throws FailureException se ocorrer algum erro de IO
   */
  public long transferTo(long position, long count, OutputStream outputStream)
      throws FailureException {

    // Prepara o envio do comando de leitura para o servidor
    this.buffer.put(Operation.READ.getCode());

    // Adiciona a posição ao buffer de controle
    this.buffer.putLong(position);

    // Envia o tamanho que a trasferencia deve ter
    long bytesWritten = 0;
    try {
      // The READ header is opcode, position and count: 1 + 8 + 8 = 17 bytes. The size argument
      // covers the 9 bytes already in the buffer. There is no status reply; the file data follows
      // directly on the same socket.
      ByteBufferUtils.writeLong(this.buffer, this.channel,
          PrimitiveTypeSize.BYTE.getSize() + PrimitiveTypeSize.LONG.getSize(),
          count);
    }
    catch (IOException e) {
      throw new FailureException(e);
    }

    int bytesRead;
    while (bytesWritten < count) {
      if (this.buffer.capacity() > (count - bytesWritten)) {
        this.buffer.limit((int) (count - bytesWritten));
      }
      this.buffer.clear();
      try {
        bytesRead = this.channel.read(this.buffer);
      }
      catch (IOException e) {
        throw new FailureException(e);
      }
      // If the server closes the stream early, the loop stops and the returned count can be
      // smaller than the requested one.
      if (bytesRead == -1) {
        break;
      }

      bytesWritten += bytesRead;

      try {
        // The buffer was created with allocate, so its backing array holds the bytes just read,
        // starting at index zero.
        outputStream.write(this.buffer.array(), 0, bytesRead);
      }
      catch (IOException e) {
        throw new FailureException(e);
      }
    }

    this.buffer.clear();
    return bytesWritten;
  }

  /**
   * Copia os dados do arquivo do canal remoto para outro canal remoto.
   * 
   * @param position posição inicial no canal
   * @param count número de bytes a ser copiado
   * @param target canal de destino
   * @return número de bytes copiados
   * @throws FailureException se ocorrer algum erro de IO
   * @throws PermissionException se o canal de destino é somente-leitura
   * @throws FileLockedException se o arquivo de destino está reservado
   */
  public long transferTo(long position, long count, RemoteFileChannel target)
      throws FailureException, PermissionException, FileLockedException {

    // Prepara o envio do comando de leitura para o servidor
    this.buffer.put(Operation.READ.getCode());

    // Adiciona a posição ao buffer de controle
    this.buffer.putLong(position);

    // Envia o tamanho que a trasferencia deve ter
    long bytesWritten = 0;
    try {
      ByteBufferUtils.writeLong(this.buffer, this.channel,
          PrimitiveTypeSize.BYTE.getSize() + PrimitiveTypeSize.LONG.getSize(),
          count);
    }
    catch (IOException e) {
      throw new FailureException(e);
    }

    int bytesRead;
    while (bytesWritten < count) {
      if (this.buffer.capacity() > (count - bytesWritten)) {
        this.buffer.limit((int) (count - bytesWritten));
      }
      try {
        bytesRead = this.channel.read(this.buffer);
      }
      catch (IOException e) {
        throw new FailureException(e);
      }
      finally {
        // clear only resets position and limit. The bytes just read remain in the backing array
        // and are passed to the target below.
        this.buffer.clear();
      }
      if (bytesRead == -1) {
        break;
      }

      bytesWritten += bytesRead;

      target.write(this.buffer.array(), 0, bytesRead, bytesWritten - bytesRead);
    }

    return bytesWritten;
  }

  public long transferFrom(InputStream inputStream, long position, long count)
      throws PermissionException, FailureException, FileLockedException {

    if (this.readOnly) {
      throw new PermissionException("Arquivo foi aberto somente para a leitura.");
    }

    this.buffer.put(Operation.WRITE.getCode());
    // Adiciona a posição ao buffer de controle
    this.buffer.putLong(position);

    // Envia o tamanho que a trasferencia deve ter
    byte code = 0;
    try {
      ByteBufferUtils.writeLong(this.buffer, this.channel,
          PrimitiveTypeSize.BYTE.getSize() + PrimitiveTypeSize.LONG.getSize(),
          count);
      // WRITE is acknowledged with a status byte before any data is sent. Only FILE_LOCKED is
      // turned into an exception here.
      code = ByteBufferUtils.readByte(this.buffer, this.channel);
    }
    catch (IOException e) {
      throw new FailureException(e);
    }

    ErrorCode errorCode = ErrorCode.valueOf(code);
    if (errorCode.equals(ErrorCode.FILE_LOCKED)) {
      throw new FileLockedException("Arquivo reservado para outro usuário.");
    }

    // The data is staged in the control buffer's backing array. Each chunk is at most the buffer
    // capacity: with the default 1 MiB and a count of 2.5 MiB, the stream is read in chunks of 1
    // MiB, 1 MiB and 0.5 MiB.
    byte[] bufferArray = this.buffer.array();

    long bytesReadTotal = 0;

    while (bytesReadTotal < count) {
      int len = bufferArray.length;
      if (bufferArray.length > (count - bytesReadTotal)) {
        len = (int) (count - bytesReadTotal);
      }
      int bytesRead;
      try {
        bytesRead = inputStream.read(bufferArray, 0, len);
      }
      catch (IOException e) {
        throw new FailureException(e);
      }
      // A stream that ends early stops the transfer. The return value counts bytes read from the
      // stream, which can be less than count.
      if (bytesRead == -1) {
        break;
      }

      bytesReadTotal = bytesReadTotal + bytesRead;
      // The limit restricts channel.write to the bytes just read into the backing array.
      this.buffer.limit(bytesRead);
      // SocketChannel.write may send only part of the remaining bytes, so it is repeated until the
      // chunk is fully sent.
      while (this.buffer.hasRemaining()) {
        try {
          int bytesWritten = this.channel.write(this.buffer);
          if (bytesWritten < 0) {
            throw new IllegalStateException();
          }
        }
        catch (IOException e) {
          this.buffer.clear();
          throw new FailureException(e);
        }
      }

      // Restores the full limit so the next chunk can use the whole array.
      this.buffer.clear();
    }
    return bytesReadTotal;
  }

  public long transferFrom(RemoteFileChannel inputChannel, long position,
      long count) throws PermissionException, FailureException,
      FileLockedException {
    if (this.readOnly) {
      throw new PermissionException("Arquivo foi aberto somente para a leitura.");
    }

    this.buffer.put(Operation.WRITE.getCode());
    // Adiciona a posição ao buffer de controle
    this.buffer.putLong(position);

    // Envia o tamanho que a trasferencia deve ter
    byte code = 0;
    try {
      ByteBufferUtils.writeLong(this.buffer, this.channel,
          PrimitiveTypeSize.BYTE.getSize() + PrimitiveTypeSize.LONG.getSize(),
          count);
      code = ByteBufferUtils.readByte(this.buffer, this.channel);
    }
    catch (IOException e) {
      throw new FailureException(e);
    }
    ErrorCode errorCode = ErrorCode.valueOf(code);
    if (errorCode.equals(ErrorCode.FILE_LOCKED)) {
      throw new FileLockedException("Arquivo reservado para outro usuário.");
    }

    byte[] bufferArray = this.buffer.array();

    long bytesReadTotal = 0;

    while (bytesReadTotal < count) {
      int len = bufferArray.length;
      if (bufferArray.length > (count - bytesReadTotal)) {
        len = (int) (count - bytesReadTotal);
      }
      // The source chunk is read into the same array that is then sent on this channel, so the two
      // channels must be distinct objects.
      int bytesRead = inputChannel.read(bufferArray, 0, len, bytesReadTotal);

      bytesReadTotal = bytesReadTotal + bytesRead;
      this.buffer.limit(bytesRead);
      while (this.buffer.hasRemaining()) {
        try {
          int bytesWritten = this.channel.write(this.buffer);
          if (bytesWritten < 0) {
            throw new IllegalStateException();
          }
        }
        catch (IOException e) {
          e.printStackTrace();
          this.buffer.clear();
          throw new FailureException(e);
        }
      }

      this.buffer.clear();
    }
    return bytesReadTotal;
  }

  /**
   * Determina o tamanho do buffer no momento de conexão com o servidor. O valor
   * é alterado somente depois que o canal é fechado e aberto novamente. Esse
   * valor afeta diretamente na memória alocada pelo cliente.
   * 
   * @param bufferSize tamanho em bytes do buffer
   */
  public void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  public int getBufferSize() {
    return this.bufferSize;
  }

  public int read(byte[] dst) throws FailureException {
    // The overloads without a position send position 0, so they read from the start of the file.
    return read(dst, 0, dst.length, 0);
  }

  public int read(byte[] dst, long position) throws FailureException {
    return read(dst, 0, dst.length, position);
  }

  public int read(byte[] dst, int offset, int length) throws FailureException {
    return read(dst, offset, length, 0);
  }

  public int read(byte[] dst, int offset, int length, long position)
      throws FailureException {

    // Same 17-byte READ header as in transferTo. It is sent with flip and a single write instead
    // of ByteBufferUtils, and no status byte is expected.
    this.buffer.put(Operation.READ.getCode());
    this.buffer.putLong(position);
    // The int length is widened to the 8-byte field the server expects.
    this.buffer.putLong(length);

    this.buffer.flip();
    try {
      this.channel.write(this.buffer);
    }
    catch (IOException e) {
      throw new FailureException(e);
    }
    finally {
      this.buffer.clear();
    }

    // The reply is read straight into dst at offset, so its size is limited only by length and not
    // by bufferSize.
    ByteBuffer byteBuffer = ByteBuffer.wrap(dst, offset, length);

    try {
      int bytesReadTotal = 0;
      // A single socket read may return fewer bytes, so reading repeats until length bytes have
      // arrived. If the server closes the stream early (past the end of the file), the loop stops
      // and the returned count can be smaller than length.
      do {
        int read = this.channel.read(byteBuffer);
        if (read == -1) {
          break;
        }
        bytesReadTotal += read;
      }
      while (bytesReadTotal < length);

      return bytesReadTotal;
    }
    catch (IOException e) {
      throw new FailureException(e);
    }
  }

  public int write(byte[] src) throws PermissionException, FailureException,
      FileLockedException {
    // The overloads without a position send position 0, so they write at the start of the file.
    return write(src, 0, src.length, 0);
  }

  public int write(byte[] src, long position) throws PermissionException,
      FailureException, FileLockedException {
    return write(src, 0, src.length, position);
  }

  public int write(byte[] src, int offset, int length)
      throws PermissionException, FailureException, FileLockedException {
    return write(src, offset, length, 0);
  }

  public int write(byte[] src, int offset, int length, long position)
      throws PermissionException, FailureException, FileLockedException {

    if (this.readOnly) {
      throw new PermissionException("Arquivo foi aberto somente para a leitura.");
    }

    this.buffer.put(Operation.WRITE.getCode());
    // Adiciona a posição ao buffer de controle
    this.buffer.putLong(position);

    // Envia o tamanho que a trasferencia deve ter
    byte code;
    try {
      ByteBufferUtils.writeLong(this.buffer, this.channel,
          PrimitiveTypeSize.BYTE.getSize() + PrimitiveTypeSize.LONG.getSize(),
          length);

      // The server confirms the WRITE header with a status byte before the payload may follow.
      code = ByteBufferUtils.readByte(this.buffer, this.channel);
    }
    catch (IOException e) {
      throw new FailureException(e);
    }

    ErrorCode errorCode = ErrorCode.valueOf(code);
    if (errorCode.equals(ErrorCode.FILE_LOCKED)) {
      throw new FileLockedException("Arquivo reservado para outro usuário.");
    }

    // O tamanho do buffer nesse caso é o mesmo do tamanho do array
    // repassado
    try {
      int bytesWrittenTotal = 0;
      // The payload is sent from src itself rather than through the control buffer, so length is
      // not bounded by bufferSize.
      ByteBuffer byteBuffer = ByteBuffer.wrap(src, offset, length);
      // Repeated because one socket write can send only part of the wrapped range.
      do {
        int bytesWritten = this.channel.write(byteBuffer);
        bytesWrittenTotal += bytesWritten;
      }
      while (bytesWrittenTotal < length);
      return bytesWrittenTotal;
    }
    catch (IOException e) {
      throw new FailureException(e);
    }
  }
}
