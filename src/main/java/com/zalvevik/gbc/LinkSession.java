/*
 * A connector thread, for Bluetooth or TCP as server or client, opens a stream and runs
 * runProtocol. That method checks versions, exchanges names (blocking on a handler message until
 * sendInit answers it) and loads the peer's save state. It then loops forever, passing each packet
 * to the emulation thread through a one-slot mailbox. processIncoming, on the emulation thread,
 * drains that mailbox until a keys packet arrives. Outgoing packets go through a PacketSender
 * thread that writes them in queue order, and the connector's result reaches the handler as
 * message 2 unless disconnect set stopping.
 */
package com.zalvevik.gbc;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Manages protocol-level aspects of the Serial Link over Bluetooth or TCP.
 * <p/>
 * Each packet is sent as a uint32_t payload length followed by the payload,
 * which starts with a uint16_t packet type.
 * <p/>
 * Protocol:
 * - The client peer sends:
 *     uint16_t  PACKET_LINK_INIT
 *     uint32_t  Protocol version.
 * - The hosting peer checks the version and answers the same way.
 * - A peer then receives:
 *     uint16_t  PACKET_LINK_DEVINFO
 *     byte[32]  Player name.
 *     uint16_t  Console ID length
 *     byte[]    Console ID.
 * - Next:
 *     uint16_t  PACKET_LINK_INIT_STATE
 * - Then:
 *     uint16_t  PACKET_LINK_FRAME
 *     uint32_t  Save state size.
 *     byte[]    Save state data.
 * - Then simply send key presses:
 *     uint16_t  PACKET_LINK_KEYS
 *     uint32_t  Key pressed bitmask.
 *
 */
public final class LinkSession {

    /**
     * Both peers must send exactly this value; a mismatch ends the handshake with reason 2.
     */
    private static final int PROTOCOL_VERSION = 4;
    private static final int PACKET_LINK_INIT = 1;
    private static final int PACKET_LINK_DEVINFO = 2;
    private static final int PACKET_LINK_INIT_STATE = 3;
    private static final int PACKET_LINK_KEYS = 4;
    private static final int PACKET_LINK_RESET = 5;
    private static final int PACKET_LINK_FRAME = 6;

    private static final UUID serviceUuid = UUID.fromString("10a0c740-75a6-11e3-981f-0800200c9a66");

    /**
     * Receives the progress messages, with what codes 1 to 5, that runProtocol posts from the
     * connector thread.
     */
    private final Handler handler;
    private Console console;
    private ConnectorThread connector;
    private PacketReader reader;
    private PacketSender sender;
    private boolean server;
    /**
     * Set by disconnect so a deliberate close posts no final message.
     */
    private boolean stopping;

    /**
     * what code of the message sendAndWait is blocked on; 0 when nothing is awaited.
     */
    private int waitingFor;
    /**
     * One-slot mailbox from the connector thread to processIncoming; null when empty.
     */
    private ByteBuffer pending;

    public LinkSession(Handler handler) {
        this.handler = handler;
    }

    public boolean isServer() {
        return server;
    }

    public void startBluetoothServer() throws IOException {
        server = true;
        startConnector(new BluetoothServerConnector());
    }

    public void connectBluetooth(String address) throws IOException {
        server = false;
        startConnector(new BluetoothClientConnector(address));
    }

    public void startTcpServer(ServerSocket socket) {
        server = true;
        startConnector(new TcpServerConnector(socket));
    }

    public void connectTcp(InetAddress address, int port) {
        server = false;
        startConnector(new TcpClientConnector(address, port));
    }

    public void disconnect(Link link) {
        if (connector == null) {
            throw new IllegalStateException();
        }
        // Interrupting breaks a wait in sendAndWait or enqueueIncoming, and closing the socket
        // breaks a blocking accept, connect or read, so the join can finish.
        stopping = true;
        connector.interrupt();
        connector.close();
        try {
            connector.join();
            connector = null;
        }
        catch (InterruptedException ex) {

        }
        // The sender stops only after the connector has ended, so no new packets are queued while
        // it is stopping.
        if (sender != null) {
            sender.interrupt();
            try {
                sender.join();
                sender = null;
            } catch (InterruptedException ex) {
            }
        }
        if (console != null) {
            link.closeConsole(console);
            console = null;
        }
    }

