/*
 * Finds network security group (NSG) flow-log blobs in one Azure storage container and pulls newly
 * committed blocks from them for flow extraction. The constructor takes the storage account name
 * and subscription from the storage account ID. process walks the container's virtual folders
 * under resourceId=/SUBSCRIPTIONS/ to fill the subscriptions set and the resourceGroups JSON,
 * including each group's NSGs, and writes blobsettings back to the azurecontainers table when
 * something new appears. getNSGLogs then reads that JSON and goes down per-NSG and per-MAC blobs
 * to getNSGLogBlocks, which records every committed block and downloads only blocks it has not
 * handled before. The block history in resourceGroupBlocks, seenBefore and macLastDownloaded lives
 * on this instance across calls.
 */
package ros.cloud.azure;

import com.azure.core.http.rest.PagedIterable;
import com.azure.core.http.rest.Response;
import com.azure.core.util.Context;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobRange;
import com.azure.storage.blob.models.Block;
import com.azure.storage.blob.models.BlockList;
import com.azure.storage.blob.models.BlockListType;
import com.azure.storage.blob.models.DownloadRetryOptions;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.options.BlobDownloadToFileOptions;
import com.azure.storage.blob.specialized.BlockBlobClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CDatabaseManager;
import ros.CROSUtils;
import ros.ROS;

public class CAzureContainer {
	private final static org.apache.log4j.Logger log = Logger.getLogger("CAzureContainer");
	public String id; //"/subscriptions/" + subscriptionId + "/resourceGroups/" + resourceGroup + "/providers/Microsoft.Storage/storageAccounts/" + storageAccount + "/blobServices/default/containers/" + containerName;
	public String name;
	/**
	 * doCollection gates getNSGLogs entirely; doIgnoreUnknown makes getNSGLog skip blobs whose MAC
	 * is not a key of the account's macToNetworkInfo.
	 */
	public boolean doCollection = false;
	public boolean doIgnoreUnknown = false;

	public boolean isDoIgnoreUnknown() {
		return this.doIgnoreUnknown;
	}
	public String getId() {
		return this.id;
	}
	/**
	 * Splits blob names in getNSGLog; the other listings pass "/" literally.
	 */
	static String delimiter = "/";

	public String getName() {
		return this.name;
	}

	public boolean isDoCollection() {
		return this.doCollection;
	}

	/**
	 * Set in the constructor to id.hashCode(); together with the account and the hash of the
	 * storage account ID it selects this container's row in azurecontainers.
	 */
	public int key = 0;
	public int getKey() {
		return this.key;
	}
	public String cAzureStorageAccountRegion;
	public String cAzureAccountID;
	public String cAzureStorageAccountID;
	/**
	 * resourceGroups is the object stored under blobsettings' "resourceGroups" key, not a separate
	 * copy, so groups and NSGs added to it are written out when blobsettings.toString() is saved.
	 */
	public JSONObject blobsettings;
	public JSONObject resourceGroups;

	public String getcAzureStorageAccountRegion() {
		return cAzureStorageAccountRegion;
	}
	public String getcAzureAccountID() {
		return cAzureAccountID;
	}
	public String getcAzureStorageAccountID() {
		return cAzureStorageAccountID;
	}

	@Override
	public String toString() {
		return cAzureAccountID +" "+cAzureStorageAccountID+" "+name+" "+id;
	}

	public JSONObject getBlobsettings() {
		return blobsettings;
	}
	public JSONObject getResourceGroups() {
		return resourceGroups;
	}

