/*
 * Tests CaptureCycle on the loopback device by splitting the recorded lo.cap for port 62874 under
 * three FlowControl settings and reading each resulting dump back as "TCP src>dst payload"
 * strings. They also check an error result for a missing dump, ProvaSplit run without CONFIG.ini,
 * and live cycles with and without loopback traffic. Every test builds its CaptureCycle from an
 * in-memory INI and writes into a TemporaryFolder.
 */
package csNd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.ini4j.Ini;
import org.jnetpcap.Pcap;
import org.jnetpcap.PcapIf;
import org.jnetpcap.packet.JPacket;
import org.jnetpcap.packet.JPacketHandler;
import org.jnetpcap.packet.PcapPacket;
import org.jnetpcap.protocol.tcpip.Tcp;
import org.jnetpcap.protocol.tcpip.Udp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Test di CaptureCycle sul device lo. lo.cap è una cattura su lo di:
 * due datagrammi UDP 62875 -> 62874 ("ciao mare", "altro"),
 * un flusso TCP aperto dalla porta 62874 verso 62875 ("uscita"),
 * un flusso TCP verso il servizio 62874 ("ciao mare", poi "altro"),
 * un flusso TCP verso 62876 ("mare fuori porta").
 */
public class CaptureCycleTest {

	static final String CATTURA = "src/test/resources/lo.cap";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * JUnit creates a new instance for each test, so the list starts empty and is shared only by
	 * the Split calls within one test.
	 */
	final Vector<PcapPacket> blacklist = new Vector<PcapPacket>();

	/**
	 * Requires an interface named exactly "lo"; on a machine without it, every test that builds a
	 * cycle fails with this AssertionError.
	 */
	static PcapIf lo() {
		List<PcapIf> alldevs = new ArrayList<PcapIf>();
		assertEquals(0, Pcap.findAllDevs(alldevs, new StringBuilder()));
		for (PcapIf device : alldevs) {
			if (device.getName().equals("lo")) {
				return device;
			}
		}
		throw new AssertionError("device lo non trovato");
	}

	CaptureCycle ciclo(String flowControl) throws IOException {
		// Promisc=1 and Cycle=0 keep a live cycle short; FlowControl is "0", "1" or a payload
		// pattern, as the tests below use it.
		Ini inifile = new Ini(new StringReader("[INFO]\nPromisc=1\nCycle=0\n[SPLIT_OPTION]\nFlowControl=" + flowControl + "\n"));
		return new CaptureCycle(lo(), new StringBuilder(), inifile, dir.getRoot().getPath());
	}

	//pacchetti TCP e UDP di un dump, come "TCP porta_src>porta_dst payload"
	static List<String> leggi(String path) {
		List<String> pacchetti = new ArrayList<String>();
		Pcap pcap = Pcap.openOffline(path, new StringBuilder());
		// Passing -1 reads to the end of the file; the same Tcp and Udp objects are rebound to
		// each packet by hasHeader.
		pcap.loop(-1, new JPacketHandler<List<String>>() {
			final Tcp tcp = new Tcp();
			final Udp udp = new Udp();

			@Override
			public void nextPacket(JPacket packet, List<String> lista) {
				if (packet.hasHeader(tcp)) {
					// TCP is tested first, and packets that are neither TCP nor UDP are left out
					// of the list.
					lista.add("TCP " + tcp.source() + ">" + tcp.destination() + " " + new String(tcp.getPayload()));
				} else if (packet.hasHeader(udp)) {
					lista.add("UDP " + udp.source() + ">" + udp.destination() + " " + new String(udp.getPayload()));
				}
			}
		}, pacchetti);
		pcap.close();
		return pacchetti;
	}

	List<String> split(String flowControl) throws IOException {
		// The test treats Split's return value as the path of the dump it wrote, which leggi then
		// reads back.
		return leggi(ciclo(flowControl).Split(CATTURA, 62874, blacklist));
	}

	@Test
	public void splitFlowControl0TieneTuttiITcpEUdpDellaPorta() throws IOException {
		List<String> attesi = new ArrayList<String>();
		for (String p : leggi(CATTURA)) {
			if (p.contains("62874")) {
				attesi.add(p);
			}
		}
		// Guards against a changed lo.cap: 22 of its packets mention 62874, and with FlowControl 0
		// the split dump must hold exactly these, in the same order.
		assertEquals(22, attesi.size());
		assertEquals(attesi, split("0"));
	}

	@Test
	public void splitFlowControl1ScartaIFlussiApertiDallaMacchinaLocale() throws IOException {
		String tenuti = split("1").toString();
		assertTrue(tenuti, tenuti.contains("TCP 35476>62874 ciao mare") && tenuti.contains("TCP 35476>62874 altro"));
		assertFalse(tenuti, tenuti.contains("uscita"));
		// The blacklist must end empty, because the entry for the locally opened flow is expected
		// to go away when its FIN is seen.
		assertTrue(blacklist.isEmpty()); //flusso locale rimosso al FIN
	}

	@Test
	public void splitRegexTieneSoloIPayloadCorrispondenti() throws IOException {
		List<String> tenuti = split(".*mare.*");
		assertEquals(2, tenuti.size());
		assertTrue(tenuti.get(0), tenuti.get(0).matches("UDP 62875>62874 ciao mare"));
		assertTrue(tenuti.get(1), tenuti.get(1).matches("TCP \\d+>62874 ciao mare"));
		// The bare word "mare" must give the same result as ".*mare.*", since the pattern is
		// searched for anywhere in the payload.
		assertEquals(tenuti, split("mare")); //il pattern è cercato all'interno del payload
	}

	@Test
	public void splitSenzaDumpRestituisceErrore() throws IOException {
		// The test expects a missing input file to produce a result string that starts with
		// "Error".
		assertTrue(ciclo("0").Split(dir.getRoot() + "/nessuno.cap", 62874, blacklist).startsWith("Error"));
	}

	@Test
	public void provaSplitSenzaConfigStampaLErrore() throws Exception {
		//ProvaSplit in una cartella senza CONFIG.ini, scegliendo il device 0
		Process prova = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "ProvaSplit")
				.directory(dir.getRoot()).redirectErrorStream(true).start();
		// Chooses device 0, then closes stdin so the child process cannot wait for more input.
		prova.getOutputStream().write("0\n".getBytes());
		prova.getOutputStream().close();
		String output = new String(prova.getInputStream().readAllBytes());
		// The child must exit with status 0 even though the INI file could not be read.
		assertEquals(output, 0, prova.waitFor());
		assertTrue(output, output.contains("Problemi con la lettura del file ini"));
	}

	@Test(timeout = 10000)
	public void startCycleFinisceAncheSenzaTraffico() throws Exception {
		// The 10-second timeout makes the test fail if startCycle does not return when there is no
		// traffic on lo.
		assertEquals(dir.getRoot() + "/preDump.cap", ciclo("0").startCycle());
	}

	@Test
	public void startCycleCatturaIlTrafficoSuLo() throws Exception {
		//connessioni TCP a 127.0.0.1 finché dura il ciclo (Cycle=0: circa un secondo)
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Opens a new connection to the server every 100 ms; exceptions are ignored, so the loop
		// stops only once the server is closed.
		Thread traffico = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
					Thread.sleep(100);
				} catch (Exception e) {}
			}
		});
		traffico.start();
		String dump = ciclo("0").startCycle();
		// Closing the server after startCycle ends the traffic loop, and join waits for it before
		// the dump is checked.
		server.close();
		traffico.join();
		assertEquals(dir.getRoot() + "/preDump.cap", dump);
		assertFalse(leggi(dump).isEmpty());
	}
}