    public void processIncoming() throws InterruptedException {
        while (true) {
            final ByteBuffer packet = takeIncoming();
            // Reset and frame packets are applied and the loop continues, and unknown types are
            // dropped; only a keys packet returns. An InterruptedException from the wait reaches
            // EmulatorRunner, which defers the frame.
            switch (packet.getShort()) {
                case PACKET_LINK_KEYS:
                    // The peer's key mask goes to the console stored by sendInit.
                    console.setKeys(packet.getInt());
                    return;

                case PACKET_LINK_RESET:
                    console.reset(false);
                    break;

                case PACKET_LINK_FRAME:
                    loadState(packet);
                    break;

                default:
                    // Ignore.
            }
        }
    }

    private void sendHello() throws IOException {
        // 2-byte type plus 4-byte version gives a 6-byte payload, 10 bytes on the wire with the
        // length prefix.
        ByteBuffer data = allocPacket(PACKET_LINK_INIT, 4)
                .putInt(PROTOCOL_VERSION);
        sender.send(data);
    }

    public void sendNames(String playerName, String consoleId) throws IOException {
        // The player name fills its fixed 32-byte field, padded with zeros.
        final byte[] name = Arrays.copyOf(playerName.getBytes(), 32);
        final byte[] id = consoleId.getBytes();
        // Payload is 32 + 2 + id length plus the type; a 5-byte id gives 41 bytes. The receiver
        // reads the length as unsigned.
        ByteBuffer data = allocPacket(PACKET_LINK_DEVINFO, name.length + 2 + id.length)
                .put(name)
                .putShort((short)id.length)
                .put(id);
        sender.send(data);
    }

    public void sendInit(Console console) throws IOException {
        // Stored before sending so processIncoming has a console once the peer's packets arrive.
        this.console = console;
        final ByteBuffer data = allocEmptyPacket(PACKET_LINK_INIT_STATE);
        sender.send(data);
        // Releases the wait on the message posted with the received names.
        onAck(4);
    }

    public void sendKeys(int keys) throws IOException {
        final ByteBuffer data = allocPacket(PACKET_LINK_KEYS, 4)
                .putInt(keys);
        sender.send(data);
    }

    public void sendReset() throws IOException {
        final ByteBuffer data = allocEmptyPacket(PACKET_LINK_RESET);
        sender.send(data);
    }

    public void sendState(byte[] state) throws IOException {
        final ByteBuffer data = allocPacket(PACKET_LINK_FRAME, 4 + state.length)
                .putInt(state.length)
                .put(state);
        sender.send(data);
    }

    /**
     * Returns 0 on success, 1 for a short or inconsistent packet or a failed load, and 3 when the
     * console returns -5; runProtocol uses any nonzero value as its result.
     */
    private int loadState(ByteBuffer packet) {
        if (packet.remaining() < 4) {
            return 1;
        }
        int stateSize = packet.getInt();
        // Rejects negative sizes and sizes larger than the bytes left in the packet.
        if (stateSize < 0 || stateSize > packet.remaining()) {
            return 1;
        }
        byte[] stateData = new byte[stateSize];
        packet.get(stateData);
        switch (console.loadStateFromMemory(stateData)) {
            case 0:
                return 0;

            case -5:
                return 3;
        }
        return 1;
    }

    private void startConnector(ConnectorThread connector) {
        // Only one connector may run; stopping is cleared so the new connection's outcome is
        // reported.
        if (this.connector != null) {
            throw new IllegalStateException();
        }
        stopping = false;
        this.connector = connector;
        this.connector.start();
    }

    private ByteBuffer allocPacket(int type, int size) {
        // PacketSender.allocate writes the length (size+2), then the type follows, leaving the
        // buffer positioned for the caller's puts; allocPacket(4, 4) gives a 10-byte buffer whose
        // length field is 6.
        return PacketSender.allocate(2 + size).putShort((short)type);
    }

    private ByteBuffer allocEmptyPacket(int type) {
        return allocPacket(type, 0);
    }

    /**
     * waitingFor is set after posting, but still under the monitor, so the handler's onAck waits
     * until wait releases the lock. An interrupt from disconnect becomes an IOException, which
     * ends the connector with reason 1.
     */
    private synchronized void sendAndWait(Message message) throws IOException {
        message.sendToTarget();
        waitingFor = message.what;
        try {
            do {
                wait();
            } while (waitingFor != 0);
        }
        catch (InterruptedException ex) {
            waitingFor = 0;
            throw new IOException();
        }
    }

    private synchronized void onAck(int what) {
        if (waitingFor == what) {
            waitingFor = 0;
            notify();
        }
    }

    /**
     * Blocks the connector until the previous packet is taken, so at most one unprocessed packet
     * exists and socket reading pauses meanwhile.
     */
    private synchronized void enqueueIncoming(ByteBuffer packet) throws InterruptedException {
        while (pending != null) {
            wait();
        }
        pending = packet;
        notify();
    }

