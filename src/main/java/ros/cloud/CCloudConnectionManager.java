/*
 * Owns the cloud connections, keyed by API key, and the instance-to-IP map persisted in
 * cloudinstancetoip, and runs as a background polling loop. The constructor loads the instance
 * IPs, while setup() loads connections from awsconnections, decrypting the key and secret with the
 * serverid argument. addAWSConnection probes S3 once per comma-separated region before creating or
 * updating a connection. Outside a load it then writes the connection back with the key and secret
 * encrypted. run() repeatedly collects subnets and instances hourly and VPC logs each minute,
 * cleans discovered servers, pauses, and prunes cloud files older than an hour.
 */
package ros.cloud;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;
import ros.cloud.aws.CAWSConnections;
import ros.cloud.aws.bean.maps.AwsConnMapCacheHolder;
import ros.cloud.aws.service.AwsBucketConfigService;

import software.amazon.awssdk.services.s3.S3Client;

public class CCloudConnectionManager implements Runnable
 {
	private static final Logger log=Logger.getLogger("CCloudConnectionManager");
	public ROS ros;
  public ConcurrentHashMap<String,CAWSConnections> getConnections()
   {
    return connections;
   }

	/**
	 * Keyed by the plain API key, not by the connection name. removeAWSConnection therefore has to
	 * scan the values to find a name.
	 */
	public ConcurrentHashMap<String,CAWSConnections> connections=new ConcurrentHashMap<String, CAWSConnections>();
  public Thread thread;

  public ConcurrentHashMap<String, CAWSConnections> getAwsConnections() {

    AwsBucketConfigService awsBucketConfigService = AwsBucketConfigService.getInstance();

    // refresh the cached bucket data for every region of each connection
    connections.values().forEach(
            awsConnection -> {

              try {

                for (String region : awsConnection.cacheAllRegions) {
                  try {
                    // A failure in one region is logged and the loop moves on to the next region
                    // and the next connection. Callers always get the map back after the attempt.
                    awsBucketConfigService.dbRefreshAwsConnections(awsConnection.name, awsConnection.api_key, awsConnection.api_secret, region);
                  } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                  }
                }

              } catch (Exception e2) {
                log.warn(e2, e2.fillInStackTrace());
              }

            }
    );


    return connections;
  }

	/**
	 * Connections are stored and updated through connections and instanceToIP; this map is only
	 * declared and initialised here.
	 */
	public ConcurrentHashMap<String,CCloudInstance> allInstances=new ConcurrentHashMap<String,CCloudInstance>();
  public ConcurrentHashMap<String,BigInteger> instanceToIP=new ConcurrentHashMap<String,BigInteger>();
	public void addInstanceToIP(String id,BigInteger primaryIP)
   {
    // An id with no entry compares against BigInteger.ZERO. So a zero IP for an unknown id is
    // treated as already stored and is not persisted. A null primaryIP throws here.
    if (!primaryIP.equals(instanceToIP.getOrDefault(id,BigInteger.ZERO)))
     {
      instanceToIP.put(id, primaryIP);
			// This is an upsert on instanceid: insert when no row exists, otherwise update the ip.
			if (ros.databaseManager.getLongFromDB("select count(*)::bigint from cloudinstancetoip where instanceid=?", new Object[] {id}, 0L)==0)
				ros.databaseManager.executePrepared("insert into cloudinstancetoip (instanceid,ip) values (?,?)", new Object[] {id, primaryIP});
			else
				ros.databaseManager.executePrepared("update cloudinstancetoip set ip=? where instanceid=? ", new Object[] {primaryIP, id});
     }
    else
     {
      log.debug("Already have ip for instance "+id+" "+CROSUtils.inet_btoa(primaryIP)+" "+CROSUtils.inet_btoa(instanceToIP.getOrDefault(id, BigInteger.ZERO)));
     }
   }

  public BigInteger instanceToRegionIP(String instanceid)
   {
		return(instanceToIP.get(instanceid));
   }

	public void loadAWSConnections()
	 {
		log.debug("Loading");
		// Columns 4 to 7 are cast to Long below. A null in any of them throws, which is caught per
		// row, so only that connection is skipped.
		Vector<Object[]> v=ros.databaseManager.getVectorFromDBKW2("select name, api_key, api_secret, api_region, ignore_unknown,vip_start, last_virtual_ip, created, userid  from awsconnections where connectiontype='aws';");
		String serverId=ros.runningargs.get("serverid");
		for (Object[] o:v)
		 {
			try
			 {
				// loading=true suppresses the database write-back, but addAWSConnection still
				// probes S3 for each region and calls doInit.
				addAWSConnection((String)o[0],CROSUtils.decrypt((String)o[1], serverId),CROSUtils.decrypt((String)o[2], serverId),(String)o[3],(Long)o[4],BigInteger.valueOf(((Long)o[5])),BigInteger.valueOf(((Long)o[6])),(Long)o[7],(String)o[8], true);
			 }
			catch(Exception e)
			 {
				log.error("Error encountered when attempting to add aws connection ",e);
			 }
		 }
		log.debug("Loading Done");
	 }

	public CCloudConnectionManager(ROS ros)
	 {
		this.ros=ros;
		// Only instance IPs are loaded here. Connections come from setup(), which must be called
		// separately.
		load();
	 }

  public JSONObject testConnectionValidity(String api_key, String api_secret, String api_region_list) {
    JSONObject passResponse= new JSONObject().put("retMsg", "The AWS API key "+api_key+" and region list "+api_region_list+" passed the connectivity test.");
    log.debug("testConnectionValidity: api_key: " + api_key + ", api_region_list: " + api_region_list);

    String r=null;
    // Each region is probed in turn. The first region whose client creation or listBuckets throws
    // ends the loop and yields the failure message. The client is closed in either case.
    String[] regions= api_region_list.split(",");

    try {
      S3Client s3Client = null;
      for (int i =0; i<regions.length; ++i) {
        r= regions[i];
        s3Client = CROSUtils.awsS3Client(api_key, api_secret, r);
        try {
          s3Client.listBuckets();
        } finally {
          s3Client.close();
        }
      }
      return passResponse;
    } catch (Exception e) {
      log.debug("testConnectionValidity: Caught exception. Wrong credentials for api_key: " + api_key + ", api_region_list: " + api_region_list);
      log.warn(e, e.fillInStackTrace());
      return new JSONObject().put("retMsg", "The AWS API key " + api_key + " and region list " + api_region_list + " failed the connectivity test.");
    }
	}

	public CAWSConnections addAWSConnection(String name, String api_key,String api_secret,String api_region,long ignoreUnknownDevices, BigInteger virtualIpStart, BigInteger lastVirtualIp, long created, String userid, boolean loading)
	 {
		CAWSConnections awsc=null;
    String r=null;
    // A listBuckets failure is only logged, so bad credentials do not stop the connection from
    // being added. Only an exception outside that inner try, such as one from creating the client,
    // aborts with a RuntimeException that names the region being tried.
    String[] regions= api_region.split(",");

    try {
      for (int i =0; i<regions.length; ++i) {
        r= regions[i];
        S3Client s3Client = CROSUtils.awsS3Client(api_key, api_secret, r);
        try {
          s3Client.listBuckets();
        } catch (Exception e) {
          log.warn(e, e.fillInStackTrace());
        } finally {
          s3Client.close();
        }
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e.fillInStackTrace());
      throw new RuntimeException(String.format("Unable to check connection API-Key [%s], Region [%s]", api_key, r));
    }

      if (connections.containsKey(api_key))
		 {
			awsc=connections.get(api_key);
      log.debug("addAWSConnection Existing old "+awsc);
			// An existing connection is updated in place, so the CAWSConnections instance held by
			// other code stays the same object.
			awsc.update(name, api_secret, api_region, virtualIpStart, ignoreUnknownDevices, created, userid);
      log.debug("addAWSConnection Existing new "+awsc);
			Object[] saveObject=awsc.getSaveObject();

			if (!loading)
			 {
			  try
				 {
					// Save-object slots follow the SQL parameter order: 0 connectiontype, 1 name,
					// 2 api_secret and so on up to 9 api_key. Slots 9 and 2 are encrypted with the
					// serverid argument before being written.
					saveObject[9]=CROSUtils.encrypt((String)awsc.getSaveObject()[9], ros.runningargs.get("serverid"));
					saveObject[2]=CROSUtils.encrypt((String)awsc.getSaveObject()[2], ros.runningargs.get("serverid"));
				 }
				catch(Exception e)
				 {
					log.error("Error encountered when attempting to encrypt api-key / api-secret ",e);
				 } 
				
        // The stored name is read before the update so a rename can be detected. The lookup uses
        // the api_key value in slot 9.
        Vector<Object[]> result = ros.databaseManager.getVectorFromDBprepared("select name from awsconnections where api_key = ?",new Object[] {saveObject[9]});
        boolean updateBcktCfgs = false; String newName = (String) saveObject[1]; String existingName = newName;
        if (result.size()>0)
        {
          existingName = (String) result.get(0)[0];
          if (!existingName.equals(newName))
          {
            updateBcktCfgs = true;
          }
        }
		 		ros.databaseManager.executePrepared("update awsconnections set connectiontype=?, name=?, api_secret=?, api_region=?, ignore_unknown=?, vip_start=?, last_virtual_ip = ?, created=?, userid=? where api_key=?", saveObject);
		 		// Bucket configs point at the connection through its name. On a rename, the rows
		 		// under the old name are moved to the new one and the bucket-config cache is
		 		// reloaded.
		 		if (updateBcktCfgs)
        {
          // bucket configs reference the connection by name
          ros.databaseManager.executePrepared("update aws_s3_bucket_config set fk_config_id = ? where fk_config_id = ?", new Object[] {newName, existingName});
          AwsBucketConfigService.getInstance().dbRefreshAllAwsS3BucketConfigs();
        }

			 }
		 }
		else
		 {
			awsc=new CAWSConnections(this,name, api_key, api_secret, api_region, ignoreUnknownDevices, virtualIpStart, lastVirtualIp, created, userid);
      log.debug("addAWSConnection Adding new "+awsc);
			connections.put(api_key, awsc);

			if (!loading)
			 {
				Object[] saveObject=awsc.getSaveObject();
			  try
			   {
			    saveObject[9]=CROSUtils.encrypt((String)awsc.getSaveObject()[9], ros.runningargs.get("serverid"));
			    saveObject[2]=CROSUtils.encrypt((String)awsc.getSaveObject()[2], ros.runningargs.get("serverid"));
			   }
			  catch(Exception e)
			   {
			    log.error("Error encountered when attempting to encrypt api-key / api-secret ",e);
			   } 
			  
				ros.databaseManager.executePrepared("insert into awsconnections (connectiontype, name, api_secret, api_region, ignore_unknown, vip_start, last_virtual_ip, created, userid, api_key) values (?,?,?,?,?,?,?,?,?,?)", saveObject);
			 }
     }
		// doInit runs on both the create path and the update path, including during startup
		// loading.
		awsc.doInit();

		return(awsc);
	 }

  public void setup()
   {
 		loadAWSConnections();
   }

	public void removeAWSConnection(String connectionName)
	 {
		// Database rows, bucket configs and cached maps are removed by name first. Then only the
		// first in-memory connection with that name is removed, because of the break.
		ros.databaseManager.executePrepared("delete from awsconnections where  name=?", new Object[] {connectionName});
		AwsBucketConfigService.getInstance().dbRemoveBucketConfigsForConnectionName(connectionName);
		AwsConnMapCacheHolder.getInstance().lastAssignedVipsPerConnection.remove(connectionName);
		AwsConnMapCacheHolder.getInstance().removeConnMap(connectionName);
		
		
		for (String key:connections.keySet())
    if (connections.get(key).name.equals(connectionName))
		 {
      connections.get(key).remove();
			connections.remove(key);
			break;
		 }
	 }

	public JSONObject getTestResults(String apikey,String region)
	 {
		// An unknown API key yields an empty JSONObject rather than an error.
		if (connections.containsKey(apikey))
		 return(connections.get(apikey).test(region));
		return(new JSONObject());
	 }

  public BigInteger getPrimaryIP(String id)
   {
    return(instanceToIP.get(id));
   }

  private void load()
	 {
		// The ip column arrives as BigDecimal and is narrowed to BigInteger for the map.
		Vector<Object[]> v=ros.databaseManager.getVectorFromDBprepared("select instanceid,ip from cloudinstancetoip ", null);
		for (int i=0;i<v.size();i++)
		 {
			Object[] o=v.elementAt(i);
			instanceToIP.put((String)o[0], ((BigDecimal)o[1]).toBigInteger());
		 }
	 }
	/**
	 * Timestamps in epoch milliseconds for the last VPC-log, instance and subnet collections. A
	 * value of 0 means not yet collected.
	 */
	public long lastcollected=0;
  public long lastcollectedVMs=0;
  public long lastcollectedSubnets=0;
  @Override
  public void run()
   {
    // lastcollectedVMs starts at 0, which is more than an hour (3,600,000 ms) in the past. So the
    // first pass of the loop collects instances again straight after this call.
    getAllData();
    while (ROS.keepRunning)
     {
      try
       {
         // Each stage has its own try block, so a failure in subnet, instance or log collection
         // does not skip the other stages in the same pass.
         if (System.currentTimeMillis()-lastcollectedSubnets>60*60*1000)
          {
           lastcollectedSubnets=System.currentTimeMillis();
           getAllSubnetData();
          }
       }
      catch(Exception ex)
       {
        log.warn(ex, ex.fillInStackTrace());
       }
      try
       {
        if (System.currentTimeMillis()-lastcollectedVMs>60*60*1000)
         {
          lastcollectedVMs=System.currentTimeMillis();
          getAllData();

         }
       }
      catch(Exception ex)
       {
        log.warn(ex, ex.fillInStackTrace());
       }



      try
       {
        if (System.currentTimeMillis()-lastcollected>60*1000)
         {
          lastcollected=System.currentTimeMillis();
          getS3VPCLogs();
         }
       }
      catch(Exception ex)
       {
        log.warn(ex, ex.fillInStackTrace());
       }

      // Each connection is cleaned up separately, so one exception does not stop the others.
      for (String key:connections.keySet())
       {
        try
         {
          connections.get(key).serverDiscovery.cleanUpDiscoveredServers(System.currentTimeMillis());
         }
        catch(Exception ex)
         {
          log.warn(ex, ex.fillInStackTrace());
         }
       }
      long startt=System.currentTimeMillis();
     try
       {
        // Pauses up to 60 s in one-second steps, but only while ros.awsmanager.lastcollected is
        // positive. At zero, the next pass starts immediately.
        while ((ros.awsmanager.lastcollected>0)&&(System.currentTimeMillis()-startt<60*1000))
         Thread.sleep(1000);
       }
      catch(InterruptedException ex)
       {
        log.warn(ex, ex.fillInStackTrace());
       }

     // forget cloud files seen more than an hour ago
     try
       {
        // Only customer 0's cloudFiles map is pruned. Values are timestamps in milliseconds, and
        // an entry older than 3,600,000 ms is removed through the iterator, so the map is changed
        // safely during iteration.
        Iterator<Map.Entry<String,Long>> iter=ros.getCustomer(0).cloudFiles.entrySet().iterator();
        while (iter.hasNext()) 
         {
          Map.Entry<String, Long> entry = iter.next();
          if (entry.getValue()<System.currentTimeMillis()-60*60*1000) iter.remove();
         }
       }
     catch (Exception e)
      {
        log.warn(e, e.fillInStackTrace());
      }
     }
   }

	public void getS3VPCLogs()
	 {
		// The values are CAWSConnections but are iterated through their CCloudConnections type.
		for (CCloudConnections c:connections.values())
		 {
			try
			 {
				c.doProcess();				
				// lastcollected is set only after a connection's doProcess returns without
				// throwing. With no connections, or with every one failing, it keeps its previous
				// value. At startup that value is 0, which skips the pause in run().
				lastcollected=System.currentTimeMillis();
			 }
			catch(Exception e)
			 {
				log.warn(e, e.fillInStackTrace());
			 }
		 }
	 }

  private void getAllData()
   {
    for (CCloudConnections c:connections.values())
     {
      try
       {
        c.populateAllInstances();
       }
      catch(Exception e)
       {
        log.warn(e, e.fillInStackTrace());
       }
     }

   }

  private void getAllSubnetData()
   {
    // One timestamp is taken before the loop and shared by every connection in this poll.
    long polltime=System.currentTimeMillis();
    for (CCloudConnections c:connections.values())
     {
      try
       {
        c.populateSubnets(polltime);
       }
      catch(Exception e)
       {
        log.warn(e, e.fillInStackTrace());
       }
     }
   }
 }
