package obritix.ftc.example;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc.common.exception.FailureException;
import obritix.ftc.common.logic.RemoteFileChannelImpl;
import obritix.ftc.common.logic.RemoteFileChannelInfo;
import obritix.ftc.server.FileServer;

/**
 * Exemplo de aplicação: serve os arquivos de uma pasta, concede acesso a um
 * deles, abre o canal remoto e imprime o tamanho e o conteúdo do arquivo.
 * 
 * Uso: <code>java obritix.ftc.example.Example PASTA ARQUIVO</code>
 */
public final class Example {

  /**
   * Servidor que serve os arquivos de uma pasta. O identificador de um
   * arquivo é o seu nome em UTF-8.
   */
  public static class FolderFileServer extends FileServer {

    /** Logger. */
    private static final Logger logger = Logger.getLogger("obritix.ftc");

    /** Pasta servida. */
    private final File folder;

    /**
     * @param host endereço do servidor
     * @param port porta do servidor, ou 0 para uma porta livre
     * @param folder pasta servida
     */
    public FolderFileServer(String host, int port, File folder) {
      super(host, port);
      this.folder = folder;
    }

    @Override
    public FileChannel createFileChannel(Object requester, byte[] fileId,
        boolean readOnly) throws FailureException {
      File file = new File(this.folder, new String(fileId,
          StandardCharsets.UTF_8));
      if (!file.isFile()) {
        return null;
      }
      try {
        if (readOnly) {
          return FileChannel.open(file.toPath(), StandardOpenOption.READ);
        }
        return FileChannel.open(file.toPath(), StandardOpenOption.READ,
            StandardOpenOption.WRITE);
      }
      catch (IOException e) {
        throw new FailureException(e);
      }
    }

    @Override
    public boolean isLocked(Object requester, byte[] fileId) {
      return false;
    }

    @Override
    public void exceptionRaised(IOException exception, byte[] fileId) {
      logger.log(Level.WARNING, "Falha no arquivo "
          + new String(fileId, StandardCharsets.UTF_8), exception);
    }
  }

  /**
   * @param args pasta servida e nome do arquivo
   * @throws Exception se o exemplo falhar
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Uso: java obritix.ftc.example.Example PASTA ARQUIVO");
      System.exit(1);
    }
    FileServer server = new FolderFileServer("127.0.0.1", 0, new File(args[0]));
    server.start();
    try {
      RemoteFileChannelInfo info = server.createFileChannelInfo("exemplo",
          args[1].getBytes(StandardCharsets.UTF_8), false);
      RemoteFileChannelImpl channel = new RemoteFileChannelImpl(info);
      channel.open(true);
      long size = channel.getSize();
      System.out.println("Tamanho: " + size + " bytes");
      channel.transferTo(0, size, System.out);
      System.out.flush();
      channel.close();
    }
    finally {
      server.stop();
    }
  }
}