    private synchronized ByteBuffer takeIncoming() throws InterruptedException {
        while (pending == null) {
            wait();
        }
        final ByteBuffer packet = pending;
        pending = null;
        // Wakes a connector blocked in enqueueIncoming.
        notify();
        return packet;
    }

    /**
     * Returns 2 on a protocol violation, loadState's nonzero reason, or 0 once the dispatch loop
     * is interrupted; IOExceptions from a closed stream or a bad length reach ConnectorThread,
     * which reports 1.
     */
    private int runProtocol(InputStream in, OutputStream out) throws IOException {
        reader = new PacketReader(in);
        sender = new PacketSender(out);

        // The client speaks first; the server answers only after checking the version, so a
        // mismatched client gets no hello.
        if (!server) {
            sendHello();
        }

        // Make sure both sides are using a compatible protocol version.
        ByteBuffer packet = reader.readPacket();
        if (packet.getShort() != PACKET_LINK_INIT) {
            return 2;
        }
        if (server) {
            int clientProtocolVersion = packet.getInt();
            if (clientProtocolVersion != PROTOCOL_VERSION) {
                return 2;
            }
            sendHello();
        }

        handler.obtainMessage(3).sendToTarget();

        // Exchange names and console IDs.
        packet = reader.readPacket();
        if (packet.getShort() != PACKET_LINK_DEVINFO) {
            return 2;
        }
        byte[] playerName = new byte[32];
        // The 32-byte name and the 2-byte id length must both be present before either is read.
        if (packet.remaining() < playerName.length + 2) {
            return 2;
        }
        packet.get(playerName);
        // The mask reads the length as unsigned, 0 to 65535.
        int consoleIdLength = packet.getShort() & 0xffff;
        if (consoleIdLength > packet.remaining()) {
            return 2;
        }
        byte[] consoleId = new byte[consoleIdLength];
        packet.get(consoleId);
        // trim strips the zero padding from the fixed name field; the console id is used as
        // received.
        String[] names = new String[] {new String(playerName).trim(), new String(consoleId)};
        // The connector stays here until sendInit calls onAck(4).
        sendAndWait(handler.obtainMessage(4, names));

        // Wait for the peer's init packet.
        packet = reader.readPacket();
        if (packet.getShort() != PACKET_LINK_INIT_STATE) {
            return 2;
        }

        // The client posts 5 as soon as the peer's init arrives; the server posts it only after
        // loading the client's state below.
        if (!server) {
            handler.obtainMessage(5).sendToTarget();
        }

        // Load the peer's save state.
        packet = reader.readPacket();
        if (packet.getShort() != PACKET_LINK_FRAME) {
            return 2;
        }
        int reason = loadState(packet);
        if (reason != 0) {
            return reason;
        }

        if (server) {
            handler.obtainMessage(5).sendToTarget();
        }

        handler.obtainMessage(1).sendToTarget();

        // All done, start dispatching communications.
        try {
            while (true) {
                // The loop ends only by interrupt from disconnect; read failures leave as an
                // IOException instead.
                enqueueIncoming(reader.readPacket());
            }
        }
        catch (InterruptedException ex) {
        }
        return 0;
    }

    private abstract class ConnectorThread extends Thread {

        @Override
        public void run() {
            // Stays 1 when execute throws.
            int connectReason = 1;
            try {
                connectReason = execute();
            }
            catch (IOException ex) {
            }
            if (!stopping)
                handler.obtainMessage(2, connectReason, 0).sendToTarget();
        }

        protected abstract int execute() throws IOException;
        public abstract void close();
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private class BluetoothServerConnector extends ConnectorThread {

        private BluetoothServerSocket serverSocket;
        private BluetoothSocket clientSocket;

        public BluetoothServerConnector() throws IOException {
            serverSocket = BluetoothAdapter.getDefaultAdapter()
                    .listenUsingRfcommWithServiceRecord("MyOldBoy", serviceUuid);
        }

        @Override
        public void close() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            }
            catch (IOException ex) {
            }
            try {
                if (clientSocket != null) {
                    clientSocket.close();
                }
            }
            catch (IOException ex) {
            }
        }

