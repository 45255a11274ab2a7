// Sostituto di jNetPcap (org.jnetpcap) scritto sopra pcap4j: l'header UDP.
package org.jnetpcap.protocol.tcpip;

import org.jnetpcap.packet.JHeader;
import org.pcap4j.packet.UdpPacket;

public class Udp extends JHeader<UdpPacket> {

	public Udp() {
		super(UdpPacket.class);
	}

	public int source() {
		return bound.getHeader().getSrcPort().valueAsInt();
	}

	public int destination() {
		return bound.getHeader().getDstPort().valueAsInt();
	}
}
