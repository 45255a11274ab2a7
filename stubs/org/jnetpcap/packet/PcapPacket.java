// Sostituto di jNetPcap (org.jnetpcap) scritto sopra pcap4j: un pacchetto letto da libpcap;
// i pacchetti pcap4j sono immutabili, quindi la copia resta valida dopo il loop.
package org.jnetpcap.packet;

import org.jnetpcap.PcapHeader;
import org.pcap4j.packet.Packet;

public class PcapPacket extends JPacket {

	public PcapPacket(Packet packet, PcapHeader header, long frame) {
		super(packet, header, frame);
	}

	public PcapPacket(JPacket packet) {
		// Shares the source packet here, unlike jNetPcap, which deep-copies it.
		super(packet.packet, packet.header, packet.frame);
	}

	public PcapHeader getCaptureHeader() {
		return header;
	}
}
