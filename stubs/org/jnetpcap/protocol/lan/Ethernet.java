// Sostituto di jNetPcap (org.jnetpcap) scritto sopra pcap4j: l'header Ethernet.
package org.jnetpcap.protocol.lan;

import org.jnetpcap.packet.JHeader;
import org.pcap4j.packet.EthernetPacket;

public class Ethernet extends JHeader<EthernetPacket> {

	public Ethernet() {
		super(EthernetPacket.class);
	}

	public byte[] source() {
		return bound.getHeader().getSrcAddr().getAddress();
	}

	public byte[] destination() {
		return bound.getHeader().getDstAddr().getAddress();
	}
}
