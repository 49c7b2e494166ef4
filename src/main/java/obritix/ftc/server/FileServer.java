package obritix.ftc.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc.common.exception.FailureException;
import obritix.ftc.common.exception.PermissionException;
import obritix.ftc.common.logic.ErrorCode;
import obritix.ftc.common.logic.RemoteFileChannelInfo;
import obritix.ftc.server.states.State;

/**
 * Servidor de arquivos. Atende as conexões dos clientes em uma única thread,
 * com um {@link Selector}, e guarda as chaves de acesso que concede. A
 * aplicação estende esta classe e decide quais arquivos existem, quem pode
 * abri-los e o que está reservado.
 */
public abstract class FileServer {

	/**
	 * Determina se o transferTo nativo da plataforma falha em cópias maiores
	 * que 2Gb. Nesse caso, essas leituras usam um buffer intermediário.
	 */
	public static boolean PLATAFORM_HAS_TRANSFERTO_BUG = false;

	/** Logger. */
	private final static Logger logger = Logger.getLogger("obritix.ftc");

	private final String host;
	private int port;
	private boolean useTransferTo = true;
	private volatile int maxClients;
	private volatile long idleTimeout;
	/** Número de sessões atendidas, sem contar as recusadas. */
	private int clients;
	private final Map<AccessKey, FileChannelRequestInfo> fileChannelInfos = new ConcurrentHashMap<>();
	private Selector selector;
	private ServerSocketChannel serverChannel;
	private Thread thread;
	private volatile boolean running;