        @Override
        protected int execute() throws IOException {
            // Accepts a single client, then closes the listener so no further connection is taken.
            clientSocket = serverSocket.accept();
            serverSocket.close();
            serverSocket = null;
            return runProtocol(clientSocket.getInputStream(), clientSocket.getOutputStream());
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private class BluetoothClientConnector extends ConnectorThread {

        private final BluetoothSocket socket;

        public BluetoothClientConnector(String address) throws IOException {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(serviceUuid);
            adapter.cancelDiscovery();
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }

        @Override
        protected int execute() throws IOException {
            socket.connect();
            return runProtocol(socket.getInputStream(), socket.getOutputStream());
        }
    }

    private class TcpServerConnector extends ConnectorThread {

        private Socket clientSocket;
        private ServerSocket serverSocket;

        public TcpServerConnector(ServerSocket serverSocket) {
            this.serverSocket = serverSocket;
        }

        @Override
        public void close() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            }
            catch (IOException ex) {
            }
            try {
                if (clientSocket != null) {
                    clientSocket.close();
                }
            }
            catch (IOException ex) {
            }
        }

        @Override
        protected int execute() throws IOException {
            clientSocket = serverSocket.accept();
            try {
                // With a 500 ms read timeout, readFully swallows the timeout and retries;
                // disabling Nagle sends small key packets at once.
                clientSocket.setSoTimeout(500);
                clientSocket.setTcpNoDelay(true);
            }
            catch (SocketException ex) {
            }
            serverSocket.close();
            serverSocket = null;
            return runProtocol(clientSocket.getInputStream(), clientSocket.getOutputStream());
        }
    }

    private class TcpClientConnector extends ConnectorThread {

        private final Socket socket;
        private InetSocketAddress address;

        public TcpClientConnector(InetAddress address, int port) {
            this.address = new InetSocketAddress(address, port);
            socket = new Socket();
        }

        @Override
        public void close() {
            try {
                socket.close();
            }
            catch (IOException ex) {
            }
        }

        @Override
        protected int execute() throws IOException {
            socket.connect(address);
            address = null;
            try {
                socket.setSoTimeout(500);
                socket.setTcpNoDelay(true);
            }
            catch (SocketException ex) {
            }
            return runProtocol(socket.getInputStream(), socket.getOutputStream());
        }
    }

    private static class PacketReader {

        private final InputStream input;
        private final byte[] lengthBuffer = new byte[4];

        public PacketReader(InputStream input) {
            this.input = input;
        }

        public ByteBuffer readPacket() throws IOException {
            readFully(lengthBuffer);
            // Big-endian 32-bit length, matching the ByteBuffer order used by
            // PacketSender.allocate; the masks undo sign extension of each byte.
            int length = (lengthBuffer[0] << 24) & 0xff000000 |
                         (lengthBuffer[1] << 16) & 0x00ff0000 |
                         (lengthBuffer[2] <<  8) & 0x0000ff00 |
                         (lengthBuffer[3] <<  0) & 0x000000ff;
            // A payload must hold at least the 2-byte type; a length with its top bit set is
            // negative and is rejected too.
            if (length < 2) {
                throw new IOException("Invalid packet length: " + length);
            }
            return ByteBuffer.wrap(readFully(new byte[length]));
        }

        public byte[] readFully(byte[] data) throws IOException {
            int offs = 0;
            // Fills the array completely; end of stream raises an IOException and a read timeout
            // just retries.
            while (offs < data.length) {
                try {
                    int read = input.read(data, offs, data.length - offs);
                    if (read < 0) {
                        throw new IOException();
                    }
                    offs += read;
                } catch (SocketTimeoutException ex) {
                }
            }
            return data;
        }
    }

    /**
     * Writes queued packets in order on its own thread, so send only enqueues; the thread starts
     * as soon as it is constructed.
     */
    private static class PacketSender extends Thread {

        private final ArrayList<ByteBuffer> queue = new ArrayList<ByteBuffer>(4);
        private final OutputStream out;

        public PacketSender(OutputStream out) {
            this.out = out;
            start();
        }

        public static ByteBuffer allocate(int size) {
            // Prefixes the payload size and leaves the position after it.
            return ByteBuffer.allocate(4 + size).putInt(size);
        }

        public void send(ByteBuffer data) throws IOException {
            // Once the writer thread has ended after a write error or interrupt, every send fails
            // at once.
            if (!isAlive()) {
                throw new IOException("Sender thread is dead.");
            }
            enqueue(data);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // array() writes the whole backing array, which is exactly the packet because
                    // allocate sized it exactly.
                    out.write(dequeue().array());
                    out.flush();
                }
            }
            catch (IOException | InterruptedException ex) {
            }
        }

        private synchronized void enqueue(ByteBuffer data) {
            // The writer can only be waiting when the queue is empty, and the lock is held, so
            // notifying before the add is not lost.
            if (queue.isEmpty()) {
                notify();
            }
            queue.add(data);
        }

        private synchronized ByteBuffer dequeue() throws InterruptedException {
            while (queue.isEmpty()) {
                wait();
            }
            return queue.remove(0);
        }
    }
}