	/**
	 * Subscription IDs as they appear in blob paths, filled by getSubscriptions; entries are only
	 * added, never removed, and the set is held in memory only.
	 */
	public HashSet<String> subscriptions = new HashSet<String>();
	ROS ros;
	/**
	 * Shared by every getBlock call, so the local file is created if absent and truncated if
	 * present before each block is written; filled once in the static block below.
	 */
	static Set<OpenOption> openOptions = new HashSet<>();
	public CAzureContainer(ROS ros,String cAzureAccountID, String cAzureStorageAccountID, String cAzureStorageAccountRegion, String id, String name, boolean doCollection, boolean doIgnoreUnknown, JSONObject blobsettings) {
		this.ros=ros;
		this.blobsettings=blobsettings;
		this.key=id.hashCode();
		this.cAzureStorageAccountRegion=cAzureStorageAccountRegion;
		this.cAzureAccountID=cAzureAccountID;
		this.cAzureStorageAccountID=cAzureStorageAccountID;
		this.id=id;
		this.name=name;
		this.doCollection=doCollection;
		this.doIgnoreUnknown=doIgnoreUnknown;
		// Throws JSONException when blobsettings has no "resourceGroups" object, so callers must
		// pass settings that contain one, even if empty.
		this.resourceGroups  = this.blobsettings.getJSONObject("resourceGroups");
		// With the leading slash the ID splits as "", "subscriptions", S, "resourceGroups", R,
		// "providers", "Microsoft.Storage", "storageAccounts", A, so d[2] is the subscription and
		// d[8] the account name; an ID with fewer than nine parts throws
		// ArrayIndexOutOfBoundsException.
		String [] d=cAzureStorageAccountID.split("/");
		log.warn("CAzureContainer StorageAccountID "+d.length+" "+CROSUtils.arrayToString(d));
		storageAccountName=d[8];//"/subscriptions/" + subscriptionId + "/resourceGroups/" + resourceGroup + "/providers/Microsoft.Storage/storageAccounts/" + storageAccount + "/blobServices/default";		
		subscriptionid=d[2];
	}

	public String storageAccountName = "";
	public String subscriptionid = "";

