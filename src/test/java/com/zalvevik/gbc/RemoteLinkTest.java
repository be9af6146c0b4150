/*
 * Tests the Wi-Fi link between two emulators, with this activity as server or client. Peer, a
 * thread on a real local socket, speaks the other side of LinkSession's packets. setUp opens
 * CABLE_GAME with close confirmation off, NFC present and a Wi-Fi address set, and keeps the ROM
 * hash so a peer can claim the same game. The tests cover a session run on the peer's keys; the
 * errors for an old protocol, a boot-ROM state, a malformed state and a dropped socket; locating a
 * game that is not found; connecting as client from the dialog and from NFC; and padding of player
 * names.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import gba.sgzastx.R;

@RunWith(RobolectricTestRunner.class)
public class RemoteLinkTest extends Harness {

	/**
	 * Hash of the ROM opened in setUp. A Peer that sends it names the same game.
	 */
	private String hash;

	/**
	 * With B held it offers its buttons on the cable; else it clocks in the other's and is lightest while
	 * their A is held (or while the printer, the unlinked cable's end, answers 0).
	 */
	private static final int[] CABLE_GAME = {
			0x3E, 0x10, // loop: ld a,$10 (select the buttons)
			0xE0, 0x00, // ldh ($00),a
			0xF0, 0x00, // ldh a,($00)
			0xF0, 0x00, // ldh a,($00)
			0xCB, 0x4F, // bit 1,a (B, 0 while held)
			0x20, 0x08, // jr nz,master
			0xE0, 0x01, // ldh ($01),a (SB: the buttons)
			0x3E, 0x80, // ld a,$80
			0xE0, 0x02, // ldh ($02),a (SC: wait for the other's clock)
			0x18, 0xEC, // jr loop
			0x3E, 0x81, // master: ld a,$81
			0xE0, 0x02, // ldh ($02),a (SC: clock a byte)
			0xF0, 0x02, // wait: ldh a,($02)
			0xCB, 0x7F, // bit 7,a
			0x20, 0xFA, // jr nz,wait
			0xF0, 0x01, // ldh a,($01) (the other's buttons; bit 5 set if none answered)
			0xCB, 0x6F, // bit 5,a
			0x20, 0xDC, // jr nz,loop
			0xE6, 0x01, // and $01 (the other's A, 0 while held)
			0x28, 0x04, // jr z,held
			0x3E, 0xFF, // ld a,$ff
			0x18, 0x01, // jr set
			0xAF,       // held: xor a
			0xE0, 0x47, // set: ldh ($47),a (BGP)
			0x18, 0xCF }; // jr loop

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		prefs().edit().putBoolean("confirmOnClose", false).commit();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// The listening dialog names this address, which listening() checks.
		wifi(InetAddress.getByName("127.0.0.1"));
		controller = open(TestRoms.write("cable.gb", TestRoms.rom("CABLE", 0, 0, CABLE_GAME)));
		activity = controller.get();
		hash = activity.linkManager.currentConsole.getRomHash();
	}

	private static void wifi(InetAddress address) {
		// A null address leaves the device without a usable Wi-Fi address, so serving fails with a
		// toast.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(address);
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private boolean showsMessage(int message) {
		// String.valueOf turns a missing message into the text null, which never matches, so the
		// check stays false.
		return activity.getString(message).equals(String.valueOf(shadowOf(dialog()).getMessage()));
	}

	/** The port of the waiting server, whose dialog names the Wi-Fi address. */
	private int listening() {
		String message = String.valueOf(shadowOf(dialog()).getMessage());
		// The port is the message's last word. Formatting the expected message from it then checks
		// the address as well.
		int port = Integer.parseInt(message.substring(message.lastIndexOf(' ') + 1));
		assertEquals(activity.getString(R.string.wifi_server_listening, "127.0.0.1", port), message);
		return port;
	}

	private int serve() {
		choose(R.string.link_remote, R.string.wifi_server);
		return listening();
	}

	@Test
	public void wifiSessionRunsThePeersConsoleOnItsKeysUntilDisconnect() throws Exception {
		// The peer sends this state back during the session, so both sides run the same game from
		// the same point.
		byte[] state = activity.linkManager.currentConsole.saveStateToMemory(); // the peer runs the same game
		screen = attachSurface(activity, 320, 480);
		Peer peer = new Peer(serve(), 4, hash, "cable.gb", state);
		peer.keys = 0x20; // B: the peer's console waits on the cable
		AlertDialog waiting = dialog();
		assertTrue("connected", waitFor(() -> !waiting.isShowing()));
		// The activity sent its hash, a zero char, the length of cable.gb (8) as one char and the
		// name. Peer builds its own game string the same way.
		assertEquals(hash + (char) 0 + (char) 8 + "cable.gb", peer.names);
		controller.windowFocusChanged(true);
		// Changing only peer.keys moves the screen between dark and light, so the peer's keys
		// arrive here on every exchange.
		assertTrue("the peer's A is up", shows(false));
		peer.keys = 0x30;
		assertTrue("the peer's A is held", shows(true));
		peer.keys = 0x20;
		assertTrue(shows(false));

		choose(R.string.reset_game);
		// Packet type 5 is what the reset sends to the peer.
		assertTrue("the reset reaches the peer", waitFor(() -> peer.seen.contains(5)));
		List<String> items = menu();
		// While linked, fast forward and cheats are left out of the menu.
		assertFalse(items.contains(activity.getString(R.string.fast_forward)) || items.contains(activity.getString(R.string.cheats)));
		choose(R.string.link_disconnect);
		assertTrue("the peer is let go", waitFor(() -> peer.seen.contains(-1)));
		assertTrue("the printer answers again", shows(true));
	}

	@Test
	public void failedAndDroppedLinksAreReported() throws Exception {
		wifi(null);
		choose(R.string.link_remote, R.string.wifi_server);
		assertEquals(activity.getString(R.string.wifi_not_available), ShadowToast.getTextOfLatestToast());
		wifi(InetAddress.getByName("127.0.0.1"));
		byte[] state = activity.linkManager.currentConsole.saveStateToMemory();
		byte[] bios = state.clone();
		bios[768 + 0x50] = (byte) 0xFF; // the state's io[BANK]: the boot ROM is still mapped
		// Each round pairs a peer with the error it must cause. Protocol version 3 is refused
		// before any state is needed, the state with the boot ROM mapped is refused, and eight
		// zero bytes are no valid state.
		byte[][] states = { null, bios, new byte[8] };
		int[] errors = { R.string.link_error_protocol_incompatible, R.string.link_error_use_bios, R.string.link_error_generic };
		for (int i = 0; i < 3; i++) {
			new Peer(serve(), i == 0 ? 3 : 4, hash, "cable.gb", states[i]);
			int error = errors[i];
			assertTrue(activity.getString(error), waitFor(() -> showsMessage(error)));
		}
		Peer peer = new Peer(serve(), 4, hash, "cable.gb", state);
		assertTrue(waitFor(() -> !dialog().isShowing()));
		// Closing the peer's socket after the connection is made must end the session with a
		// toast.
		peer.socket.close();
		String dropped = activity.getString(R.string.link_disconnected);
		assertTrue(waitFor(() -> dropped.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aGameNotFoundHereIsLocatedByTheUser() throws Exception {
		File other = new File(RuntimeEnvironment.getApplication().getCacheDir(), "elsewhere");
		other.mkdirs();
		other = TestRoms.write(other, "other.gb", TestRoms.paletteOnA("OTHER"));
		// the state of the peer's game
		Link link = activity.linkManager;
		// The other ROM is loaded, opened as a console long enough to save a state, then closed
		// and unloaded, so the activity knows it only through the peer.
		String otherHash = link.loadRom(other.getPath(), false);
		Console peerConsole = link.openConsole(otherHash, 9);
		byte[] state = peerConsole.saveStateToMemory();
		link.closeConsole(peerConsole);
		link.unloadRom(otherHash);

		new Peer(serve(), 4, otherHash, "other.gb", state); // not beside cable.gb
		AlertDialog waiting = dialog();
		// The peer's game is not beside cable.gb, so the activity asks the user to locate it
		// instead of failing.
		assertTrue(waitFor(() -> showsMessage(R.string.link_load_rom_message)));
		click(AlertDialog.BUTTON_POSITIVE); // Locate game
		Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());
		// -1 is Activity.RESULT_OK; the chosen file lets the connection go on.
		shadowOf(activity).receiveResult(browse, -1, new Intent().setData(Uri.fromFile(other)));
		assertTrue("connected", waitFor(() -> !waiting.isShowing()));
	}

	@Test
	public void clientsConnectFromTheDialogAndFromNfcAndTheBeamOffersTheServer() throws Exception {
		try (ServerSocket server = new ServerSocket(6374, 1, InetAddress.getByName("127.0.0.1"))) {
			// The timeout makes accept fail after ten seconds instead of hanging if no client
			// comes.
			server.setSoTimeout(10000);
			EditText ip = choose(R.string.link_remote, R.string.wifi_client).findViewById(R.id.ip_address);
			ip.setText("localhost");
			click(AlertDialog.BUTTON_POSITIVE);
			// A host name is refused; only a numeric address is accepted.
			assertEquals(activity.getString(R.string.invalid_ip_address), ShadowToast.getTextOfLatestToast());
			ip = choose(R.string.link_remote, R.string.wifi_client).findViewById(R.id.ip_address);
			assertEquals("localhost", ip.getText().toString());
			ip.setText("127.0.0.1");
			((EditText) dialog().findViewById(R.id.port)).setText("99999"); // no port: the default
			click(AlertDialog.BUTTON_POSITIVE);
			Intent received = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("gblink://127.0.0.1:6374"));
			// The NFC intent's URI resolves to this activity, so a beamed address opens it.
			assertEquals(EmulatorActivity.class.getName(), activity.getPackageManager().resolveActivity(received, 0).activityInfo.name);
			received.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {
					new NdefMessage(NdefRecord.createUri(received.getData()), NdefRecord.createApplicationRecord("x")) });
			for (int i = 0; i < 2; i++) {
				if (i == 1) {
					controller.newIntent(received);
				}
				try (Socket client = server.accept()) {
					DataInputStream in = new DataInputStream(client.getInputStream());
					// 6 is the hello's length: two bytes of type plus the four-byte version, as
					// Peer.send frames packets.
					assertEquals(6, in.readInt()); // hello: the type and version 4
					assertEquals(1, in.readShort());
					assertEquals(4, in.readInt());
					assertTrue(showsMessage(R.string.client_connecting));
				}
				// The server closes without answering, which the client reports as a generic
				// error.
				assertTrue(waitFor(() -> showsMessage(R.string.link_error_generic)));
			}
		}
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
		NdefRecord[] beam = shadowOf(nfc).getNdefPushMessageCallback().createNdefMessage(null).getRecords();
		assertEquals("com.zalvevik.gbc", new String(beam[1].getPayload()));
		// Completing a push starts a server, and the beamed URI names its Wi-Fi address and
		// listening port.
		shadowOf(nfc).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
		assertEquals("gblink://127.0.0.1:" + listening(), beam[0].toUri().toString());
	}

	@Test
	public void aPlayerNameShorterThanItsFieldIsPaddedAndReadBack() throws Exception {
		// The name is padded with zero bytes to 32, the width the session writes and strips again
		// when reading.
		String padded = new String(Arrays.copyOf("player".getBytes(), 32));
		String[] received = new String[1];
		LinkSession[] session = new LinkSession[1];
		// On message 3 the handler sends its own names; on 4 it keeps the first name the peer
		// sent.
		session[0] = new LinkSession(new Handler(Looper.getMainLooper(), msg -> {
			try {
				if (msg.what == 3) {
					session[0].sendNames("player", "cable.gb");
				}
			} catch (IOException e) {
			}
			if (msg.what == 4) {
				received[0] = ((String[]) msg.obj)[0];
			}
			return true;
		}));
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		session[0].startTcpServer(socket);
		Peer peer = new Peer(socket.getLocalPort(), 4, padded, "cable.gb", null);
		assertTrue(waitFor(() -> received[0] != null));
		// The session padded player to the same 32 bytes on the wire and removed the padding from
		// the peer's name.
		assertEquals(padded + (char) 0 + (char) 8 + "cable.gb", peer.names);
		assertEquals("player", received[0]);
		session[0].disconnect(activity.linkManager);
	}

	/**
	 * A client speaking LinkSession's packets (uint32 length, uint16 type, body): hello, then its game
	 * and init, its state and its keys, each after the other's.
	 */
	static final class Peer extends Thread {
		final Socket socket;
		/**
		 * Holds the packet types received, plus -1 once the socket fails. It is a concurrent set
		 * because the test thread reads it while this thread writes to it.
		 */
		final Set<Integer> seen = ConcurrentHashMap.newKeySet();
		final int version;
		final String game;
		final byte[] state;
		/**
		 * Shared between the test thread and this thread, hence volatile.
		 */
		volatile int keys;
		volatile String names;

		Peer(int port, int version, String hash, String file, byte[] state) throws IOException {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(10000);
			this.version = version;
			// Uses the same layout the activity sends: hash, a zero char, the file name's length
			// as one char, then the name.
			game = hash + (char) 0 + (char) file.length() + file;
			this.state = state;
			start();
		}

		void send(int type, byte... body) throws IOException {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The length counts the two-byte type and the body, not the length field itself.
			out.writeInt(2 + body.length);
			out.writeShort(type);
			out.write(body);
		}

		@Override
		public void run() {
			try {
				send(1, ByteBuffer.allocate(4).putInt(version).array());
				while (true) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] packet = new byte[in.readInt()];
					in.readFully(packet);
					// Only the low byte of the big-endian type is read, which is enough for every
					// type used here.
					int type = packet[1];
					// Names are answered with this peer's game and then type 3. Type 3 is answered
					// with the state after its four-byte length, and type 4 with the current keys.
					if (type == 2) {
						names = new String(packet, 2, packet.length - 2);
						send(2, game.getBytes());
						send(3);
					} else if (type == 3) {
						send(6, ByteBuffer.allocate(4 + state.length).putInt(state.length).put(state).array());
					} else if (type == 4) {
						send(4, ByteBuffer.allocate(4).putInt(keys).array());
					}
					// The type is recorded only after the reply, so a test waiting on it knows the
					// reply has already been sent.
					seen.add(type);
				}
			} catch (IOException e) {
				// Any IOException, such as a read timeout, a closed socket or the other side
				// hanging up, ends the thread here.
				seen.add(-1);
			}
		}
	}
}
