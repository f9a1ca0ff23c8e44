/*
 * Tests reading Azure NSG flow logs from blob containers. A container's resource groups and NSGs
 * are discovered, and new blocks of each hour's PT1H.json blob become flows. Groups or NSGs not
 * marked for collection are skipped, a failed block is retried on the next pass, and tuples of
 * both versions are parsed. Helpers commit blobs block by block, register an account with one
 * container in the database and read flows by source.
 */
package ros.cloud.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;

import ros.CROSUtils;
import ros.ROS;
import ros.TestProgram;

class AzureTest {
	static final long RUN = System.currentTimeMillis();
	static final String SUB = "0A1B2C3D-0000-0000-0000-00000000CAFE";
	static final String KNOWN = "000D3AF87856", UNKNOWN = "000D3AFFFFFF";
	/**
	 * The current UTC hour; FOLDER and NEXT are the path segments of this hour and the next.
	 */
	static final ZonedDateTime HOUR = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
	static final String FOLDER = HOUR.format(CAzureAccount.FOLDER), NEXT = HOUR.plusHours(1).format(CAzureAccount.FOLDER);
	/**
	 * A blob's JSON is split into blocks: this opening block, record blocks that begin with a
	 * comma after the first, and the closing block.
	 */
	static final String open = "{\"records\":[", close = "]}";

	static String blob(String rg, String nsg, String mac) {
		// Path of one NSG's hourly blob for a MAC, under the subscription, resource group and NSG.
		return "resourceId=/SUBSCRIPTIONS/" + SUB + "/RESOURCEGROUPS/" + rg + "/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/" + nsg + "/" + FOLDER + "/macAddress=" + mac + "/PT1H.json";
	}

	static String record(String mac, String... tuples) {
		JSONObject flows = new JSONObject().put("mac", mac).put("flowTuples", tuples);
		// A version 2 record with one rule holding one flow group for the MAC; each tuple is one
		// comma-separated string.
		return new JSONObject().put("time", HOUR.toString()).put("macAddress", mac).put("category", "NetworkSecurityGroupFlowEvent")
				.put("properties", new JSONObject().put("Version", 2).put("flows", new Object[] { new JSONObject().put("rule", "UserRule_web").put("flows", new Object[] { flows }) })).toString();
	}

