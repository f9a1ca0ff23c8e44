/*
 * Listens on one UDP port in its own thread and passes each datagram as one trimmed UTF-8 line,
 * together with the sender's numeric address, to customer 0's syslog rules.
 */
package ros;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Receives syslog lines on UDP and hands each, with its sender's address, to customer 0's rules.
 */
public class CSyslogServer implements Runnable {
	private static final Logger log = Logger.getLogger("CSyslogServer");
	ROS ros;
	int port;

	public CSyslogServer(ROS ros, int port) {
		this.ros = ros;
		this.port = port;
	}

	@Override
	public void run() {
		try (DatagramSocket socket = new DatagramSocket(port)) {
			log.warn("syslog listening on udp " + port);
			// One buffer serves every packet; each line is copied out as a String before the next
			// receive, and 65535 bytes holds any UDP payload.
			byte[] buffer = new byte[65535];
			while (ROS.keepRunning) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				// receive blocks, so keepRunning is checked again only after the next packet
				// arrives.
				socket.receive(packet);
				String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
				ros.getCustomer(0).syslogRules.match(CROSUtils.inet_atob(packet.getAddress().getHostAddress()), line);
			}
		} catch (Exception e) {
			// The catch sits outside the loop, so any exception, one unparsable line included,
			// ends this listener.
			log.warn(e, e.fillInStackTrace());
		}
	}
}
