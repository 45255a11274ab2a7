// Sostituto di jNetPcap (org.jnetpcap) scritto sopra pcap4j: un dispositivo di rete di libpcap.
package org.jnetpcap;

import java.io.IOException;

import org.pcap4j.core.PcapNetworkInterface;

public class PcapIf {

	private final PcapNetworkInterface nif;

	PcapIf(PcapNetworkInterface nif) {
		this.nif = nif;
	}

	public String getName() {
		return nif.getName();
	}

	public String getDescription() {
		return nif.getDescription();
	}

	public byte[] getHardwareAddress() throws IOException {
		//indirizzo MAC (sei zeri per lo), null se il dispositivo non ne ha
		return nif.getLinkLayerAddresses().isEmpty() ? null : nif.getLinkLayerAddresses().get(0).getAddress();
	}
}
