// Sostituto di jNetPcap (org.jnetpcap) scritto sopra pcap4j: l'header IPv4.
package org.jnetpcap.protocol.network;

import org.jnetpcap.packet.JHeader;
import org.pcap4j.packet.IpV4Packet;

public class Ip4 extends JHeader<IpV4Packet> {

	public Ip4() {
		super(IpV4Packet.class);
	}

	public byte[] source() {
		return bound.getHeader().getSrcAddr().getAddress();
	}

	public byte[] destination() {
		return bound.getHeader().getDstAddr().getAddress();
	}
}