	/**
	 * Changes the in-memory flag first and then persists it; the row is matched on the hash of the
	 * storage account ID, not the ID string.
	 */
	public void updateState(CDatabaseManager databaseManager, boolean state) {
		doCollection = state;
		databaseManager.executePrepared("update azurecontainers set docollection=? where account=? and storageaccountid=? and key=?",
				new Object[]{doCollection,cAzureAccountID, cAzureStorageAccountID.hashCode(),key});
	}
	/**
	 * Same row match as updateState; the new value takes effect for getNSGLog at once, because it
	 * reads the field directly.
	 */
	public void updateIgnore(CDatabaseManager databaseManager, boolean state) {
		doIgnoreUnknown = state;
		databaseManager.executePrepared("update azurecontainers set ignoreunknowns=? where account=? and storageaccountid=? and key=?",
				new Object[]{doIgnoreUnknown,cAzureAccountID, cAzureStorageAccountID.hashCode(),key});
	}
	public String errorMessage = "";
	public String getErrorMessage() {
		return errorMessage;
	}
	/**
	 * Lists one level below prefix with "/" as delimiter, so only virtual folders (isPrefix)
	 * count. A folder such as
	 * resourceId=/SUBSCRIPTIONS/S/RESOURCEGROUPS/R/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/N/
	 * splits into nine parts with N at index 8. A new NSG is added with collect true and ignore
	 * false, and existing entries keep their flags. Returns true only when at least one NSG was
	 * added.
	 */
	private boolean getNSG(BlobContainerClient containerClient, String prefix, JSONObject resourceGroupObject) {
		log.debug("getNSG:"+prefix);
		boolean dosave = false;
		ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix); 		
		PagedIterable<BlobItem> items = containerClient.listBlobsByHierarchy("/", options, null);			
		JSONObject nsgs = resourceGroupObject.getJSONObject("nsgs");
		for (BlobItem blob : items) {
			log.debug("Name: " + blob.getName() + ", Directory? " + blob.isPrefix() + ", Deleted? " + blob.isDeleted() + ", Snapshot ID: "+ blob.getSnapshot());
			if(blob.isPrefix()) {
				String [] d=blob.getName().split("/");
				log.debug("blob length "+d.length+" "+CROSUtils.arrayToString(d));
				if(d.length==9) {
					if(!nsgs.has(d[8])) {
						nsgs.put(d[8], new JSONObject().put("collect", true).put("ignore", false));
						log.debug("adding nsg "+d[8]);
						dosave=true;
					}					
				} else {
					log.debug("incorrect name length "+d.length+ " "+CROSUtils.arrayToString(d));
				}
				
			} 
		}
		log.debug(resourceGroupObject+" dosave:"+dosave);
		return dosave;
	}

	/**
	 * Reads the subscription from the account settings rather than from blob paths, and keys
	 * resourceGroups by the bare group name; getNSGLogs builds paths from keys of the
	 * SUB/RESOURCEGROUPS/R form that process writes.
	 */
	public boolean processOld(CAzureAccount cAzureAccount, String storageAccountName) {
		log.debug("			listBlobs containerName:"+name+" storageAccountName:"+storageAccountName);

		boolean dosave = false;
		try {
			ClientSecretCredential credential = new ClientSecretCredentialBuilder()
					.clientId(cAzureAccount.settings.getString("clientid"))
					.clientSecret( cAzureAccount.settings.getString("clientsecret") )
					.tenantId( cAzureAccount.settings.getString("tenantid") )
					.build();		
			// Initialize the BlobServiceClient with the credential			
			BlobServiceClient blobServiceClient =new BlobServiceClientBuilder().credential(credential)
					.endpoint("https://" + storageAccountName + ".blob.core.windows.net")
					.buildClient();
			
			// Get a container client
			BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(name);
			String prefix = "resourceId=/SUBSCRIPTIONS/"+cAzureAccount.settings.getString("subscriptionid").toUpperCase()+"/RESOURCEGROUPS/";
			// List all blobs in the container			
			ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix); 		
			PagedIterable<BlobItem> items = containerClient.listBlobsByHierarchy("/", options, null);			
			for (BlobItem blob : items) {
				log.debug("Name: " + blob.getName() + ", Directory? " + blob.isPrefix() + ", Deleted? " + blob.isDeleted() + ", Snapshot ID: "+ blob.getSnapshot());
				if(blob.isPrefix()) {
					String [] d=blob.getName().split("/");
					// A folder resourceId=/SUBSCRIPTIONS/S/RESOURCEGROUPS/R/ splits into five
					// parts with the group name at index 4.
					if(d.length==5) {
						if(!resourceGroups.has(d[4])) {
							resourceGroups.put(d[4], new JSONObject().put("collect", true).put("ignore", true).put("nsgs", new JSONObject()));
							log.warn("adding resourceGroups "+d[4]);
							dosave=true;
						}					
					} else {
						log.warn("incorrect name length "+d.length+ " "+CROSUtils.arrayToString(d));
					}

				} 
			}

			log.debug(resourceGroups);
			for(String s: resourceGroups.keySet()) {
				boolean d = getNSG(containerClient, "resourceId=/SUBSCRIPTIONS/"+cAzureAccount.settings.getString("subscriptionid").toUpperCase()+"/RESOURCEGROUPS/"+s+"/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/", resourceGroups.getJSONObject(s));
				dosave=dosave||d;
			}

			//update settings if required
			if(dosave) {
				log.debug("Saving blobsettings:"+this);
				cAzureAccount.ros.databaseManager.executePrepared("update azurecontainers set blobsettings=? where account=? and storageaccountid=? and key=?",
						new Object[]{blobsettings.toString(),cAzureAccountID, cAzureStorageAccountID.hashCode(),key});

			}
		} catch (Exception e) {
			log.warn(e.getMessage());
			errorMessage=e.getMessage();
		}
		return dosave;
	}

	/**
	 * Adds every resource group folder under the subscription, keyed as the upper-cased
	 * subscription plus "/RESOURCEGROUPS/" plus the group name, for example
	 * ABC/RESOURCEGROUPS/RG1. New groups start with collect true, ignore true and an empty nsgs
	 * object, and known keys are left alone. Returns true if any group was added.
	 */
	public boolean getResourceGroups(BlobContainerClient containerClient, String subscriptionid) {
		log.debug("getResourceGroups subscriptionid: "+subscriptionid);
		boolean dosave = false;

		String prefix = "resourceId=/SUBSCRIPTIONS/"+subscriptionid.toUpperCase()+"/RESOURCEGROUPS/";

		// List all blobs in the container			
		ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix); 		
		PagedIterable<BlobItem> items = containerClient.listBlobsByHierarchy("/", options, null);			
		for (BlobItem blob : items) {
			log.debug("Name: " + blob.getName() + ", Directory? " + blob.isPrefix() + ", Deleted? " + blob.isDeleted() + ", Snapshot ID: "+ blob.getSnapshot());
			if(blob.isPrefix()) {
				String [] d=blob.getName().split("/");
				if(d.length==5) {
					if(!resourceGroups.has(subscriptionid.toUpperCase()+"/RESOURCEGROUPS/"+d[4])) {
						resourceGroups.put(subscriptionid.toUpperCase()+"/RESOURCEGROUPS/"+d[4], new JSONObject().put("collect", true).put("ignore", true).put("nsgs", new JSONObject()));
						log.warn("adding resourceGroups "+subscriptionid.toUpperCase()+"/RESOURCEGROUPS/"+d[4]);
						dosave=true;
					}					
				} else {
					log.warn("incorrect name length "+d.length+ " "+CROSUtils.arrayToString(d));
				}
			} 
		}
		return dosave;
	}


	/**
	 * Lists the folders directly under resourceId=/SUBSCRIPTIONS/; a folder
	 * resourceId=/SUBSCRIPTIONS/S/ splits into three parts with S at index 2. Returns true if the
	 * set grew.
	 */
	public boolean getSubscriptions(BlobContainerClient containerClient) {
		boolean dosave = false;

		String prefix = "resourceId=/SUBSCRIPTIONS/";

		// List all blobs in the container			
		ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix); 		
		PagedIterable<BlobItem> items = containerClient.listBlobsByHierarchy("/", options, null);			
		for (BlobItem blob : items) {
			log.debug("getSubscriptions Name: " + blob.getName() + ", Directory? " + blob.isPrefix() + ", Deleted? " + blob.isDeleted() + ", Snapshot ID: "+ blob.getSnapshot());
			if(blob.isPrefix()) {
				String [] d=blob.getName().split("/");
				if(d.length==3) {
					if(!subscriptions.contains(d[2])) {
						subscriptions.add(d[2]);
						log.warn("getSubscriptions adding subscriptions "+d[2]);
						dosave=true;
					}					
				} else {
					log.warn("getSubscriptions incorrect name length "+d.length+ " "+CROSUtils.arrayToString(d));
				}
			} 
		}

		for(String s: subscriptions) {
			log.debug("Subscriptions:"+s);
		}
		return dosave;
	}

	/**
	 * Builds a fresh credential and client from the account's clientid, clientsecret and tenantid
	 * settings on each call. Discovery runs in this order: subscriptions, then resource groups per
	 * subscription, then NSGs per known group. A save happens only when a group or an NSG was
	 * added.
	 */
	public boolean process(CAzureAccount cAzureAccount, String storageAccountName) {
		log.debug("			listBlobs containerName:"+name+" storageAccountName:"+storageAccountName);

		boolean dosave = false;
		try {
			ClientSecretCredential credential = new ClientSecretCredentialBuilder()
					.clientId(cAzureAccount.settings.getString("clientid"))
					.clientSecret( cAzureAccount.settings.getString("clientsecret") )
					.tenantId( cAzureAccount.settings.getString("tenantid") )
					.build();		
			// Initialize the BlobServiceClient with the credential			
			BlobServiceClient blobServiceClient =new BlobServiceClientBuilder().credential(credential)
					.endpoint("https://" + storageAccountName + ".blob.core.windows.net")
					.buildClient();
			
			// Get a container client
			BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(name);
			// Fills the subscriptions field that the loop below walks; subscriptions alone never
			// trigger a save.
			getSubscriptions(containerClient);
			
			for(String sub: subscriptions) {
				if(getResourceGroups(containerClient, sub)) {
					dosave=true;
				}
			}

			log.debug(resourceGroups);
			// Walks every known group, whatever its collect flag, so NSGs are discovered even for
			// groups that are not collected; the key already holds SUB/RESOURCEGROUPS/R, so it
			// slots straight into the path.
			for(String s: resourceGroups.keySet()) {
				boolean d = getNSG(containerClient, "resourceId=/SUBSCRIPTIONS/"+s+"/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/", resourceGroups.getJSONObject(s));
				dosave=dosave||d;
			}

			//update settings if required
			if(dosave) {
				log.debug("Saving blobsettings:"+this);
				cAzureAccount.ros.databaseManager.executePrepared("update azurecontainers set blobsettings=? where account=? and storageaccountid=? and key=?",
						new Object[]{blobsettings.toString(),cAzureAccountID, cAzureStorageAccountID.hashCode(),key});

			}
		} catch (Exception e) {
			log.warn(e.getMessage());
			errorMessage=e.getMessage();
		}
		return dosave;
	}

	public long getLastPeriodGot() {
		return lastPeriodGot;
	}

	/**
	 * Starts six minutes (360000 ms) before construction; in this class it is only read through
	 * the getter.
	 */
	public long lastPeriodGot = System.currentTimeMillis()-360000l;

	/**
	 * Returns the total bytes of blocks downloaded on this call, or 0 when doCollection is false.
	 * azuredate is inserted as the path segment after the NSG name, so only blobs under that date
	 * path are listed. Unlike the other methods, client construction errors are not caught here
	 * and reach the caller.
	 */
	public long getNSGLogs(CAzureAccount cAzureAccount, String storageAccountName, String azuredate, long timetoget) {

		ClientSecretCredential credential = new ClientSecretCredentialBuilder()
				.clientId(cAzureAccount.settings.getString("clientid"))
				.clientSecret( cAzureAccount.settings.getString("clientsecret") )
				.tenantId( cAzureAccount.settings.getString("tenantid") )
				.build();		
		// Initialize the BlobServiceClient with the credential			
		BlobServiceClient blobServiceClient =new BlobServiceClientBuilder().credential(credential)
				.endpoint("https://" + storageAccountName + ".blob.core.windows.net")
				.buildClient();		
		// Get a container client
		BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(name);
		long size = 0;

		if(doCollection) {
			for(String s: resourceGroups.keySet()) {
				JSONObject rg = resourceGroups.getJSONObject(s);
				// Groups and NSGs whose collect flag is off are not read.
				if(!rg.optBoolean("collect", true)) {
					continue;
				}
				JSONObject nsgs = rg.getJSONObject("nsgs") ;
				//for nsg's from a rg we need to look at all macs per nsg
				@SuppressWarnings("rawtypes")
				ConcurrentHashMap<String, ConcurrentHashMap> rgc = resourceGroupBlocks.get(s);
				// The nested maps are created lazily and kept in resourceGroupBlocks, so each
				// MAC's block history survives between calls: group key, then NSG name, then MAC,
				// then block name to record.
				if(rgc==null) {rgc=new ConcurrentHashMap<String, ConcurrentHashMap>();resourceGroupBlocks.put(s, rgc);}
				for(String nsg: nsgs.keySet()) {
					if(!nsgs.getJSONObject(nsg).optBoolean("collect", true)) {
						continue;
					}
					@SuppressWarnings("rawtypes")
					ConcurrentHashMap<String, Map<String, Long[]>> nsgc = rgc.get(nsg);
					if(nsgc==null) {nsgc = new ConcurrentHashMap<String, Map<String, Long[]>>(); rgc.put(nsg, nsgc);}
					
					// The NSG name is upper-cased in the path and in the parameters, and the group
					// key is upper-cased for the rg parameter only, since the path already uses
					// the key as stored.
					size += getNSGLog(cAzureAccount, containerClient, "resourceId=/SUBSCRIPTIONS/"+s+"/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/"+nsg.toUpperCase()+"/"+azuredate+"/",s.toUpperCase(),nsg.toUpperCase(), rgc ,nsgc, timetoget);					
				}
			}
		}
		
		return size;
	}
	
	public ConcurrentHashMap<String, ConcurrentHashMap> getResourceGroupBlocks() {
		return resourceGroupBlocks;
	}
	public ConcurrentHashMap<String, Long> getMacLastDownloaded() {
		return macLastDownloaded;
	}
	/**
	 * Keyed by subscription, group and histogram parts plus the MAC, as built in getNSGLogBlocks,
	 * with the time of the last block downloaded for that MAC.
	 */
	public ConcurrentHashMap<String, Long> macLastDownloaded = new ConcurrentHashMap<String, Long>();
	public ConcurrentHashMap<String, ConcurrentHashMap> resourceGroupBlocks = new ConcurrentHashMap<String, ConcurrentHashMap>();
	/**
	 * Maps a histogram name to the last time getNSGLogBlocks saw it; a name missing from this map
	 * puts the next pass into record-only mode.
	 */
	ConcurrentHashMap<String, Long> seenBefore = new ConcurrentHashMap<String, Long>();
	
	static {
		openOptions.add(StandardOpenOption.CREATE); // Performs create                         
		openOptions.add(StandardOpenOption.TRUNCATE_EXISTING); // Truncates an existing file
		openOptions.add(StandardOpenOption.READ); // Open for reading
		openOptions.add(StandardOpenOption.WRITE);  // Open for writing

	}
	@SuppressWarnings("rawtypes")
	private long getNSGLog(CAzureAccount cAzureAccount, BlobContainerClient containerClient, String prefix, String rg, String nsg, ConcurrentHashMap<String, ConcurrentHashMap> rgc ,ConcurrentHashMap<String, Map<String, Long[]>> nsgc, long timetoget) {
		log.debug("getNSGLog prefix:"+prefix);
		long size=0;
		try {
			
			ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix); 					
			PagedIterable<BlobItem>items = containerClient.listBlobs(options, null); 		
			for (BlobItem blob : items ){ 
				if(!blob.isPrefix()) {
					log.debug("getNSGLog Name: " + blob.getName() + ", Directory? " + blob.isPrefix() + ", Deleted? " + blob.isDeleted() + ", Snapshot ID: "+ blob.getSnapshot()+" "+prefix);					

					//resourceId=/SUBSCRIPTIONS/<subscription>/RESOURCEGROUPS/<group>/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/<nsg>/y=../m=../d=../h=../m=../macAddress=<mac>/PT1H.json
					//16 parts, part 14 holds macAddress=<mac>
					String [] d=blob.getName().split(delimiter);
					if(d.length==16 && d[14].startsWith("macAddress=")) {
						// For macAddress=<mac>, m[1] is the MAC text used both as the nsgc key and
						// for macLastDownloaded.
						String [] m = d[14].split("=");
						Map<String, Long[]> nsgf = nsgc.get(m[1]);
						if(nsgf==null) { nsgf = CROSUtils.getLimitedLinkedList(10000); nsgc.put(m[1], nsgf);}
						long mac = CROSUtils.macSmallToLong(m[1]);
						if( doIgnoreUnknown && cAzureAccount.macToNetworkInfo.containsKey(mac)==false) {
							//unknown mac, skipped
						} else {
							try {
								size += getNSGLogBlocks(cAzureAccount, containerClient, blob.getName(), nsgf, timetoget, m[1]);
							} catch (Exception e){log.warn(e,e.fillInStackTrace());}
						}
					}
				}
			}
		} catch (Exception e){log.warn(e,e.fillInStackTrace());}
		// Runs after every NSG listing, even one that failed, so stale histogram names expire
		// regularly.
		cleanOldSeen();
		return size;
	}

	/**
	 * Drops every histogram name not seen within two hours (7200000 ms). A blob that returns after
	 * that goes through record-only mode again rather than having its old blocks downloaded.
	 */
	private void cleanOldSeen() {
		//drop entries not seen for 2 hours
		try {
			long allowed = System.currentTimeMillis()-7200000l;
			Iterator<Map.Entry<String, Long>> iter = seenBefore.entrySet().iterator();			
			while(iter.hasNext()) { 
				Map.Entry<String,Long> entry = iter.next();
				if(entry.getValue()<allowed) {
					iter.remove();
				}
			}
		}catch(Exception e){log.warn(e,e.fillInStackTrace());}
	}
	/**
	 * prefix here is the full blob name. The first time its histogram name is seen (or seen again
	 * after two hours), every committed block is recorded with status 0 and none is downloaded, so
	 * collection starts at the blob's current end. Later passes download only blocks that are
	 * absent from existingBlock or marked 3. Each record holds size, milliseconds since startb,
	 * startb, timetoget and a status.
	 */
	private long getNSGLogBlocks(CAzureAccount cAzureAccount, BlobContainerClient containerClient, String prefix, Map<String, Long[]> existingBlock, long timetoget, String macAddress) {
		//pull the blocks to process, need to know which block ids we have downloaded
		String histogramname = CROSUtils.getNSGHistogramName(prefix);
		
		boolean isEmpty = !seenBefore.containsKey(histogramname);
		seenBefore.put(histogramname, System.currentTimeMillis());

		long size=0;
		long startb = System.currentTimeMillis();
		
		 // Get a pointer to the blob
        BlockBlobClient bbc = containerClient.getBlobClient(prefix).getBlockBlobClient();

        // Get list of committed blocks
        BlockList blockList = bbc.listBlocks(BlockListType.COMMITTED);
        
		log.debug("getNSGLog:"+blockList.toString()+" isEmpty:"+isEmpty+" "+blockList.getCommittedBlocks().size()+" "+prefix+" "+this.cAzureAccountID);
		// Blocks are contiguous in list order, so a block's byte range starts at the sum of the
		// earlier sizes; with sizes 12, 300 and 500 the third block is read from offset 312 for
		// 500 bytes. The offset grows for every block, skipped or not.
		long offset=0;
		for (Block block : blockList.getCommittedBlocks()) 
		{
			if(isEmpty==false) {
				// A block already in the map is not fetched again, unless its download failed
				// (status 3).
				if(existingBlock.containsKey(block.getName()) && existingBlock.get(block.getName())[4]!=3) {
					//nothing to do
				} else {
					try {
						// Size bounds: a block over 100,000,000 bytes is marked 2 and a block of
						// 20 bytes or less is marked 4, without downloading; a block of 21 bytes
						// is downloaded.
						if(block.getSizeLong()>100000000) {
							existingBlock.put(block.getName(), new Long[] {block.getSizeLong(), System.currentTimeMillis()-startb, startb, timetoget, 2l} );//2 is too big
							log.warn("Skipping large block "+block.getSizeLong()+" "+prefix+" "+this.cAzureAccountID);							
						} else if(block.getSizeLong()<21) {
							existingBlock.put(block.getName(), new Long[] {block.getSizeLong(), System.currentTimeMillis()-startb, startb, timetoget, 4l} );//4 is too small
						} else if(block.getSizeLong()>20) {
							// The record is written before the fetch. A failed download throws, so
							// the catch below marks the block 3 and the next pass tries it again.
							existingBlock.put(block.getName(), new Long[] {block.getSizeLong(), System.currentTimeMillis()-startb, startb, timetoget, 1l} );//an actual downloaded output
							// The runningargs key nsgprocessor set to "orig" selects the in-memory
							// getBlockOrig, and any other value or no value selects the file-based
							// getBlock. Local files are kept only when nsgdelete is exactly
							// "false".
							if(this.ros.runningargs.containsKey("nsgprocessor")) {
								if(this.ros.runningargs.get("nsgprocessor").equals("orig")) {
									getBlockOrig(cAzureAccount, bbc,block, offset, prefix);
								} else {
									getBlock(cAzureAccount, bbc,block, offset, prefix, this.ros.runningargs.containsKey("nsgdelete")&&this.ros.runningargs.get("nsgdelete").equals("false"));
								}
							} else {
								getBlock(cAzureAccount, bbc,block, offset, prefix, this.ros.runningargs.containsKey("nsgdelete")&&this.ros.runningargs.get("nsgdelete").equals("false"));
							}
							size+=block.getSizeLong();
							// Resetting startb makes the elapsed field of the next record measure
							// the time since this download finished, not since the method began.
							startb = System.currentTimeMillis();
							// Expects the histogram name to split on "_" into at least three
							// parts, or an ArrayIndexOutOfBoundsException is caught below and the
							// block is marked 3 even though it was already downloaded and
							// processed.
							String s[] = histogramname.split("_");
							macLastDownloaded.put(s[0]+"/RESOURCEGROUPS/"+s[1]+"/"+s[2]+"_"+macAddress, startb);
						} else {
							existingBlock.put(block.getName(), new Long[] {block.getSizeLong(), System.currentTimeMillis()-startb, startb, timetoget, 5l} );//5 is any other size
						}
					}catch(Exception e) {
						log.warn(e,e.fillInStackTrace());
						existingBlock.put(block.getName(), new Long[] {block.getSizeLong(), System.currentTimeMillis()-startb, startb, timetoget, 3l} );//otherwise 3 is an exeption above		
					}
				}
			} else { //empty list and histogram
				// In record-only mode every block is logged with status 0, so a later pass treats
				// it as handled.
				existingBlock.put(block.getName(), new Long[] {block.getSizeLong(), System.currentTimeMillis()-startb, startb, timetoget, 0l} );//is empty
			}
			offset+=block.getSizeLong();
		}
		return size;
	}

	/**
	 * Writes the block's byte range to resources/prepos/<histogram name>_nsg.json, overwriting any
	 * earlier file of that name, with one retry and a 30-second timeout. A download failure is
	 * rethrown so the caller marks the block 3, while a processing failure is only logged and the
	 * block keeps status 1. The file is deleted afterwards unless dontdelete is true.
	 */
	public static void getBlock(CAzureAccount cAzureAccount, BlockBlobClient blocClient, Block block, long offset, String prefix, boolean dontdelete) {
		String histogramname = CROSUtils.getNSGHistogramName(prefix);				
		// local file.
		String outputStreamPath =	"resources"+File.separator+"prepos"+File.separator+histogramname+"_nsg.json";

		try {
			// Read BlobRange into file in the local machine.
			BlobRange range = new BlobRange(offset, block.getSizeLong());

			Response<BlobProperties> status = blocClient.downloadToFileWithResponse(
			new BlobDownloadToFileOptions(outputStreamPath)
			.setRange(range)                   
			.setDownloadRetryOptions(new DownloadRetryOptions().setMaxRetryRequests(1))
			.setOpenOptions(openOptions) ,				                
			Duration.ofSeconds(30),
			new Context("1", "2"));

			// Logging only; getValue() gives the blob's properties, and getBlobSize is the whole
			// blob, not the block range.
			log.debug("getNSGLog Blob Status:"+status+" "+status.getStatusCode()+" status.getValue():"+status.getValue()+" block.getSizeLong():"+block.getSizeLong()+" getBlobSize:"+status.getValue().getBlobSize()+" getCreationTime:"+status.getValue().getCreationTime()+" prefix:"+prefix);
		} catch (Exception e) {
			throw new RuntimeException("Error occurred while downloading the blob: " + e.getMessage(), e);
		}
		
		try {				
			// Runs only when the download above succeeded.
			long lines = CFlowExtractor.processBlock(cAzureAccount, Files.readString(Path.of(outputStreamPath)), prefix);			
			log.debug("getNSGLog BlobContent processed lines:"+lines);		
		}catch(Exception e) {log.warn(e,e.fillInStackTrace());}
		
		if(!dontdelete) {
			//now delete it after use.
			
			try {
				// File.delete returns false rather than throwing when the file is missing or
				// cannot be removed, so that case is only logged.
				File myfile = new File(outputStreamPath);
				if(myfile.delete()==false) {
					log.warn("Failed to delete the file:"+outputStreamPath);
				}
			}catch(Exception e) {log.warn(e,e.fillInStackTrace());}
		}
	}
	
	/**
	 * Downloads the block's range into memory with default retry options and a 30-second timeout,
	 * then passes the text to CFlowExtractor.processBlock. Nothing is written to disk.
	 */
	public static void getBlockOrig(CAzureAccount cAzureAccount, BlockBlobClient blocClient, Block block, long offset, String prefix) {

			// Read BlobRange
			BlobRange range = new BlobRange(offset, block.getSizeLong());
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			String blobContent = null;
			try {
				blocClient.downloadWithResponse(
						outputStream,
					    range,
					    new DownloadRetryOptions(),
					    /* binaryRequestConditions */ null,
					    /* getRangeContentMd5 */ false,
					    Duration.ofSeconds(30),
					    new Context("1", "2")
					);
				// Print content
				blobContent = outputStream.toString();

				// If processBlock throws, blobContent is already set, so the exception is only
				// logged here and the caller keeps the block marked as downloaded.
				CFlowExtractor.processBlock(cAzureAccount, blobContent, prefix);
			} catch (Exception e) {
				log.warn("Error occurred while downloading the blob: " + e.getMessage());
				// Without content the download failed, and the caller marks the block to be
				// tried again.
				if (blobContent == null) {
					throw new RuntimeException(e);
				}
			} finally {
				// Closing a ByteArrayOutputStream has no effect, so the catch only guards the
				// checked IOException in its signature.
				try {
					outputStream.close();
				} catch (IOException e) {
					log.warn("Error occurred while closing the output stream: " + e.getMessage());
				}
			}
		}
	}
