// Sostituto di jNetPcap (org.jnetpcap) scritto sopra pcap4j: chi riceve i pacchetti di Pcap.loop.
package org.jnetpcap.packet;

public interface JPacketHandler<T> {

	void nextPacket(JPacket packet, T user);
}
