/*
 * Sits between a JDWP debugger and a card VM. IDE requests are looked up in a table of handlers
 * indexed by command set and command, turned by the chosen handler into compact VM commands, and
 * sent under a 15-bit packet id that is remembered in sendingPackets. VM replies with that id go
 * back to the same HandlerState, whose handler either asks for another round trip or produces the
 * JDWP reply; unsolicited VM packets go to the EventManager. Work in both directions runs on a
 * cached executor, and a connection-state field guarded by this object's monitor drives startup:
 * start() launches run(), which handshakes with the VM and then accepts IDE sessions one after
 * another until termination. setVm, the cap map, the restore directory and the init image must be
 * set before start().
 */
package com.sun.javacard.debugproxy.classic;

import com.oracle.javacard.jcdebugproxy.ClassFileTokens;
import com.oracle.javacard.jcdebugproxy.DebugProxyMain;
import com.oracle.javacard.jcdebugproxy.IDEClassPath;
import com.oracle.javacard.jcdebugproxy.events.EventManager;
import com.oracle.tee.tools.util.Closables;
import com.oracle.tee.tools.util.Utils;
import com.sun.javacard.debugproxy.JDWPListener;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.handlers.UnsupportedOperationHandler;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.comm.ByteArrayDataOutputStream;
import com.sun.javacard.debugproxy.comm.ClassicVMConnection;
import com.sun.javacard.debugproxy.comm.CommConnection;
import com.sun.javacard.debugproxy.comm.CommListener;
import com.sun.javacard.debugproxy.comm.Packet;
import com.sun.javacard.debugproxy.comm.SocketConnection;
import com.sun.javacard.debugproxy.types.PacketElement;
import com.sun.javacard.debugproxy.types.RawDataPacketElement;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

// this class parses incoming requests
public class ClassicProxyProtocol implements CommListener, JDWPListener, Runnable {
	/**
	 * The 14-byte ASCII greeting a JDWP debugger sends first; startProxy consumes it and echoes it
	 * back byte for byte.
	 */
	static final byte[] JDWP_HANDSHAKE = "JDWP-Handshake".getBytes(StandardCharsets.UTF_8);
	/**
	 * Largest VM command payload, because the frame stores the length in one byte after the
	 * command tag; handlePacketFromIDE rejects anything longer.
	 */
	public static final int MAX_PACKET_LENGTH = 255;
	/**
	 * As a short, -1 has the bit pattern that isResponse treats as an unsolicited status packet.
	 */
	public static final short STATUS_CHANGE_ID = -1; //0xFFFF
	/**
	 * The low 15 bits of a VM packet id hold the request id; packetFromVMReceived strips the rest
	 * before looking up the pending request.
	 */
	public static final int RESPONSE_ID_MASK = 0x7FFF;
	private static final int MAX_HISTORY_LENGTH = 10;
	private ClassicVMConnection toVM;
	/**
	 * Shared by all instances and advanced only inside the synchronized nextPacketID.
	 */
	private static short packetCounter = 0;
	/**
	 * Pending VM requests by packet id. Written by sendToVm and read on the VM connection's
	 * thread, hence the synchronized wrapper; requests sent without a HandlerState are never
	 * added, so their replies are dropped.
	 */
	private final Map<Integer, HandlerState> sendingPackets = Collections.synchronizedMap(new HashMap<Integer, HandlerState>());
	/**
	 * Cap-file tokens handed to VirtualMachineConverter when handlers are registered, so
	 * setCapFileMap must come before start().
	 */
	private Map<String, ClassFileTokens> map;
	/**
	 * Handlers indexed [commandSet-1][command-1]; built lazily by registerConverters.
	 */
	private ClassicPacketHandler[][] converters = null;
	private final VmState state;
	public EventManager events;
	/**
	 * Holds the server sockets and both connections so close() can shut all of them at once.
	 */
	Closables manager = new Closables();
	/**
	 * Shared empty input handed to handlers whose request needed no VM round trip.
	 */
	public static final DataInputStream EMPTY = new DataInputStream(new ByteArrayInputStream(new byte[0]));
	public static final byte[] EMPTY_DATA = new byte[0];
	public boolean isTerminated;
	private ConnectionState connState;
	private final int serverPort;
	/**
	 * Directory of saved debug-info files named by hex session id; read during the VM handshake
	 * and written by genDebugInfo.
	 */
	private File restoreDir;
	/**
	 * Replaced, never mutated, by addProxyStateChangeListener, so a reference taken in
	 * setConnectionState can be iterated without locking.
	 */
	private ArrayList<ProxyStateChangeListener> listeners;
	private final IDEClassPath idePath;
	/**
	 * When set and the VM does not resume a stored session, the class pool is loaded from this
	 * image.
	 */
	private File initImage;
	/**
	 * Sixteen bytes: the big-endian creation time in milliseconds followed by eight random bytes,
	 * or the stored id the VM chose to resume.
	 */
	byte[] session_id;
	
