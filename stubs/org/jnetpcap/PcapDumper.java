// Sostituto di jNetPcap (org.jnetpcap) scritto sopra pcap4j: un file pcap aperto in scrittura.
package org.jnetpcap;

import org.jnetpcap.packet.JPacket;
import org.pcap4j.core.NotOpenException;

public class PcapDumper {

	final org.pcap4j.core.PcapDumper dumper;

	PcapDumper(org.pcap4j.core.PcapDumper dumper) {
		this.dumper = dumper;
	}

	//scrive il pacchetto con il suo tempo di cattura
	public void dump(PcapHeader header, JPacket packet) {
		try {
			dumper.dump(packet.packet, header.timestamp);
		} catch (NotOpenException e) {
			throw new IllegalStateException(e);
		}
	}

	public void close() {
		dumper.close();
	}
}
