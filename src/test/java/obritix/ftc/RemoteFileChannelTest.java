package obritix.ftc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import obritix.ftc.common.exception.FailureException;
import obritix.ftc.common.exception.FileLockedException;
import obritix.ftc.common.exception.MaxClientsReachedException;
import obritix.ftc.common.exception.PermissionException;
import obritix.ftc.common.logic.RemoteFileChannelImpl;
import obritix.ftc.common.logic.RemoteFileChannelInfo;
import obritix.ftc.example.Example.FolderFileServer;
import obritix.ftc.server.AccessKey;
import obritix.ftc.server.FileServer;

/**
 * Testes do cliente contra um servidor de arquivos real em 127.0.0.1.
 */
public class RemoteFileChannelTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Each test is capped at 20 seconds, so a blocking socket read that never returns fails the test
   * instead of stalling the run.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(20);

  /** Nomes dos arquivos reservados para outro usuário. */
  private final Set<String> locked = new HashSet<>();

  private FileServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port, so clients take host and port from each grant
    // rather than from a constant.
    this.server = new FolderFileServer("127.0.0.1", 0, this.folder.getRoot()) {
      @Override
      public boolean isLocked(Object requester, byte[] fileId) {
        // The identifier is decoded as UTF-8 and compared with the names in locked; requester is
        // ignored, so a listed file counts as locked for every session.
        return locked.contains(new String(fileId, UTF_8));
      }
    };
    this.server.start();
  }

  @After
  public void stopServer() throws Exception {
    this.server.stop();
  }

  private Path path(String name) {
    return this.folder.getRoot().toPath().resolve(name);
  }

  /** Cria o arquivo, se há conteúdo, e concede acesso de escrita a ele. */
  private RemoteFileChannelInfo grant(String name, byte[] content)
      throws Exception {
    if (content != null) {
      Files.write(path(name), content);
    }
    // Every grant made here allows writing; tests that need a read-only grant call
    // createFileChannelInfo with false themselves.
    return this.server.createFileChannelInfo("teste", name.getBytes(UTF_8),
        true);
  }

  /** Abre um canal com um buffer pequeno, para que as cópias tenham partes. */
  private RemoteFileChannelImpl open(String name, byte[] content,
      boolean readOnly) throws Exception {
    RemoteFileChannelImpl channel = new RemoteFileChannelImpl(grant(name,
        content));
    // Set before open, so the 1000-byte and 200000-byte copies below pass through this buffer in
    // many pieces.
    channel.setBufferSize(100);
    channel.open(readOnly);
    return channel;
  }

  private static byte[] randomBytes(int size) {
    byte[] bytes = new byte[size];
    // Seeding with the size makes the data repeatable: the same size gives the same bytes on every
    // run.
    new Random(size).nextBytes(bytes);
    return bytes;
  }

  @Test
  public void readsAtPosition() throws Exception {
    RemoteFileChannelImpl channel = open("a.txt", "0123456789".getBytes(UTF_8),
        true);
    byte[] dst = new byte[4];
    // Four bytes from position 3 of "0123456789" are indices 3 to 6, which is "3456".
    assertEquals(4, channel.read(dst, 3));
    assertEquals("3456", new String(dst, UTF_8));
    channel.close();
    // Além do fim do arquivo: o servidor envia o que há e encerra a sessão.
    channel.open(true);
    byte[] rest = new byte[20];
    // Only 10 - 3 = 7 bytes exist from position 3, so read returns 7 rather than the 20 requested.
    assertEquals(7, channel.read(rest, 3));
    assertEquals("3456789", new String(rest, 0, 7, UTF_8));
  }

  @Test
  public void writesAndReadsBack() throws Exception {
    RemoteFileChannelImpl channel = open("a.txt", "0123456789".getBytes(UTF_8),
        false);
    // Writing at 4 overwrites indices 4 to 6 without growing the file, which leaves "0123XYZ789".
    assertEquals(3, channel.write("XYZ".getBytes(UTF_8), 4));
    byte[] dst = new byte[10];
    channel.read(dst, 0);
    assertEquals("0123XYZ789", new String(dst, UTF_8));
    channel.close();
  }

  @Test
  public void setsAndGetsPosition() throws Exception {
    RemoteFileChannelImpl channel = open("a.txt", new byte[10], true);
    assertEquals(0, channel.getPosition());
    channel.setPosition(7);
    assertEquals(7, channel.getPosition());
    channel.close();
  }

  @Test
  public void getsAndSetsSize() throws Exception {
    RemoteFileChannelImpl channel = open("a.txt", "0123456789".getBytes(UTF_8),
        false);
    assertEquals(10, channel.getSize());
    channel.setSize(25);
    assertEquals(25, channel.getSize());
    channel.setSize(4);
    assertEquals(4, channel.getSize());
    channel.close();
    // The read from disk after close proves that the shrink to 4 truncated the real file, not just
    // the reported size.
    assertArrayEquals("0123".getBytes(UTF_8), Files.readAllBytes(path("a.txt")));
  }

  @Test
  public void transfersToAndFromStreams() throws Exception {
    // Maior que o buffer da sessão no servidor, para que ele também copie em
    // partes.
    byte[] data = randomBytes(200000);
    // Runs the same round trip with the server's transfer-to path on and then off; open rewrites
    // s.bin as empty each time.
    for (boolean useTransferTo : new boolean[] { true, false }) {
      this.server.setUseTransferTo(useTransferTo);
      RemoteFileChannelImpl channel = open("s.bin", new byte[0], false);
      assertEquals(data.length, channel.transferFrom(new ByteArrayInputStream(
          data), 0, data.length));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      assertEquals(data.length, channel.transferTo(0, data.length, out));
      assertArrayEquals(data, out.toByteArray());
      channel.close();
    }
  }

  @Test
  public void copiesBetweenRemoteChannels() throws Exception {
    byte[] data = randomBytes(1000);
    RemoteFileChannelImpl source = open("origem.bin", data, true);
    RemoteFileChannelImpl target = open("destino.bin", new byte[0], false);
    assertEquals(1000, source.transferTo(0, 1000, target));
    assertEquals(1000, target.getSize());
    assertArrayEquals(data, Files.readAllBytes(path("destino.bin")));

    // Emptying the target first means a size of 1000 afterwards proves that transferFrom wrote
    // exactly the copied bytes.
    target.setSize(0);
    assertEquals(1000, target.transferFrom(source, 0, 1000));
    assertEquals(1000, target.getSize());
    assertArrayEquals(data, Files.readAllBytes(path("destino.bin")));
    source.close();
    target.close();
  }

  @Test
  public void closesAndOpensAgainWithTheSameKey() throws Exception {
    RemoteFileChannelImpl channel = open("a.txt", new byte[10], true);
    channel.close();
    assertFalse(channel.isOpen());
    // The grant's key is still accepted after close, so the same object can open a new session.
    channel.open(true);
    assertEquals(10, channel.getSize());
    channel.close();
  }

  @Test
  public void openFailures() throws Exception {
    RemoteFileChannelInfo info = grant("a.txt", new byte[10]);
    // A freshly generated AccessKey does not match the grant, so the server refuses the open.
    assertThrows(PermissionException.class, () -> new RemoteFileChannelImpl(
        info.getIdentifier(), true, info.getHost(), info.getPort(),
        new AccessKey().getBytes()).open(true));
    // The real key paired with a different identifier is refused too, so a key works only for the
    // file it was granted for.
    assertThrows(PermissionException.class, () -> new RemoteFileChannelImpl(
        "b.txt".getBytes(UTF_8), true, info.getHost(), info.getPort(),
        info.getKey()).open(true));
    RemoteFileChannelInfo readOnlyInfo = this.server.createFileChannelInfo(
        "teste", info.getIdentifier(), false);
    // A grant made with false refuses an open for writing.
    assertThrows(PermissionException.class,
        () -> new RemoteFileChannelImpl(readOnlyInfo).open(false));
    // A grant for a file that does not exist on disk shows up as FileNotFoundException on open.
    assertThrows(FileNotFoundException.class,
        () -> new RemoteFileChannelImpl(grant("falta.txt", null)).open(true));
    // Identificador com mais de 127 bytes: o tamanho enviado é negativo.
    assertThrows(PermissionException.class, () -> new RemoteFileChannelImpl(
        grant("n".repeat(150), null)).open(true));
  }

  @Test
  public void writeFailures() throws Exception {
    RemoteFileChannelImpl readOnly = open("a.txt", new byte[10], true);
    assertThrows(PermissionException.class,
        () -> readOnly.write(new byte[1]));
    this.locked.add("b.txt");
    RemoteFileChannelImpl lockedChannel = open("b.txt", new byte[10], false);
    // The lock refuses the write, yet getSize below still works on the same channel.
    assertThrows(FileLockedException.class,
        () -> lockedChannel.write(new byte[1]));
    assertEquals(10, lockedChannel.getSize());
    readOnly.close();
    lockedChannel.close();
  }

  @Test
  public void refusesClientsBeyondTheMaximum() throws Exception {
    // With one slot, the second open is refused while first is open and succeeds once first has
    // closed.
    this.server.setMaxClients(1);
    RemoteFileChannelInfo info = grant("a.txt", new byte[10]);
    RemoteFileChannelImpl first = new RemoteFileChannelImpl(info);
    first.open(true);
    assertThrows(MaxClientsReachedException.class,
        () -> new RemoteFileChannelImpl(info).open(true));
    first.close();
    RemoteFileChannelImpl second = new RemoteFileChannelImpl(info);
    second.open(true);
    second.close();
  }

  @Test
  public void endsSessionsOfClientsThatLeaveMidMessage() throws Exception {
    // With one slot, the open at the end of each step succeeds only if the server has ended the
    // abandoned session.
    this.server.setMaxClients(1);
    RemoteFileChannelInfo info = grant("a.txt", new byte[10]);
    byte[] key = info.getKey();
    // Sai no meio da chave; depois, no meio do identificador do arquivo.
    for (int step = 0; step < 2; step++) {
      try (Socket socket = new Socket(info.getHost(), info.getPort())) {
        // A length byte followed by the key; step 0 sends only 5 key bytes and then disconnects.
        socket.getOutputStream().write(key.length);
        socket.getOutputStream().write(key, 0, step == 0 ? 5 : key.length);
        if (step == 1) {
          // After the full key, the server answers with a single zero byte before the rest is
          // sent.
          assertEquals(0, socket.getInputStream().read());
          // A 0 byte, then a length of 5 followed by just one of the five identifier bytes, and
          // then the socket closes.
          socket.getOutputStream().write(new byte[] { 0, 5, 'a' });
        }
      }
      // Gives the server time to see the closed socket and free the slot.
      Thread.sleep(200);
      RemoteFileChannelImpl channel = new RemoteFileChannelImpl(info);
      channel.open(true);
      channel.close();
    }
  }

  @Test
  public void endsIdleSessions() throws Exception {
    this.server.setIdleTimeout(200);
    RemoteFileChannelImpl channel = open("a.txt", new byte[10], true);
    // The sleep outlasts the idle timeout set above, so the server has ended the session and the
    // next command fails.
    Thread.sleep(600);
    assertThrows(FailureException.class, () -> channel.setPosition(1));
  }
}
