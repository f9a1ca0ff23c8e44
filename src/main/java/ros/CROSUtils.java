package ros;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.S3Object;

public class CROSUtils {

	public static final HashMap<String, Integer> protocolNumbers = new HashMap<String, Integer>();

	static {
		protocolNumbers.put("ICMP", 1);
		protocolNumbers.put("IGMP", 2);
		protocolNumbers.put("TCP", 6);
		protocolNumbers.put("UDP", 17);
		protocolNumbers.put("GRE", 47);
		protocolNumbers.put("ESP", 50);
		protocolNumbers.put("AH", 51);
		protocolNumbers.put("ICMPV6", 58);
		protocolNumbers.put("OSPF", 89);
		protocolNumbers.put("SCTP", 132);
	}

	/**
	 * -1 when the name is not a known protocol.
	 */
	public static int getProtocolNumber(String name) {
		return protocolNumbers.getOrDefault(name.trim().toUpperCase(), -1);
	}

	/**
	 * An IPv4 or IPv6 address literal as an unsigned number. Anything else throws, without a name
	 * lookup.
	 */
	public static BigInteger inet_atob(String address) {
		String a = address.trim();
		if (!a.matches("[0-9a-fA-F:.]+")) {
			throw new IllegalArgumentException("Not an address: " + address);
		}
		try {
			return new BigInteger(1, InetAddress.getByName(a).getAddress());
		} catch (Exception e) {
			throw new IllegalArgumentException("Not an address: " + address, e);
		}
	}

	/**
	 * Numbers that fit in 32 bits print as IPv4, larger ones as IPv6.
	 */
	public static String inet_btoa(BigInteger address) {
		int length = address.bitLength() <= 32 ? 4 : 16;
		byte[] raw = address.toByteArray();
		byte[] bytes = new byte[length];
		int n = Math.min(raw.length, length);
		System.arraycopy(raw, raw.length - n, bytes, length - n, n);
		try {
			return InetAddress.getByAddress(bytes).getHostAddress();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The IPv4 mask of a prefix length, e.g. 24 gives 255.255.255.0 as a number.
	 */
	public static BigInteger getMask(int bits) {
		return BigInteger.ONE.shiftLeft(32).subtract(BigInteger.ONE.shiftLeft(32 - bits));
	}

	private static Cipher cipher(int mode, String serverid) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(serverid.getBytes(StandardCharsets.UTF_8)), 16);
		// ECB without an IV: the same text and server id always give the same result, so rows can
		// be looked up by the encrypted value.
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"));
		return c;
	}

	public static String encrypt(String text, String serverid) throws Exception {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, serverid).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String text, String serverid) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, serverid).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	public static String getDateLong(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public static String arrayToString(String[] d) {
		return Arrays.toString(d);
	}

	/**
	 * A map that keeps its newest n entries.
	 */
	public static <K, V> Map<K, V> getLimitedLinkedList(int n) {
		return Collections.synchronizedMap(new LinkedHashMap<K, V>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > n;
			}
		});
	}

	/**
	 * A MAC address in hex, with or without separators, e.g. 00-0D-3A-F8-78-56 or 000D3AF87856.
	 */
	public static long macSmallToLong(String mac) {
		return Long.parseLong(mac.replaceAll("[-:.]", ""), 16);
	}

	/**
	 * resourceId=/SUBSCRIPTIONS/<sub>/RESOURCEGROUPS/<rg>/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/<nsg>/y=../m=../d=../h=../m=../macAddress=<mac>/PT1H.json
	 * gives <sub>_<rg>_<nsg>_macAddress<mac>, one name per NIC, the same for every hour, that is
	 * safe as a file name.
	 */
	public static String getNSGHistogramName(String blobName) {
		String[] d = blobName.split("/");
		return d[2] + "_" + d[4] + "_" + d[8] + "_" + d[d.length - 2].replace("=", "");
	}

	public static S3Client awsS3Client(String key, String secret, String region) {
		S3ClientBuilder b = S3Client.builder().region(Region.of(region))
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(key, secret)));
		String endpoint = CCustomerData.ros.runningargs.get("s3endpoint");
		if (endpoint != null) {
			b.endpointOverride(URI.create(endpoint)).forcePathStyle(true);
		}
		return b.build();
	}

	public static Ec2Client awsEC2Client(String key, String secret, String region) {
		Ec2ClientBuilder b = Ec2Client.builder().region(Region.of(region))
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(key, secret)));
		String endpoint = CCustomerData.ros.runningargs.get("ec2endpoint");
		if (endpoint != null) {
			b.endpointOverride(URI.create(endpoint));
		}
		return b.build();
	}

	/**
	 * Every object of the bucket modified at or after the given time, all pages. Listings give
	 * whole seconds, so objects of the time's own second are listed too.
	 */
	public static List<S3Object> s3ListAllObjectsSince(S3Client client, String bucket, long millis) {
		List<S3Object> list = new ArrayList<S3Object>();
		for (S3Object o : client.listObjectsV2Paginator(ListObjectsV2Request.builder().bucket(bucket).build()).contents()) {
			if (o.lastModified().toEpochMilli() >= millis - millis % 1000) {
				list.add(o);
			}
		}
		return list;
	}
}
