// Sostituto di jNetPcap (org.jnetpcap) scritto sopra pcap4j: non è la libreria originale.
// Dispositivi, cattura live, lettura e scrittura dei file pcap passano a pcap4j (libpcap via JNA).
package org.jnetpcap;

import java.io.EOFException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.jnetpcap.packet.JPacketHandler;
import org.jnetpcap.packet.PcapPacket;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapHandle.BlockingMode;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.PcapNetworkInterface.PromiscuousMode;
import org.pcap4j.core.Pcaps;
import org.pcap4j.core.RawPacketListener;

public class Pcap {

	public static final int NOT_OK = -1;
	public static final int MODE_PROMISCUOUS = 1;

	private final PcapHandle handle;
	//timeout di lettura in millisecondi dato a openLive
	private final int timeout;

	private Pcap(PcapHandle handle, int timeout) {
		this.handle = handle;
		this.timeout = timeout;
	}

	public static int findAllDevs(List<PcapIf> alldevs, StringBuilder errbuf) {
		try {
			for (PcapNetworkInterface nif : Pcaps.findAllDevs()) {
				alldevs.add(new PcapIf(nif));
			}
			return 0;
		} catch (PcapNativeException e) {
			errbuf.append(e.getMessage());
			return NOT_OK;
		}
	}

	public static Pcap openLive(String device, int snaplen, int flags, int timeout, StringBuilder errbuf) {
		try {
			PcapHandle handle = new PcapHandle.Builder(device).snaplen(snaplen).timeoutMillis(timeout)
					.promiscuousMode((flags & MODE_PROMISCUOUS) != 0 ? PromiscuousMode.PROMISCUOUS : PromiscuousMode.NONPROMISCUOUS)
					.build();
			//letto in modo non bloccante da dispatch
			handle.setBlockingMode(BlockingMode.NONBLOCKING);
			return new Pcap(handle, timeout);
		} catch (PcapNativeException | NotOpenException e) {
			errbuf.append(e.getMessage());
			return null;
		}
	}

	public static Pcap openOffline(String fname, StringBuilder errbuf) {
		try {
			return new Pcap(Pcaps.openOffline(fname), 0);
		} catch (PcapNativeException e) {
			errbuf.append(e.getMessage());
			return null;
		}
	}

	public PcapDumper dumpOpen(String fname) {
		try {
			return new PcapDumper(handle.dumpOpen(fname));
		} catch (PcapNativeException | NotOpenException e) {
			return null;
		}
	}

	//come loop, ma ritorna anche allo scadere del timeout di lettura senza pacchetti
	//(libpcap su Linux in quel caso continua ad attendere: si legge in modo non bloccante); restituisce i pacchetti scritti
	public int dispatch(int cnt, PcapDumper dumper) {
		RawPacketListener listener = raw -> {
			try {
				dumper.dumper.dumpRaw(raw, handle.getTimestamp());
			} catch (NotOpenException e) {}
		};
		try {
			long fine = System.currentTimeMillis() + timeout;
			int n;
			while ((n = handle.dispatch(cnt, listener)) == 0 && System.currentTimeMillis() < fine) {
				Thread.sleep(10);
			}
			return n;
		} catch (PcapNativeException | InterruptedException | NotOpenException e) {
			return NOT_OK;
		}
	}

	//passa all'handler cnt pacchetti (-1: fino alla fine del file), in ordine, con il numero di frame
	public <T> int loop(int cnt, JPacketHandler<T> handler, T user) {
		try {
			for (long frame = 1; cnt < 0 || frame <= cnt; frame++) {
				PcapPacket packet = new PcapPacket(handle.getNextPacketEx(), new PcapHeader(handle.getTimestamp()), frame);
				handler.nextPacket(packet, user);
			}
			return 0;
		} catch (EOFException e) {
			return 0;
		} catch (PcapNativeException | TimeoutException | NotOpenException e) {
			return NOT_OK;
		}
	}

	public void close() {
		handle.close();
	}
}
