package csNd;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Pattern;

import org.ini4j.Ini;
import org.jnetpcap.Pcap;
import org.jnetpcap.PcapDumper;
import org.jnetpcap.PcapIf;
import org.jnetpcap.packet.JPacket;
import org.jnetpcap.packet.JPacketHandler;
import org.jnetpcap.packet.PcapPacket;
import org.jnetpcap.protocol.lan.Ethernet;
import org.jnetpcap.protocol.network.Ip4;
import org.jnetpcap.protocol.tcpip.Tcp;
import org.jnetpcap.protocol.tcpip.Udp;

/**
 * Holds capture settings read from the INI file. It either records live traffic into a temporary
 * dump or splits a saved dump by port and flow control mode.
 */
public class CaptureCycle{
//classe per l'effettuazione di cicli di cattura al fine di splittare e filtrare il traffico catturato
	
//VARIABILI<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
	String local_ip;
	public String Fcontrol;
	public int FLAG_Fcontrol;
	public  String local_MAC ;
	public String dumPath;
	public PcapIf dEV;
	public int minuti;
	public int maxpLenght;
	public int timeOut;
	public int npack;
	public	int flag;
	public	String deviceName ;
	public	StringBuilder errBuffer;
	
/**
 * SPLIT_OPTION/FlowControl and INFO/Promisc must be present: a missing FlowControl fails on
 * equals, and a missing or non-numeric Promisc fails in parseInt.
 */
public CaptureCycle(PcapIf dev, StringBuilder buff, Ini inifile, String path) {
	//costruttore della classe instanziata per il ciclo di cattura
	
	try {local_MAC = Arrays.toString(dev.getHardwareAddress());}
	catch (Exception e) {local_MAC = "";}
	
	try
	{
	         local_ip = "/" +InetAddress.getLocalHost().getHostAddress();
	}
	catch (Exception e) {local_ip = "";}
	

    //informazioni sul filtraggio del dump/flow control
	Fcontrol = inifile.get("SPLIT_OPTION", "FlowControl");//stringa di filtraggio definita
	// "1" selects TCP flow tracking and "0" keeps all traffic. Any other text selects mode 2 and
	// is used itself as the regular expression searched in payloads.
	if (Fcontrol.equals("1")) {
		FLAG_Fcontrol = 1;
	}else if(Fcontrol.equals("0")) {
		FLAG_Fcontrol = 0;
	}
	else {
		FLAG_Fcontrol = 2;
	}
	
	
	
	//variabile di caricamento del device di cattura
	deviceName = dev.getName();
	
	//inizializzazione dello StringBuilder di errore
	errBuffer = buff;
	//percorso del dump di destinazione finale
	dumPath = path;
	//ottengo il valore di Promisc dal file ini
	int prom = Integer.parseInt(inifile.get("INFO","Promisc"));
	// Only exactly 1 enables promiscuous mode; any other number opens the device with flags 0.
	if(prom != 1) {
		flag= 0; 
	}
	if(prom == 1) {
		  flag = Pcap.MODE_PROMISCUOUS; 
	}

	// A missing or non-numeric Cycle falls back to 10 minutes.
	try {
	//durata ciclo espressa in MINUTI DI INTERVALLO
	minuti = Integer.parseInt(inifile.get("INFO","Cycle"));
	}catch (Exception e) {minuti = 10;}
	
	
// Snapshot length large enough that captured frames are stored whole rather than truncated.
maxpLenght = 65536;                 // maximum packet size in bytes to capture
// Read timeout in milliseconds; dispatch returns at least this often with no traffic, so the
// elapsed time check keeps running.
timeOut = 1000;                        // 1000 millisecond

	
	}
//*************************************************************************************************************************************************************
	public String startCycle() throws IOException {	
	//variabile di controllo del loop di cattura
	npack = 0;
	//apertura di un device di cattura
	Pcap pcap = Pcap.openLive(deviceName, maxpLenght, flag, timeOut, errBuffer);
		
	// Failures return a path prefixed with "Error", e.g. "ErrorDump/preDump.cap", rather than
	// throwing, so callers must check the prefix.
	if (pcap == null) {
	      System.err.printf("Errore nell'apertura del device di cattura: \n \n" + errBuffer.toString() + "\n \n");
	      return "Error" + dumPath + "/" + "preDump.cap";
	    }
	
	boolean timeToStop = false;

	//apertura di un file di output temporaneo nel quale fare il dump TUTTO il traffico catturato durante il ciclo
	String ofile = dumPath + "/" + "preDump" + ".cap";

	PcapDumper dumper = pcap.dumpOpen(ofile); // output file generated
	// The live handle is closed here because no dump will be written through it.
	if (dumper == null) {
		pcap.close();
		return "Error" + ofile;
	}

	//settaggio del tempo iniziale come tempo di sistema
	long Init = System.nanoTime();
	
	//ciclo di CATTURA	
	int cont = 0;
		
		while (timeToStop == false) {
			// dispatch(1, ...) writes at most one packet per call and returns 0 on timeout, so
			// cont counts only captured packets.
			if (pcap.dispatch(1, dumper) > 0)//catturo i pacchetti (dispatch ritorna anche allo scadere del timeout, senza pacchetti)
			cont++;
			npack = cont;
			//variabile per controllo
			if( (((System.nanoTime() - Init)/1000000000)) > (minuti*60)) {//più di x minuti
				System.out.println("CICLO FINITO (trascorsi " + ((System.nanoTime() - Init)/1000000000) + " secondi dall'inizio del ciclo)");
				timeToStop = true;
			}
			
			// Printed on every pass, including timeouts in which no packet arrived.
			if(!timeToStop) {
				System.out.println("Pacchetto in transito rilevato: (durata ciclo richiesta:" + (minuti*60) +" - secondi trascorsi: " + ((System.nanoTime() - Init)/1000000000) +") -> Continua a catturare!");
				System.out.println("Pacchetto numero " + cont);
			}
		}
	//chiusura e salvataggio del file dump temporaneo (preDump.cap)
	dumper.close();
	//chiusura del device di cattura
	pcap.close();
	
	//restituisce il percorso del dump
	return ofile;
}
	
