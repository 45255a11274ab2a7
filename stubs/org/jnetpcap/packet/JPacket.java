// Sostituto di jNetPcap (org.jnetpcap) scritto sopra pcap4j: un pacchetto decodificato da pcap4j
// (Ethernet, IPv4, TCP, UDP) con il suo header di cattura e il numero di frame.
package org.jnetpcap.packet;

import org.jnetpcap.PcapHeader;
import org.jnetpcap.protocol.tcpip.Tcp;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.TcpPacket;

public class JPacket {

	public final Packet packet;
	final PcapHeader header;
	final long frame;

	JPacket(Packet packet, PcapHeader header, long frame) {
		this.packet = packet;
		this.header = header;
		this.frame = frame;
	}

	public boolean hasHeader(int id) {
		// In this stub only Tcp.ID is recognised, unlike jNetPcap, which accepts any protocol ID.
		return id == Tcp.ID && packet.contains(TcpPacket.class);
	}

	public boolean hasHeader(JHeader<?> header) {
		return getHeader(header) != null;
	}

	//lega l'header a questo pacchetto e lo restituisce; null se il protocollo manca
	public <H extends JHeader<?>> H getHeader(H header) {
		Packet p = packet.get(header.protocol);
		if (p == null) {
			return null;
		}
		header.bind(p);
		return header;
	}

	public long getFrameNumber() {
		return frame;
	}
}