	/**
	 * True in every state but DISCONNECTED, including those before any IDE has attached.
	 */
	public boolean isConnectedToIde() {
		return connState != ConnectionState.DISCONNECTED;
	}

	public IDEClassPath getIDEClassPath() {
		return idePath;
	}
	
	/**
	 * Requires that an IDE has attached, since toIde is set only by setIde.
	 */
	public void detach() throws Exception {
		toIde.stop();
	}

	/**
	 * NOT_RUNNING until start(), RUNNING during the VM handshake, VM_CONNECTED after it, then
	 * DB_CONNECTED and DISCONNECTED alternate per IDE session until TERMINATED.
	 */
	public enum ConnectionState {
		NOT_RUNNING, RUNNING, VM_CONNECTED, DB_CONNECTED, DISCONNECTED, TERMINATED
	}

	/**
	 * Only records configuration; no thread or socket starts until start().
	 */
	public ClassicProxyProtocol(int serverPort, IDEClassPath idePath) {
		listeners = new ArrayList<ProxyStateChangeListener>();
		this.isTerminated = false;
		this.serverPort = serverPort;
		this.idePath = idePath;
		state = new VmState(new VMClassPool());
		events = new EventManager(this);
		connState = ConnectionState.NOT_RUNNING;
	}

	/**
	 * Sends the START command and blocks for the VM's answer. The frame is tag, length, the
	 * 0xCAFEBABE magic, a count of ids, each stored id as a length-prefixed 16-byte entry, then
	 * the fresh id after a 0x90 byte. The VM answers with one byte: an index into the stored names
	 * resumes that session from its saved file; any other value starts fresh, loaded from
	 * initImage or, in system-classes mode, from the IDE class path. Any failure is rethrown as
	 * IllegalArgumentException.
	 */
	public void startHandshakeWithVM() {
		Log.LOG(3, "ClassicProxyProtocol.startHandshakeWithVM");
		ByteArrayDataOutputStream out = null;
		FileInputStream fis = null;
		try {
			out = new ByteArrayDataOutputStream();
			out.write((byte) VMPacketHandler.CommandCode.START.getTag());
			out.write(0); // length
			out.writeInt(0xCAFEBABE);
			String[] names = list(restoreDir);
			Log.LOG(3, "names in restoreDir:" + names.length);
			// Counts the stored ids plus the fresh one written below; three saved files give 4.
			out.write(names.length + 1);
			for (String name : names) {
				out.write(16);
				out.write(Utils.parse(name));
				Log.LOG(3, "names: " + name);
			}
			out.write(0x90);
			session_id = createSessionID();
			out.write(session_id);
			byte[] data = out.toByteArray();
			// The length excludes the tag and length bytes. With two stored ids the frame is 2 + 4
			// + 1 + 2*17 + 1 + 16 = 58 bytes, so the length byte is 56; the cap of ten ids in list
			// keeps the length at most 192, within a byte.
			data[1] = (byte) (data.length - 2);
			Log.LOG(3, "send handshake to VM...");

			DataInputStream response = sendToVmSync(data);
			int id = response.read();
			Log.LOG(3, "handshake response received. id:" + id);
			// The VM's chosen id replaces the fresh one, so genDebugInfo later overwrites that
			// same file.
			if (id >= 0 && id < names.length) {
				Log.LOG(1, "THIS SHOULD NOT HAPPEN: session id: " + Arrays.toString(session_id));
				session_id = Utils.parse(names[id]);
				Log.LOG(2, "session_id:" + Arrays.toString(session_id));
				File file = new File(restoreDir, names[id]);
				Log.LOG(2, "reading restored session debug-info: " + file.getAbsolutePath());
				fis = new FileInputStream(file);
				state.classes().restore(fis);
			} else {
				if (initImage != null) {
					Log.LOG(4, "initializing VMClassPool from file:" + initImage.getAbsolutePath());
					state.classes().restore(new FileInputStream(initImage));
					state.classes().printClassPoolInfo();
					state.classes().sendDebugInfo(this);
				} else if (DebugProxyMain.isInSystemClassesDebuggingMode()){
					Log.LOG(4, "inject SCD packages from IDEClassPath into VMClassPool:");
					idePath.printIDEClassPathInfo();
					state.classes().printClassPoolInfo();
					for(ClassFileTokens cap: idePath.getByIDEClassPathOrder() ){
						state.classes().addSCDPackage(cap);
					}
					state.classes().printClassPoolInfo();
					Log.LOG(3, "sending debug info from parsed system classes cap files..");
					state.classes().sendDebugInfo(this);
				}
					
			}
			Log.LOG(3, "-- setting VM state as SUSPENDED\\RUNNING (hardcoded!!) --");
			// Reached on every successful handshake path, including the one that loads no class
			// info.
			state().setState(VmState.State.SUSPENDED);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Handshake failed", ex);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// intentionally blank
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// intentionally blank
				}
			}
		}
	}

	/**
	 * Returns names that look like saved sessions (exactly 32 hex characters, so the .log
	 * companions are skipped), keeping at most ten, or an empty array when the directory is unset
	 * or missing. Beyond ten, the names are sorted and the oldest are deleted from disk; ids begin
	 * with the big-endian creation time, so sorted names run oldest first.
	 */
	private String[] list(File file) {
		if (file == null || !file.isDirectory()) {
			return new String[0];
		}
		String[] names = file.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.length() == 32 && Utils.isHexString(name);
			}
		});
		// Up to ten names come back unsorted; the VM's reply index refers to this same array, so
		// the order only has to match between sending and lookup.
		if (names == null || names.length <= 10) {
			return names;
		}
		// keep the newest entries, delete the older ones
		Arrays.sort(names);
		String[] subset = new String[10];
		System.arraycopy(names, names.length - 10, subset, 0, 10);
		int upTo = names.length - 10;
		for (int i = 0; i < upTo; i++) {
			new File(file, names[i]).delete();
		}
		return subset;
	}

	/**
	 * The time fills bytes 0 to 7 and the salt bytes 8 to 15, each most significant byte first,
	 * matching the 16-byte entries the handshake sends.
	 */
	private byte[] createSessionID() {
		long time = System.currentTimeMillis();
		long salt = getSecureRandom().nextLong();
		return new byte[] { (byte) (time >> 56), (byte) (time >> 48), (byte) (time >> 40), (byte) (time >> 32),
				(byte) (time >> 24), (byte) (time >> 16), (byte) (time >> 8), (byte) time, (byte) (salt >> 56),
				(byte) (salt >> 48), (byte) (salt >> 40), (byte) (salt >> 32), (byte) (salt >> 24), (byte) (salt >> 16),
				(byte) (salt >> 8), (byte) salt };
	}

	/**
	 * Prefers SHA1PRNG from the SUN provider, falls back to any SHA1PRNG, then to the default
	 * algorithm.
	 */
	private static SecureRandom getSecureRandom() {
		SecureRandom sr;
		try {
			try {
				sr = SecureRandom.getInstance("SHA1PRNG", "SUN");
			} catch (NoSuchProviderException ex) {
				sr = SecureRandom.getInstance("SHA1PRNG");
			}
		} catch (NoSuchAlgorithmException ex) {
			sr = new SecureRandom();
		}

		// Drawing bytes once makes the generator seed itself before the salt is taken.
		byte[] dummy = new byte[8];
		sr.nextBytes(dummy);

		return sr;
	}

	/**
	 * Registers handlers, starts run() on its own thread, and blocks until the VM handshake has
	 * finished or failed. Returns false if the state became TERMINATED or the wait was
	 * interrupted.
	 */
	public boolean start() {
		setConnectionState(ConnectionState.RUNNING);
		try {
			init();
			new Thread(this, "ClassicProxyProtocol.run").start();
			waitingState(ConnectionState.VM_CONNECTED, ConnectionState.TERMINATED);
			if (connState == ConnectionState.TERMINATED) {
				return false;
			}
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	/**
	 * Starts the VM reader, does the handshake, then serves one IDE session per loop pass. Any
	 * exception ends the loop; only a failure while still RUNNING, that is during the handshake,
	 * marks the proxy TERMINATED, which also releases start().
	 */
	public void run() {

		// waiting for debugger connection:
		ServerSocket server = null;
		try {
			// VM conn opened initially:
			new Thread(toVM, "StreamVMConnection.run").start();
			startHandshakeWithVM();
			setConnectionState(ConnectionState.VM_CONNECTED);
			while (connState != ConnectionState.TERMINATED) {
				Log.LOG(3, "waiting for IDE on open server socket on port: " + serverPort);
				// A fresh server socket each pass, because startProxy closes it once a debugger
				// connects.
				server = new ServerSocket(serverPort);
				manager.add(server);
				startProxy(server);
				setConnectionState(ConnectionState.DB_CONNECTED);
				// Blocks until detached() reports the IDE gone, which loops back to listen again,
				// or until the proxy terminates.
				waitingState(ConnectionState.DISCONNECTED, ConnectionState.TERMINATED);
			}
		} catch (Exception ex) {
			Log.LOG(3, "Closing debugger session: " + ex.getMessage());
			if (connState == ConnectionState.RUNNING) {
				setConnectionState(ConnectionState.TERMINATED);
			}
		} finally {

			if (server != null) {
				try {
					server.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Accepts connections until one delivers its first byte; a connection that ends at once (a
	 * negative read) is skipped and the next accept is tried.
	 */
	public void startProxy(ServerSocket server) throws Exception {
		boolean connected = false;
		while (!connected) {
			SocketConnection conn = new SocketConnection(server.accept());
			int b = conn.receiveByte();
			if (b < 0) {
				continue;
			}
			Log.LOG(3, "new debugger connection!");
			setIde(conn);
			// Closing the listener leaves one IDE per loop pass, and the class pool is reset for
			// it.
			server.close();
			state.classes().init();
			try {
				// Starts at 1 because the first handshake byte was already read above.
				for (int i = 1; i < JDWP_HANDSHAKE.length; i++) {
					conn.receiveByte();

				}
				connected = true;

				for (int i = 0; i < JDWP_HANDSHAKE.length; i++) {
					conn.sendByte(JDWP_HANDSHAKE[i]);
				}
				
				// Sent with suspend policy 2 as the first event the IDE sees after the handshake.
				byte[] data = new byte [] {(byte) 0x5A, (byte)0x0, (byte)0x0, (byte)0x0,
						(byte)0x0, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xE1};
				RawDataPacketElement packet = new RawDataPacketElement(data);
				sendEventsToIDE((byte) 2, Collections.singletonList(packet));

			} catch (IOException e) {
				e.printStackTrace();
			}
			// The reader thread starts only after the handshake and initial event are written, so
			// IDE packets reach packetReceived afterwards.
			new Thread(conn, "SocketConnection.run").start();
		}
	}

	/**
	 * The frame is tag, length 3, state code and a 16-bit request counter, most significant byte
	 * first; with no HandlerState the VM's reply is dropped by packetFromVMReceived.
	 */
	public void requestVMStateChange(VmState.State state) throws IOException {
		short id = (short) state().getNextRequestCounter();
		byte[] data = { (byte) VMPacketHandler.CommandCode.SET_STATE.getTag(), 3, state.getCode(), (byte) (id >> 8), (byte) id };
		sendToVm(data, null);
	}

	/**
	 * Layout: tag, length, count of debuggable bytes, those bytes, count of non-debuggable bytes,
	 * those bytes. Inputs of 3 and 2 bytes give a 9-byte array whose length byte is 7; each count
	 * and the total length must fit in one byte.
	 */
	public void sendPackageInfo(byte[] debuggable, byte[] nonDebuggable) throws Exception {

		byte[] data = new byte[debuggable.length + 4 + nonDebuggable.length];
		int pos = 0;
		data[pos++] = (byte) VMPacketHandler.CommandCode.SET_PACKAGES_INFO.getTag();
		data[pos++] = (byte) (data.length - 2);
		data[pos++] = (byte) debuggable.length;
		System.arraycopy(debuggable, 0, data, pos, debuggable.length);
		pos += debuggable.length;
		data[pos++] = (byte) nonDebuggable.length;
		System.arraycopy(nonDebuggable, 0, data, pos, nonDebuggable.length);
		sendToVm(data, null);

	}

	/**
	 * Waits on this object's monitor; setConnectionState's notifyAll wakes it, and the loop
	 * rechecks the state after each wake.
	 */
	public void waitingState(ConnectionState... states) throws InterruptedException {
		synchronized (this) {
			while (!isInState(states)) {
				wait();
			}
		}
	}

	private boolean isInState(ConnectionState... states) {

		for (ConnectionState s : states) {
			if (connState == s) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Waiters are woken first, TERMINATED then closes the managed sockets and connections, and
	 * listeners are told last on the executor so a slow listener does not block the caller.
	 */
	private void setConnectionState(ConnectionState state) {
		synchronized (this) {
			connState = state;
			notifyAll();
		}
		
		if(state == ConnectionState.TERMINATED){
			try {
				close();
			} catch (Exception ex) {
				Logger.getLogger(ClassicProxyProtocol.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		
		final ArrayList<ProxyStateChangeListener> list;
		list = listeners;
		executor.submit(new Thread("setConnectionState") {
			@Override
			public void run() {
				for (ProxyStateChangeListener listener : list) {
					listener.stateChanged(state);
				}
			}
		});
	}

	public interface ProxyStateChangeListener {
		public void stateChanged(ConnectionState newState);
	}

	/**
	 * Copy-on-write, so notifications already in flight keep iterating their own snapshot.
	 */
	public synchronized void addProxyStateChangeListener(ProxyStateChangeListener listener) {
		ArrayList<ProxyStateChangeListener> updated = new ArrayList<ClassicProxyProtocol.ProxyStateChangeListener>();
		updated.addAll(listeners);
		updated.add(listener);
		listeners = updated;
	}

	/**
	 * Called when the IDE connection ends; DISCONNECTED releases run() to listen again and the
	 * session's event requests are cleared. A proxy already TERMINATED stays so.
	 */
	public synchronized void detached() {
		if (connState != ConnectionState.TERMINATED) {
			setConnectionState(ConnectionState.DISCONNECTED);
			events.clearAll();
		}
	}

	public VmState state() {
		return state;
	}

	public void setCapFileMap(Map<String, ClassFileTokens> map) {
		this.map = map;
	}

	public void setRestoreDir(File dir) {
		this.restoreDir = dir;
	}

	public void setInitImage(File file) {
		this.initImage = file;
	}

	public void vmConnected() {

	}

	/**
	 * On VM loss the whole proxy terminates: the state change closes managed resources, then the
	 * IDE link is closed, then the executor discards queued tasks and interrupts running ones.
	 */
	public void vmDisconnected() {
		setConnectionState(ConnectionState.TERMINATED);
		try {
			if (toIde != null) {
				toIde.close();
			}
			executor.shutdownNow();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private boolean isClosed = false;

	/**
	 * After the first call the managed sockets and connections are already closed, so later calls
	 * return at once.
	 */
	public synchronized void close() throws IOException {
		if (isClosed) {
			return;
		}
		isClosed = true;
		manager.close();

	}

	/**
	 * Saves the class pool under the session id so a later handshake can offer it to the VM,
	 * writes a readable log beside it, and copies the saved file to dstFilePath. The directory
	 * defaults to .jc-debug-proxy in the user's home, and the method returns quietly if it cannot
	 * be made. Needs session_id, so it must follow the VM handshake; on an I/O error both files
	 * are deleted and the error is printed, not thrown.
	 */
	public synchronized void genDebugInfo(String dstFilePath) throws IOException {
		Log.LOGN(2, "Generating debug-info...");
		if (restoreDir == null) {
			String name = System.getProperty("user.home");
			if (name == null) {
				return;
			}
			restoreDir = new File(new File(name), ".jc-debug-proxy");
		}
		restoreDir.mkdirs();
		if (!restoreDir.isDirectory()) {
			return;
		}
		File file = new File(restoreDir, Utils.canonize(session_id));
		// The .log suffix makes the name longer than 32 characters, so list() never offers it as a
		// session.
		File logFile = new File(restoreDir, Utils.canonize(session_id) + ".log");
		FileOutputStream fos = null;
		try {
			Log.LOGN(2, "writing debug-info to " + file.getAbsolutePath());
			Log.LOGN(2, "writing debug-info log to " + logFile.getAbsolutePath());
			fos = new FileOutputStream(file);
			state.classes().store(fos);
			state.classes().dumpHumanReadableLog(logFile);
			Files.copy(Paths.get(file.getAbsolutePath()), Paths.get(dstFilePath), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			ex.printStackTrace();
			file.delete();
			logFile.delete();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	public String getAbsoluteDebugInfoPath() {
		return restoreDir + "\\" + Utils.canonize(session_id);
	}

	/**
	 * Runs handler requests, VM responses and listener notifications off the connection threads.
	 */
	private final ExecutorService executor = Utils.newCachedThreadPool("ClassicProxyProtocol");

	/**
	 * The output starts with two placeholder bytes later overwritten with the command tag and
	 * payload length. Unless the handler returns NONE, the frame goes to the VM and the reply
	 * returns through packetFromVMReceived; NONE completes the request at once with empty input.
	 * processResponseData re-enters here for handlers that need another round trip.
	 */
	public void handlePacketFromIDE(final HandlerState state) throws Exception {
		executor.submit(new Thread("ClassicProxyProtocol.handlePacketFromIDE.run") {
			@Override
			public void run() {

				try {

					ByteArrayDataOutputStream out = new ByteArrayDataOutputStream();
					out.writeShort(0); // placeholder for command tag and length

					state.receipt = ((ClassicPacketHandler) state.handler).handleRequest(state, out);

					if (state.receipt != ClassicPacketHandler.DeliveryType.NONE) {
						byte[] data = out.toByteArray();
						data[0] = (byte) state.handler.getCode().getTag();
						data[1] = (byte) (data.length - 2);
						// A 300-byte payload gives a 302-byte frame; it is rejected before
						// sending, and processException replies to the IDE with an error.
						if (data.length - 2 > MAX_PACKET_LENGTH) {
							throw new IllegalArgumentException();
						}
						sendToVm(data, state);
					} else {
						processResponseData(state, EMPTY, 0);
					}
				} catch (Exception e) {
					processException(state.idFromIde, e);
				}
			}
		});

	}

	/**
	 * Passes response data from the VM to the request's handler on the executor.
	 * If the handler is not done yet the request is handled again, otherwise the
	 * reply is sent to the IDE.
	 */
	private void processResponseData(final HandlerState state, final DataInputStream in, final int length)
			throws Exception {
		executor.submit(new Thread("ClassicProxyProtocol.processResponseData.run") {
			@Override
			public void run() {
				try {
					try {
						state.handler.processResponseData(state, in, length);
					} catch (Exception e) {
						processException(state.idFromIde, e);
						return;
					}

					if (state.receipt == ClassicPacketHandler.DeliveryType.NOT_COMPLETED) {
						handlePacketFromIDE(state);
					} else {
						// Requests made by sendToVmSync carry id -1 and a null receipt, so they
						// land here and send nothing to the IDE.
						if (state.idFromIde != -1) {
							// The reply carries the request's id, flag 0x80 and error 0, plus
							// whatever the handler wrote to its output.
							toIde.send(new Packet(state.idFromIde, (short) 0x80, (short) 0, state.out.toByteArray()));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Uses the exception's own code for an InvalidRequestException, else 0x29; stack traces print
	 * only above log level 2.
	 */
	public void processException(int id, Exception e) {
		if (Log.level > 2) {
			e.printStackTrace();
		}
		short code = e instanceof InvalidRequestException ? ((InvalidRequestException) e).getCode() : (short) 0x29;
		processErrorStatus(id, code);
	}

	public void processErrorStatus(int id, short errorCode) {
		try {
			toIde.send(new Packet(id, (short) 0x80, errorCode, EMPTY_DATA));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Blocks the caller with no timeout until the VM replies. A VM error opens the latch without a
	 * response, which becomes an IOException here. The Sync handler runs on the executor, so the
	 * VM reader thread is not the one waiting.
	 */
	public DataInputStream sendToVmSync(byte[] data) throws IOException, InterruptedException {
		Sync sync = new Sync();
		HandlerState hs = new HandlerState(-1, null, sync);
		sendToVm(data, hs);
		sync.lock.await();
		if (sync.response == null) {
			throw new IOException("VM returned an error status");
		}
		return sync.response;
	}

	/**
	 * Synchronized so each id is allocated and its state registered before the bytes leave, in id
	 * order; registering first lets a fast reply find its state.
	 */
	public synchronized void sendToVm(byte[] data, HandlerState state) throws IOException {
		int id = nextPacketID();
		if (state != null)
			sendingPackets.put(id, state);

		toVM.send(id, data);
	}

	/**
	 * Frames the events as a suspend policy byte, a 4-byte count, then each element. An empty
	 * collection sends nothing and still reports success; an I/O failure reports false.
	 */
	public <T extends PacketElement> boolean sendEventsToIDE(byte suspendPolicy, Collection<T> events) {
		ByteArrayDataOutputStream out = new ByteArrayDataOutputStream();
		
		if (events.isEmpty()) {
			return true;
		}
		try {
			out.writeByte(suspendPolicy);
			out.writeInt(events.size());
			for (T elem : events) {
				elem.write(out);
			}
			toIde.send(new Packet(64, 0x64, out.toByteArray()));
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * After 0x7FFF the next value is 0x7FFF % 0x7FFF + 1 = 1, so 0, which isResponse treats as
	 * unsolicited, is never issued.
	 */
	private static synchronized short nextPacketID() {
		// Ids run 1..0x7FFF and wrap, so a reply's low 15 bits always find the request.
		packetCounter = (short) (packetCounter % RESPONSE_ID_MASK + 1);
		return packetCounter;
	}

	/**
	 * Internal handler for sendToVmSync: stores the VM's payload stream and opens the one-shot
	 * latch. On a VM error packetFromVMReceived opens the latch itself, leaving response null.
	 */
	private static class Sync implements VMPacketHandler {
		public final CountDownLatch lock = new CountDownLatch(1);
		public DataInputStream response;

		public VMPacketHandler.CommandCode getCode() {
			return VMPacketHandler.CommandCode.NONE;
		}

		public void processResponseData(HandlerState state, DataInputStream fromVm, int length) throws Exception {
			response = fromVm;
			lock.countDown();
		}

	}

	/**
	 * Must run before any IDE packet arrives, because getHandler reads converters.
	 */
	public void init() {
		registerConverters();

		for (ClassicPacketHandler[] row : converters) {
			for (ClassicPacketHandler handler : row) {
				if (handler != null) {
					handler.init(this);
				}
			}
		}
	}

	public void quit() {
	}

	private CommConnection toIde;

	/**
	 * Registers this object as the packet listener and hands the connection to manager for
	 * close().
	 */
	public void setIde(CommConnection conn) {
		this.toIde = conn;
		conn.setProxyListener(this);
		manager.add(conn);
	}

	/**
	 * Must be called before start(), because run() starts and handshakes over toVM.
	 */
	public void setVm(ClassicVMConnection conn) {
		this.toVM = conn;
		conn.setListener(this);
		manager.add(conn);
	}

	// handle incoming requests
	@Override
	public void packetReceived(Packet packet) {
		// Each IDE command gets its own HandlerState reading the packet body; unknown commands are
		// answered at once with error 0x29.
		ClassicPacketHandler handler = getHandler(packet);
		if (handler == null) {
			Log.LOG(3, "Handler is null for " + packet);
			reportError(packet.getId());
		} else {
			try {

				DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData()));
				HandlerState hState = new HandlerState(packet.getId(), in, handler);
				handlePacketFromIDE(hState);
			} catch (Exception ex) {
				ex.printStackTrace();
				reportError(packet.getId());
			}
		}
	}

	private void reportError(int id) {
		try {
			toIde.send(new Packet(id, (short) 0x80, (short) 0x29, EMPTY_DATA));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Command sets and commands are 1-based. Set 15, command 2 maps to converters[14][1], the
	 * clear handler; a set past 17 such as 64 finds no row and yields null, as does a command
	 * beyond its row or an empty slot.
	 */
	private ClassicPacketHandler getHandler(Packet packet) {
		int set = packet.commandSet - 1;
		int cmd = packet.command - 1;

		if (set < 0 || cmd < 0) {
			Log.LOG(3, "no handler found");
			return null;
		}
		if (set < converters.length) {
			ClassicPacketHandler[] list = converters[set];
			if (list != null && cmd < list.length) {
				return list[cmd];
			}
		}
		Log.LOG(3, "no handler found");
		return null;
	}

	/**
	 * 0x8003 is the reply to request 3; 0xFFFF and any id whose low 15 bits are zero, such as
	 * 0x8000, are unsolicited VM packets.
	 */
	public static boolean isResponse(int id) {
		return id != 0xFFFF && (id & RESPONSE_ID_MASK) != 0;
	}

	// incoming packet from VM
	@Override
	public void packetFromVMReceived(int id, byte[] data) throws Exception {
		// Unsolicited packets go to parsePacketFromCard, replies to the request waiting under the
		// masked id.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		if (!isResponse(id)) {
			parsePacketFromCard(in);
		} else {
			id &= RESPONSE_ID_MASK;
			HandlerState bundle = sendingPackets.get(id);
			
			// No state was registered for this id, as with requestVMStateChange and
			// sendPackageInfo, so the reply is discarded.
			if (bundle == null) {
				return;
			}
			// Replies are command byte, length byte, 2-byte error code, then payload; the length
			// counts the error code, hence length - 2 below.
			in.readByte(); // skip command byte
			int length = in.readByte() & 0xFF;
			short errorCode = (in.readShort());

			if (errorCode != 0x0) {
				Log.LOG(3, "GOT-ERROR_CODE:" + errorCode);
				// A synchronous caller is released with no response and raises its own
				// IOException; other requests forward the VM's code as the IDE error.
				if (bundle.handler instanceof Sync) {
					((Sync) bundle.handler).lock.countDown();
				} else {
					processErrorStatus(bundle.idFromIde, errorCode);
				}
			} else {
				processResponseData(bundle, in, length - 2);
			}
		}
	}

	private void parsePacketFromCard(DataInputStream packet) throws Exception {
		// Only STATE_CHANGED and GET_STACK are dispatched, both to the EventManager; anything else
		// is logged.
		VMPacketHandler.CommandCode command = VMPacketHandler.CommandCode.findCommandCodeByTag(packet.read());

		switch (command) {
		case STATE_CHANGED:
		case GET_STACK:
			events.parsePacketFromCard(command, packet);
			break;
		default:
			Log.LOG(3, "ERROR: UNKNOWN:" + command);
			break;

		}
	}

	/**
	 * Coordinates are 1-based and must fall inside the rows from createEmptyHandlers; (14, 1)
	 * fills converters[13][0] in a one-slot row. A null handler clears the slot.
	 */
	void addConverter(int set, int cmd, ClassicPacketHandler handler) {
		converters[set - 1][cmd - 1] = handler;
		if (handler != null) {
			handler.init(this);
		}
	}

	private static ClassicPacketHandler[][] createEmptyHandlers() {
		// One row per JDWP command set 1 to 17, sized to the commands served; a zero-length row
		// means no command in that set can have a handler.
		ClassicPacketHandler retVal[][] = new ClassicPacketHandler[17][];
		// virtual machine
		retVal[0] = new ClassicPacketHandler[19];
		// reference type
		retVal[1] = new ClassicPacketHandler[12];
		// class type
		retVal[2] = new ClassicPacketHandler[4];
		// array type
		retVal[3] = new ClassicPacketHandler[1];
		// interface type
		retVal[4] = new ClassicPacketHandler[0];
		// method
		retVal[5] = new ClassicPacketHandler[4];
		// command set 7 is unused
		retVal[6] = new ClassicPacketHandler[0];
		// field
		retVal[7] = new ClassicPacketHandler[0];
		// object reference
		retVal[8] = new ClassicPacketHandler[9];
		// string reference
		retVal[9] = new ClassicPacketHandler[1];
		// thread reference
		retVal[10] = new ClassicPacketHandler[12];
		// thread group reference
		retVal[11] = new ClassicPacketHandler[3];
		// array reference
		retVal[12] = new ClassicPacketHandler[3];
		// class loader reference
		retVal[13] = new ClassicPacketHandler[1];
		// event request
		retVal[14] = new ClassicPacketHandler[3];
		// stack frame
		retVal[15] = new ClassicPacketHandler[4];
		// class object reference
		retVal[16] = new ClassicPacketHandler[1];

		return retVal;
	}

	/**
	 * The table is created only once, so a second call registers into the same rows. Event request
	 * handlers in set 15 come from the EventManager, and class loader command 1 answers with a
	 * fixed unsupported code.
	 */
	private void registerConverters() {
		if (converters == null) {
			converters = createEmptyHandlers();
		}

		VirtualMachineConverter.registerConverters(this, map);
		ReferenceTypeConverters.registerReferenceTypeConverters(this);
		StringReferenceConverters.registerStringReferenceConverters(this);
		ClassTypeConverters.registerClassTypeConverters(this);
		MethodConverters.registerMethodConverters(this);
		ObjectReferenceConverters.registerObjectReferenceConverters(this);
		ReferenceTypeConverters.registerClassObjectReferenceConverters(this);
		ArrayReferenceConverters.registerArrayReferenceConverters(this);
		ArrayTypeConverters.registerArrayTypeConverters(this);
		ThreadConverters.registerThreadGroupConverters(this);
		StackFrameConverters.registerStackFrameConverters(this);

		addConverter(14, 1, new UnsupportedOperationHandler((short) 0x1FB));

		addConverter(15, 1, events);
		addConverter(15, 2, events.getClearHandler());
		addConverter(15, 3, events.getClearAllBreakpointsHandler());
	}

}