	/** Commits the blocks in this order; a block's id follows from its content, so kept blocks keep their ids. */
	static void commit(BlobContainerClient container, String name, String... blocks) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (String block : blocks) {
			String id = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(block.getBytes(StandardCharsets.UTF_8)));
			container.getBlobClient(name).getBlockBlobClient().stageBlock(id, BinaryData.fromString(block));
			ids.add(id);
		}
		// Passing true overwrites the blob with exactly these blocks in this order.
		container.getBlobClient(name).getBlockBlobClient().commitBlockList(ids, true);
	}

	static BlobContainerClient container(String name) {
		// Creates a new container in the storage account with a shared key; the per-run names keep
		// it from already existing.
		return new BlobServiceClientBuilder().endpoint("https://rosnsglogs.blob.core.windows.net")
				.credential(new StorageSharedKeyCredential("rosnsglogs", "cm3dpxYxxI5xrh8jePNrRW7tyh1gTOh=")).buildClient().createBlobContainer(name);
	}

	/** An account registered as the README does, with one container of that name. */
	static CAzureAccount account(ROS ros, String name) throws Exception {
		// The container row points at this storage account, and the settings carry client
		// credentials, the subscription and one known interface.
		String storage = "/subscriptions/" + SUB + "/resourceGroups/rg/providers/Microsoft.Storage/storageAccounts/rosnsglogs/blobServices/default";
		ros.databaseManager.executePrepared("insert into azureaccounts (id, settings) values (?,?)", new Object[] { name,
				new JSONObject().put("clientid", "c").put("clientsecret", "s").put("tenantid", "t").put("subscriptionid", SUB).put("networkinterfaces", new JSONObject().put(KNOWN, "10.70.0.4")).toString() });
		ros.databaseManager.executePrepared("insert into azurecontainers (account, id, name, region, storageaccount) values (?,?,?,?,?)",
				new Object[] { name, storage + "/containers/" + name, name, "westeurope", storage });
		// The account is built from the settings as read back from the database.
		return new CAzureAccount(ros, name, new JSONObject((String) TestProgram.sql("select settings from azureaccounts where id=?", name).get(0)[0]));
	}

	static Vector<Object[]> flows(String src) throws Exception {
		return TestProgram.sql("select device, dstport, proto, packets, bytes, bytes_reverse from flows where srcadd=? order by id", CROSUtils.inet_atob(src));
	}

	@Test
	void containerFindsGroupsAndNsgsThenTurnsNewBlocksIntoFlows() throws Exception {
		ROS ros = TestProgram.get();
		String name = "nsg" + RUN;
		BlobContainerClient container = container(name);
		// A version 2 tuple: time, source, destination, both ports, protocol and direction
		// letters, two more letters, then packets and bytes each way (3, 300 and 2, 200).
		String r1 = record(KNOWN, HOUR.toEpochSecond() + ",10.80.0.1,10.70.0.4,50000,443,T,I,A,B,3,300,2,200");
		commit(container, blob("RG1", "NSG1", KNOWN), open, r1, close);
		commit(container, blob("RG2", "NSG2", UNKNOWN), open, record(UNKNOWN, HOUR.toEpochSecond() + ",10.80.0.9,10.70.0.9,1,2,U,I,A"), close);

		CAzureAccount account = account(ros, name);
		CAzureContainer c = account.containers.get(0);

		// process lists the container's blobs and stores groups and their NSGs in blobsettings,
		// with NSG1 marked for collection.
		c.process(account, c.storageAccountName);
		JSONObject groups = new JSONObject((String) TestProgram.sql("select blobsettings from azurecontainers where id=?", c.id).get(0)[0]).getJSONObject("resourceGroups");
		assertEquals(2, groups.length());
		JSONObject nsg = groups.getJSONObject(SUB + "/RESOURCEGROUPS/RG1").getJSONObject("nsgs").getJSONObject("NSG1");
		assertTrue(nsg.getBoolean("collect"));
		assertTrue(groups.getJSONObject(SUB + "/RESOURCEGROUPS/RG2").getJSONObject("nsgs").has("NSG2"));

		// the first pass only notes the blocks already there
		c.getNSGLogs(account, c.storageAccountName, FOLDER, HOUR.toInstant().toEpochMilli());
		assertEquals(0, flows("10.80.0.1").size());

		String r2 = "," + record(KNOWN, HOUR.toEpochSecond() + ",10.80.0.2,10.70.0.4,50001,22,T,I,A,B,,,,");
		String r3 = "," + record(KNOWN, HOUR.toEpochSecond() + ",10.70.0.4,10.80.0.3,50002,53,U,O,A,B,1,60,1,90", HOUR.toEpochSecond() + ",10.70.0.4,10.80.0.3,50003,53,U,O,D,B,1,60,0,0");
		commit(container, blob("RG1", "NSG1", KNOWN), open, r1, r2, " ", r3, close);
		c.getNSGLogs(account, c.storageAccountName, FOLDER, HOUR.toInstant().toEpochMilli());
		assertEquals(0, flows("10.80.0.1").size());
		// An inbound tuple's device is the known MAC's address 10.70.0.4.
		assertEquals(CROSUtils.inet_atob("10.70.0.4"), ((BigDecimal) flows("10.80.0.2").get(0)[0]).toBigInteger());
		assertEquals(2, flows("10.70.0.4").size());
		assertEquals(90L, flows("10.70.0.4").get(0)[5]);
		// Read blocks are tracked by group, NSG, MAC and block id, each id mapping to an array of
		// longs.
		@SuppressWarnings("unchecked")
		java.util.Map<String, Long[]> blocks = (java.util.Map<String, Long[]>) ((java.util.Map<?, ?>) c.resourceGroupBlocks.get(SUB + "/RESOURCEGROUPS/RG1").get("NSG1")).get(KNOWN);
		assertEquals(4L, blocks.get(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(" ".getBytes())))[4]);

		// the same through getBlockOrig: each new block once
		ros.runningargs.put("nsgprocessor", "orig");
		try {
			String r4 = "," + record(KNOWN, HOUR.toEpochSecond() + ",10.80.0.4,10.70.0.4,1,80,T,I,A,B,,,,");
			String r5 = "," + record(KNOWN, HOUR.toEpochSecond() + ",10.80.0.5,10.70.0.4,1,80,T,I,A,B,,,,");
			commit(container, blob("RG1", "NSG1", KNOWN), open, r1, r2, " ", r3, r4, r5, close);
			c.getNSGLogs(account, c.storageAccountName, FOLDER, HOUR.toInstant().toEpochMilli());
		} finally {
			// Removing the setting in finally sends later tests back to the default processor.
			ros.runningargs.remove("nsgprocessor");
		}
		// Each of the two appended blocks yields exactly one flow.
		assertEquals(1, flows("10.80.0.4").size());
		assertEquals(1, flows("10.80.0.5").size());
	}

	@Test
	void nsgsAndGroupsNotCollectedAreNotReadAndAFailedDownloadIsTriedAgain() throws Exception {
		ROS ros = TestProgram.get();
		String name = "flags" + RUN;
		BlobContainerClient container = container(name);
		String[][] nsgs = { { "RG1", "NSG1", "10.82.0.1" }, { "RG1", "NSG2", "10.82.0.2" }, { "RG2", "NSG3", "10.82.0.3" } };
		for (String[] n : nsgs) {
			commit(container, blob(n[0], n[1], KNOWN), open, close);
		}
		CAzureAccount account = account(ros, name);
		CAzureContainer c = account.containers.get(0);
		c.process(account, c.storageAccountName);
		// NSG2 and all of RG2 are switched off in memory before the first pass, which only notes
		// the existing blocks.
		c.resourceGroups.getJSONObject(SUB + "/RESOURCEGROUPS/RG1").getJSONObject("nsgs").getJSONObject("NSG2").put("collect", false);
		c.resourceGroups.getJSONObject(SUB + "/RESOURCEGROUPS/RG2").put("collect", false);
		c.getNSGLogs(account, c.storageAccountName, FOLDER, HOUR.toInstant().toEpochMilli());
		for (String[] n : nsgs) {
			commit(container, blob(n[0], n[1], KNOWN), open, record(KNOWN, HOUR.toEpochSecond() + "," + n[2] + ",10.70.0.4,1,80,T,I,A,B,,,,"), close);
		}

		// the block's file cannot be written while a folder has its name
		Path file = Path.of("resources", "prepos", CROSUtils.getNSGHistogramName(blob("RG1", "NSG1", KNOWN)) + "_nsg.json");
		// A directory inside makes the path a folder that cannot be replaced, so NSG1's block
		// cannot be stored on this pass.
		Files.createDirectories(file.resolve("taken"));
		try {
			c.getNSGLogs(account, c.storageAccountName, FOLDER, HOUR.toInstant().toEpochMilli());
		} finally {
			Files.delete(file.resolve("taken"));
			Files.delete(file);
		}
		// The failed block is not marked as read. The next pass gives NSG1's flow, while NSG2 and
		// RG2 stay empty.
		assertEquals(0, flows("10.82.0.1").size());
		c.getNSGLogs(account, c.storageAccountName, FOLDER, HOUR.toInstant().toEpochMilli());
		assertEquals(1, flows("10.82.0.1").size());
		assertEquals(0, flows("10.82.0.2").size());
		assertEquals(0, flows("10.82.0.3").size());
	}

	@Test
	void blocksOfBothVersionsGiveOneFlowPerTupleAndOpeningAndClosingBlocksNone() throws Exception {
		ROS ros = TestProgram.get();
		// The account knows the MAC in dashed form, and the record's 000D3AF87857 matches it, so
		// that flow's device is 10.71.0.9.
		CAzureAccount account = new CAzureAccount(ros, "parse" + RUN, new JSONObject().put("networkinterfaces", new JSONObject().put("00-0D-3A-F8-78-57", "10.71.0.9")));
		// Opening and closing blocks hold no tuples and give 0.
		assertEquals(0, CFlowExtractor.processBlock(account, "{\"records\":[", "b"));
		assertEquals(0, CFlowExtractor.processBlock(account, "]}", "b"));
		String v1 = record(UNKNOWN, "1700000000,10.71.0.1,10.72.0.1,1000,80,T,O,A", "1700000000,10.72.0.2,10.71.0.2,1000,80,U,I,D");
		String v2 = record("000D3AF87857", "1700000000,10.71.0.3,10.72.0.3,1000,443,T,I,A,E,4,400,5,500");
		// processBlock returns the number of tuples turned into flows: two from the version 1
		// record and one from version 2; U gives protocol 17.
		assertEquals(3, CFlowExtractor.processBlock(account, "," + v1 + "," + v2, "b"));
		// without a known MAC the VM is the source of outbound and the destination of inbound tuples
		assertEquals(CROSUtils.inet_atob("10.71.0.1"), ((BigDecimal) flows("10.71.0.1").get(0)[0]).toBigInteger());
		Object[] inbound = flows("10.72.0.2").get(0);
		assertEquals(CROSUtils.inet_atob("10.71.0.2"), ((BigDecimal) inbound[0]).toBigInteger());
		assertEquals(17, inbound[2]);
		Object[] counted = flows("10.71.0.3").get(0);
		assertEquals(CROSUtils.inet_atob("10.71.0.9"), ((BigDecimal) counted[0]).toBigInteger());
		assertEquals(4L, counted[3]);
		assertEquals(400L, counted[4]);
		assertEquals(500L, counted[5]);
	}

	@Test
	void histogramNamesStartWithSubscriptionGroupAndNsgAndDifferPerMacNotPerHour() {
		String name = CROSUtils.getNSGHistogramName(blob("RG1", "NSG1", KNOWN));
		assertTrue(name.startsWith(SUB + "_RG1_NSG1_"), name);
		// The name serves as a file name under resources/prepos, as the failed-download test
		// shows, hence the character check.
		assertTrue(name.matches("[A-Za-z0-9._-]+"), name);
		assertTrue(!name.equals(CROSUtils.getNSGHistogramName(blob("RG1", "NSG1", UNKNOWN))));
		assertEquals(name, CROSUtils.getNSGHistogramName(blob("RG1", "NSG1", KNOWN).replace(FOLDER, NEXT)));
	}

	@Test
	void blocksCommittedAroundTheHourToBothHoursBlobsBecomeFlows() throws Exception {
		ROS ros = TestProgram.get();
		String name = "hours" + RUN;
		BlobContainerClient container = container(name);
		String r1 = record(KNOWN, HOUR.toEpochSecond() + ",10.81.0.1,10.70.0.4,1,80,T,I,A,B,,,,");
		commit(container, blob("RG1", "NSG1", KNOWN), open, r1, close);
		CAzureAccount account = account(ros, name);
		CAzureContainer c = account.containers.get(0);
		c.process(account, c.storageAccountName);
		// This first pass only notes the block holding r1.
		c.getNSGLogs(account, c.storageAccountName, FOLDER, HOUR.toInstant().toEpochMilli());

		// X ends hour h after its last poll, Y starts hour h+1 before the first poll of h+1
		commit(container, blob("RG1", "NSG1", KNOWN), open, r1, "," + record(KNOWN, HOUR.toEpochSecond() + ",10.81.0.2,10.70.0.4,1,80,T,I,A,B,,,,"), close);
		commit(container, blob("RG1", "NSG1", KNOWN).replace(FOLDER, NEXT), open, record(KNOWN, HOUR.toEpochSecond() + ",10.81.0.3,10.70.0.4,1,80,T,I,A,B,,,,"), close);
		// One more pass of the old hour, then the first of the new one, reads the late block of
		// one blob and the first block of the other; r1 is not read again.
		c.getNSGLogs(account, c.storageAccountName, FOLDER, HOUR.toInstant().toEpochMilli());
		c.getNSGLogs(account, c.storageAccountName, NEXT, HOUR.plusHours(1).toInstant().toEpochMilli());
		assertEquals(0, flows("10.81.0.1").size());
		assertEquals(1, flows("10.81.0.2").size());
		assertEquals(1, flows("10.81.0.3").size());
	}
}