	//*************************************************************************************************************************************************************
	/*
	 * Funzione di SPLIT - legge il dump sourceDumpPath e scrive nel dump di output
	 * i pacchetti TCP/UDP in entrata o in uscita dalla porta portFilter della macchina locale,
	 * secondo la modalità di flow control:
	 * 0) tutto il traffico TCP viene conservato
	 * 1) i flussi TCP aperti dalla macchina locale vengono messi in blacklist (packetList) e scartati
	 * 2) vengono conservati solo i pacchetti il cui payload contiene una corrispondenza del pattern Fcontrol
	 */
	public String Split(String sourceDumpPath, int portFilter, Vector<PcapPacket> packetList) {
				
		// With dumPath "Dump" and portFilter 80 this is "Dump/Port-80-localDump.cap". It is
		// returned on success, and with an "Error" prefix on failure. packetList is read and
		// modified during the split: entries already in it count as blacklisted flows.
		String splitted = dumPath + "/Port-" + portFilter + "-localDump.cap";
//INIZIO define pcap per lettura/Scrittura del dump
		Pcap splitter = Pcap.openOffline(sourceDumpPath, errBuffer);
        if (splitter == null) {
            System.err.println(errBuffer); // Error is stored in errbuf if any
            return "Error" + splitted;
        }
        //Output degli unici pacchetti tenuti
	    PcapDumper splitdumper = splitter.dumpOpen(splitted);
	    if (splitdumper == null) {
	        splitter.close();
	        return "Error" + splitted;
	    }
//FINE define pcap per lettura/Scrittura del dump
        //per ogni pacchetto letto dal dump viene chiamato nextPacket
        splitter.loop(-1, new JPacketHandler<StringBuilder>() {
        	// loop(-1) reads until the end of the file. These header objects are created once and
        	// rebound to each packet by hasHeader/getHeader, so their fields always describe the
        	// current packet only.
        	@SuppressWarnings("deprecation")

			final Tcp tcp = new Tcp();
        	final Ip4 ip4 = new Ip4();
            final Udp udp = new Udp();
            final Ethernet eth = new Ethernet();
            //header propri per leggere i pacchetti in blacklist senza toccare quelli del pacchetto corrente
            final Tcp tcpBL = new Tcp();
            final Ip4 ip4BL = new Ip4();
//INIZIO definizione override
            @Override
            public void nextPacket(JPacket packet, StringBuilder errbuf) {
            	// pa supplies the capture header for every dump and is the object stored in
            	// packetList.
            	PcapPacket pa = new PcapPacket(packet);
//inizio routine per ogni pacchetto letto<-----------------------------------------------                              
//inizio par. per i pacchetti TCP		
                if (packet.hasHeader(Tcp.ID) && packet.hasHeader(ip4) && packet.hasHeader(eth)) {            	
                	packet.getHeader(tcp);
                	// The outgoing and incoming tests are independent: a packet with both ports
                	// equal to portFilter goes through both and can be dumped twice.
                	if(tcp.source() == portFilter ) {//pacchetti in uscita dalla porta portFilter
//inizio routine TCP USCENTI
                    	packet.getHeader(ip4);
                    	packet.getHeader(eth);
                    	String packetsrcIP = new String();
    					//convertire l'ip in stringa con methodo getByAddress(.source().toString)
    					try{packetsrcIP = InetAddress.getByAddress(ip4.source()).toString();}
    					catch(Exception e) {}
                    	// Outgoing means the Ethernet source is this device's MAC or the IPv4
                    	// source is the local host address.
                    	if(local_MAC.equals(Arrays.toString(eth.source())) ||  local_ip.equals(packetsrcIP)) {
                    		byte[] SRCip = ip4.source();
                    		byte[] DSTip = ip4.destination();
                    		int	SRCp = tcp.source();
                    		int	DSTp = tcp.destination();
    	            		if(FLAG_Fcontrol == 0) {
    	            			System.out.println("\nFlow control disattivato - Pacchetto TCP in uscita dalla porta " + portFilter + " " + "\nSource IP: " + local_ip);
        	            		System.out.println("frame #" + packet.getFrameNumber());
        	            		System.out.println("tcp.dst_port="+tcp.destination());
        	            		System.out.println("tcp.src_port="+tcp.source());
        	    				System.out.println("tcp.ack="+tcp.ack());
    	            				splitdumper.dump(pa.getCaptureHeader(), packet);
        	            		} 
    	            		else if(FLAG_Fcontrol == 1) {
            					System.out.println("\nFlow control attivo - Pacchetto TCP in uscita dalla porta " + portFilter + " " + "\nSource IP: " + local_ip);
	            				System.out.println("frame #" + packet.getFrameNumber());
    					System.out.println("tcp.dst_port="+tcp.destination());
    					System.out.println("tcp.src_port="+tcp.source());
        				System.out.println("tcp.ack="+tcp.ack());
    					//cerca il flusso del pacchetto in blacklist, in entrambi i versi
    					boolean inBlacklist = false; //pkt non è in blacklist di default
    					PcapPacket blacklistPnt = null;//pointer al pacchetto in blacklist che trova
    					// The 4-tuple is matched in either direction; when several entries match,
    					// the last one is kept for removal.
    					for( PcapPacket iter: packetList) {
    						if(iter.getHeader(tcpBL).source() == SRCp && Arrays.equals(iter.getHeader(ip4BL).source(), SRCip) && iter.getHeader(tcpBL).destination() == DSTp && Arrays.equals(iter.getHeader(ip4BL).destination(), DSTip)) {
    							inBlacklist = true;
    							blacklistPnt = iter;//pacchetto in blacklist, per rimuoverlo dalla lista se necessario
    						}
    						if(iter.getHeader(tcpBL).source() == DSTp && Arrays.equals(iter.getHeader(ip4BL).source(), DSTip) && iter.getHeader(tcpBL).destination() == SRCp && Arrays.equals(iter.getHeader(ip4BL).destination(), SRCip)) {
    							inBlacklist = true;
    							blacklistPnt = iter;//pacchetto in blacklist, per rimuoverlo dalla lista se necessario
    						}
    					}
    		    		// A local SYN without ACK opens a new flow. Its SYN goes into the
    		    		// blacklist and is not dumped, because the dump test below excludes SYN
    		    		// packets.
    		    		if(tcp.flags_SYN() && !(tcp.flags_ACK())) {
    		    			if(inBlacklist == false) {
    		    				packetList.add(pa);
    		    				System.out.println("rilevato traffico generato da " + local_ip + "\n-> Pacchetto scartato e aggiunto in blacklist");
    		    			}
    		    		}
    		    		if(inBlacklist) {System.out.println("Rilevato pacchetto in uscita in blacklist -> scartato");}
    		    		    
    		    		// inBlacklist was computed before the add above, so a SYN just added is
    		    		// left out only by the SYN test here.
    		    		if(inBlacklist == false && !(tcp.flags_SYN())) {
    		    			splitdumper.dump(pa.getCaptureHeader(), packet);
    	    				System.out.println("Pacchetto non correlato a traffico generato dalla vulnbox -> conservato");
    		    		}
    		    		
    		    		// A local FIN removes a blacklisted flow, so later packets with the same
    		    		// 4-tuple are kept again. The FIN itself is not dumped, since inBlacklist
    		    		// was true.
    		    		if(tcp.flags_FIN()) {
    		    			if(inBlacklist) {
    		    				packetList.remove(blacklistPnt);
    		    				System.out.println("Connessione in blacklist chiusa, rimossa dalla blacklist per FIN=true");
    		    			}
    	    			}
	            		}
    	            	else if(FLAG_Fcontrol == 2) {
    	            	// Payload bytes are decoded with the platform default charset. find()
    	            	// searches anywhere in the payload, unlike Pattern.matches. An invalid
    	            	// pattern throws PatternSyntaxException on the first packet that reaches
    	            	// this point.
    	            	String payload = new String(tcp.getPayload());
                		//se è stata trovata corrispondenza all'interno del payload con il pattern Fcontrol
                		if(Pattern.compile(Fcontrol).matcher(payload).find()) 
                		{
                			System.out.println("\n!!!! Corrispondenza trovata nella TCP payload del pacchetto Numero: " + packet.getFrameNumber() + " !!!!");
                				splitdumper.dump(pa.getCaptureHeader(), packet);	            				
                		}
                			else // se il payload tcp non corrisponde al pattern
                		{
                			System.out.println("\nCorrispondenza non trovata nel pacchetto Numero: " + packet.getFrameNumber());
                		}
                    		
    	            	}
                    	}
                	}
//fine routine TCP OUT
//============================================================================================================================
                	if(tcp.destination() == portFilter ) {//pacchetti in entrata sulla porta portFilter
//inizio routine TCP ENTRANTI 
                	packet.getHeader(ip4);
                	String packetdstIP = new String();
					//convertire l'ip in stringa con methodo getByAddress(.destination().toString)
					try{packetdstIP = InetAddress.getByAddress(ip4.destination()).toString();}
					catch(Exception e) {}
                	// Incoming means the Ethernet destination is this device's MAC or the IPv4
                	// destination is the local host address.
                	if(local_MAC.equals(Arrays.toString(eth.destination())) ||  local_ip.equals(packetdstIP)) {
                		byte[] SRCip = ip4.source();
                		byte[] DSTip = ip4.destination();
                		int	SRCp = tcp.source();
                		int	DSTp = tcp.destination();
                	//FC ent. disattivo -> Tutto il traffico
	               	if(FLAG_Fcontrol == 0) {
	            		System.out.println("\nFlow control disattivato - Pacchetto TCP in entrata dalla porta " + portFilter + " "
	            									+ "\nSource IP: " + local_ip);
        				System.out.println("frame #" + packet.getFrameNumber());
        				System.out.println("tcp.dst_port="+tcp.destination());
        				System.out.println("tcp.src_port="+tcp.source());
        				System.out.println("tcp.ack="+tcp.ack());
        				splitdumper.dump(pa.getCaptureHeader(), packet);
	            		} 
	            	//FC ent. tcp 3way control     		
	            	else if(FLAG_Fcontrol == 1) {
	                	System.out.println("\nFlow control attivo - Pacchetto TCP in entrata dalla porta " + portFilter + "\nDestination IP: " + local_ip);
    	   				System.out.println("frame #" + packet.getFrameNumber());
    					System.out.println("tcp.dst_port="+tcp.destination());
    					System.out.println("tcp.src_port="+tcp.source());
        				System.out.println("tcp.ack="+tcp.ack());
    					//cerca il flusso del pacchetto in blacklist, in entrambi i versi
    					boolean inBlacklist = false; //pkt non è in blacklist di default
    					PcapPacket blacklistPnt = null;//pointer al pacchetto in blacklist che trova
    					for( PcapPacket iter: packetList) {
    						if(iter.getHeader(tcpBL).source() == SRCp && Arrays.equals(iter.getHeader(ip4BL).source(), SRCip) && iter.getHeader(tcpBL).destination() == DSTp && Arrays.equals(iter.getHeader(ip4BL).destination(), DSTip)) {
    							inBlacklist = true;
    							blacklistPnt = iter;
    						}
    						if(iter.getHeader(tcpBL).source() == DSTp && Arrays.equals(iter.getHeader(ip4BL).source(), DSTip) && iter.getHeader(tcpBL).destination() == SRCp && Arrays.equals(iter.getHeader(ip4BL).destination(), SRCip)) {
    							inBlacklist = true;
    							blacklistPnt = iter;
    						}
    					}
    		    		
    		    		// A SYN+ACK arriving at portFilter answers a connection opened from the
    		    		// local port, so its flow is blacklisted if it is not already listed.
    		    		if(tcp.flags_SYN() && tcp.flags_ACK()) {
    		    			if(inBlacklist == false) {
    		    				packetList.add(pa);
    		    				System.out.println("Rilevato traffico di risposta a " + local_ip + "\n-> flusso scartato e aggiunto in blacklist");
    		    			}
    		    		}
    		    		if(inBlacklist) {System.out.println("Rilevato pacchetto in entrata in blacklist -> scartato");}
    		    		    
    		    		
    		    		// Incoming FIN packets are never dumped in this mode, even for flows that
    		    		// are not blacklisted.
    		    		if(inBlacklist == false && !(tcp.flags_SYN()) && !(tcp.flags_FIN())) {
    		    			splitdumper.dump(pa.getCaptureHeader(), packet);
    	    				System.out.println("Pacchetto non di risposta a traffico generato dalla vulnbox -> conservato");
    		    		}
    		    		
    		    		// On the incoming side, removal needs FIN together with ACK; on the
    		    		// outgoing side, FIN alone is enough.
    		    		if(tcp.flags_FIN() && tcp.flags_ACK()) {
    		    			if(inBlacklist) {
    		    				packetList.remove(blacklistPnt);
    		    				System.out.println("traffico relativo a flusso in blacklist, rimosso dalla blacklist per FIN=true");
    		    			}
    		    		}
    		    		
    				}
	            	else if(FLAG_Fcontrol == 2) {
	            	String payload = new String(tcp.getPayload());
            		//se è stata trovata corrispondenza all'interno del payload con il pattern Fcontrol
            		if(Pattern.compile(Fcontrol).matcher(payload).find())
            		{
            			System.out.println("\n!!!! Corrispondenza trovata nella TCP payload del pacchetto Numero: " + packet.getFrameNumber() + "!!!!");
	        			splitdumper.dump(pa.getCaptureHeader(), packet);	            				
            		}
            			else // se il payload tcp non corrisponde al pattern
            		{
            			System.out.println("\nCorrispondenza non trovata nel pacchetto Numero: " + packet.getFrameNumber());
            		}
            		
	            	}
                	}
                	}
//fine routine TCP IN
//============================================================================================================================
                }
//inizio routine UDP
                if((packet.hasHeader(udp) && packet.hasHeader(ip4) && packet.hasHeader(eth))) {
                	// UDP has no flow tracking: modes 0 and 1 keep every matching packet, and only
                	// mode 2 filters by payload.
                	packet.getHeader(udp);
                	if(udp.source() == portFilter ) {//pacchetti  out da portFilter
                	packet.getHeader(ip4);
       				// Any exception from address conversion or from the pattern is swallowed, and
       				// the packet is then not dumped.
       				try {
       					if(local_MAC.equals(Arrays.toString(eth.source())) ||  local_ip.equals(InetAddress.getByAddress(ip4.source()).toString())) {
       						if(FLAG_Fcontrol == 2) {
       						String payload = new String(udp.getPayload());
       	            		//se è stata trovata corrispondenza all'interno del payload con il pattern Fcontrol
       	            		if(Pattern.compile(Fcontrol).matcher(payload).find())
       	            		{
       	            			System.out.println("\n!!!!Corrispondenza trovata nella UDP payload del pacchetto Numero: " + packet.getFrameNumber() + "!!!!");
    	            				splitdumper.dump(pa.getCaptureHeader(), packet);	            				
       	            		}
       	            			else // se il payload udp non corrisponde al pattern
       	            		{
       	            			System.out.println("\nCorrispondenza non trovata nel pacchetto Numero: " + packet.getFrameNumber());
       	            		}
       	            				
       						}/*fine routine FC 2 udp*/else {splitdumper.dump(pa.getCaptureHeader(), packet);}
       					}	
       	           	
       				} 						
       					catch (Exception e){				
       				}
       				
                   	}
                	if(udp.destination() == portFilter ) {//pacchetti in entrata su portFilter
                    packet.getHeader(ip4);
           			try {
           				if(local_MAC.equals(Arrays.toString(eth.destination())) ||  local_ip.equals(InetAddress.getByAddress(ip4.destination()).toString())) {
           					if(FLAG_Fcontrol == 2) {
           					String payload = new String(udp.getPayload());
           		            		//se è stata trovata corrispondenza all'interno del payload con il pattern Fcontrol
           		            		if(Pattern.compile(Fcontrol).matcher(payload).find())
           		            		{
           		            			System.out.println("\n!!!!Corrispondenza trovata nella UDP payload del pacchetto Numero: " + packet.getFrameNumber() + "!!!!");
                		            		splitdumper.dump(pa.getCaptureHeader(), packet);	            				
           		            		}
           		            			else // se il payload udp non corrisponde al pattern
           		            		{
           		            			System.out.println("\nCorrispondenza non trovata nel pacchetto Numero: " + packet.getFrameNumber());
           		            		}
           		            		}/*fine routine FC 2 udp*/else {splitdumper.dump(pa.getCaptureHeader(), packet);}
           				}		           			
           				} catch (Exception e){}				
                    }
                	
                }//chiudo routine udp
//fine routine UDP
            }//chiudo nextPacket override
	       }, errBuffer);//StringBuilder degli errori passato al loop
        
//chiusura dei device di cattura e scrittura
        splitdumper.close();
        splitter.close();
        
        // Returned even when no packet matched, in which case the file holds only the pcap file
        // header.
        return splitted;
	}//chiudo la funzionalità di Split

	/**
	 * flag is printed as stored: 0 or Pcap.MODE_PROMISCUOUS, not the INI text.
	 */
	public void IniTest(){
		System.out.println("Lettura minuti da file: " + minuti);
		System.out.println("Lettura Promisc da file: " + flag);
		}
	}