	/**
	 * @param host
	 *            endereço do servidor
	 * @param port
	 *            porta do servidor, ou 0 para uma porta livre
	 */
	public FileServer(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Determina se os acessos concedidos usam o transferTo nativo do NIO.
	 * 
	 * @param useTransferTo
	 *            {@code true} para usar o transferTo nativo
	 */
	public void setUseTransferTo(boolean useTransferTo) {
		this.useTransferTo = useTransferTo;
	}

	/**
	 * Define o número máximo de clientes atendidos ao mesmo tempo. Uma conexão
	 * além desse número recebe {@link ErrorCode#MAX_CLIENTS_REACHED} e é
	 * fechada.
	 * 
	 * @param maxClients
	 *            número máximo de clientes, ou 0 para não haver limite
	 */
	public void setMaxClients(int maxClients) {
		this.maxClients = maxClients;
	}

	/**
	 * Define o tempo sem atividade após o qual uma sessão é encerrada.
	 * 
	 * @param idleTimeout
	 *            tempo em milissegundos, ou 0 para não haver limite
	 */
	public void setIdleTimeout(long idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	/**
	 * Abre a porta do servidor e inicia o atendimento em uma nova thread.
	 * 
	 * @throws IOException
	 *             se não foi possível abrir a porta
	 */
	public void start() throws IOException {
		selector = Selector.open();
		serverChannel = ServerSocketChannel.open();
		serverChannel.bind(new InetSocketAddress(host, port));
		port = serverChannel.socket().getLocalPort();
		serverChannel.configureBlocking(false);
		serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		running = true;
		thread = new Thread(this::run, "FileServer");
		thread.start();
		logger.info("Servidor de arquivos em " + host + ":" + port);
	}

	/**
	 * Para o servidor e fecha todas as sessões.
	 * 
	 * @throws InterruptedException
	 *             se a espera pelo fim do atendimento foi interrompida
	 */
	public void stop() throws InterruptedException {
		running = false;
		selector.wakeup();
		thread.join();
	}

	/**
	 * Concede acesso a um arquivo, usando a escolha do servidor quanto ao
	 * transferTo.
	 * 
	 * @param requester
	 *            quem pede o acesso
	 * @param fileId
	 *            identificador do arquivo
	 * @param writable
	 *            determina se o arquivo pode ser aberto para escrita
	 * @return as informações que o cliente usa para abrir o canal
	 */
	public RemoteFileChannelInfo createFileChannelInfo(Object requester,
			byte[] fileId, boolean writable) {
		return createFileChannelInfo(requester, fileId, writable, useTransferTo);
	}

	/**
	 * Concede acesso a um arquivo com uma chave nova.
	 * 
	 * @param requester
	 *            quem pede o acesso
	 * @param fileId
	 *            identificador do arquivo
	 * @param writable
	 *            determina se o arquivo pode ser aberto para escrita
	 * @param useTransferTo
	 *            determina se a cópia usa o transferTo nativo do NIO
	 * @return as informações que o cliente usa para abrir o canal
	 */
	public RemoteFileChannelInfo createFileChannelInfo(Object requester,
			byte[] fileId, boolean writable, boolean useTransferTo) {
		AccessKey key = new AccessKey();
		fileChannelInfos.put(key, new FileChannelRequestInfo(requester, fileId,
				useTransferTo));
		return new RemoteFileChannelInfo(fileId, writable, host, port,
				key.getBytes());
	}

	/**
	 * @param key
	 *            chave de acesso
	 * @return o acesso concedido com a chave, ou {@code null} se não há
	 */
	public FileChannelRequestInfo getFileChannelInfo(AccessKey key) {
		return key == null ? null : fileChannelInfos.get(key);
	}

	/**
	 * Cria o canal do arquivo pedido.
	 * 
	 * @param requester
	 *            quem pediu o acesso
	 * @param fileId
	 *            identificador do arquivo
	 * @param readOnly
	 *            {@code true} para abrir somente para leitura
	 * @return o canal do arquivo, ou {@code null} se o arquivo não existe
	 * @throws PermissionException
	 *             se não há permissão para abrir o arquivo
	 * @throws FailureException
	 *             se ocorreu uma falha ao abrir o arquivo
	 */
	public abstract FileChannel createFileChannel(Object requester,
			byte[] fileId, boolean readOnly) throws PermissionException,
			FailureException;

	/**
	 * @param requester
	 *            quem pediu o acesso
	 * @param fileId
	 *            identificador do arquivo
	 * @return {@code true} se o arquivo está reservado para outro usuário
	 */
	public abstract boolean isLocked(Object requester, byte[] fileId);

	/**
	 * Avisa a aplicação de uma falha de IO no acesso a um arquivo.
	 * 
	 * @param exception
	 *            a falha
	 * @param fileId
	 *            identificador do arquivo
	 */
	public abstract void exceptionRaised(IOException exception, byte[] fileId);

	/**
	 * Laço de atendimento das conexões.
	 */
	private void run() {
		try {
			while (running) {
				selector.select(idleTimeout);
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey key = keys.next();
					keys.remove();
					if (key.isAcceptable()) {
						accept();
					} else {
						process(key, (Session) key.attachment());
					}
				}
				closeIdleSessions();
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Falha no servidor de arquivos.", e);
		} finally {
			for (SelectionKey key : selector.keys()) {
				if (key.attachment() != null) {
					((Session) key.attachment()).close();
				}
			}
			try {
				selector.close();
				serverChannel.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Falha ao fechar o servidor.", e);
			}
		}
	}

	/**
	 * Aceita uma conexão e cria a sua sessão.
	 */
	private void accept() throws IOException {
		SocketChannel channel = serverChannel.accept();
		if (channel == null) {
			return;
		}
		channel.configureBlocking(false);
		boolean refused = maxClients > 0 && clients >= maxClients;
		if (!refused) {
			clients++;
		}
		channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE,
				new Session(this, channel, refused));
	}

	/**
	 * Encerra as sessões sem atividade há mais tempo que o limite.
	 */
	private void closeIdleSessions() {
		long now = System.currentTimeMillis();
		for (SelectionKey key : selector.keys()) {
			Session session = (Session) key.attachment();
			if (idleTimeout > 0 && session != null && key.isValid()
					&& now - session.getLastActivity() > idleTimeout) {
				logger.fine("Sessão sem atividade encerrada.");
				close(session);
			}
		}
	}

	/**
	 * Encerra a sessão.
	 */
	private void close(Session session) {
		if (!session.isRefused()) {
			clients--;
		}
		session.close();
	}

	/**
	 * Chama a leitura e a escrita do estado corrente da sessão e encerra a
	 * sessão quando um estado retorna {@code false} ou não há próximo estado.
	 */
	private void process(SelectionKey key, Session session) {
		boolean alive = true;
		if (key.isReadable()) {
			alive = session.getCurrentState().read(session);
		}
		State state = session.getCurrentState();
		if (alive && state != null && key.isWritable()) {
			alive = state.write(session);
		}
		if (!alive || session.getCurrentState() == null) {
			close(session);
		}
	}
}
