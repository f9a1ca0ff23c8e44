/*
 * Keeps a per-customer map from a combined protocol-and-port key to an application name, and
 * mirrors changes into the standardapplications table. The constructor fills the map from the seed
 * file (customer 0 only) and then from the database. Later additions and removals through the
 * public methods write to the database as well. The key packs both values as protocol*65536 +
 * port.
 */
package ros.Applications;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import ros.CCustomerData;
import ros.CROSUtils;

public class CStandardApplications
 {
	private static final Logger log=Logger.getLogger("CStandardApplications");
	public CStandardApplications(CCustomerData customerData)
	 {
		this.customerData=customerData;
		// Only customer 0 is seeded from the TSV file under the resourceLocation argument. load()
		// runs afterwards and both steps pass loading=true, so a database row with the same key
		// replaces the file's name in memory. Neither step writes anything back to the database.
		if (customerData.customerid==0) loadAppsFromFile(CCustomerData.ros.runningargs.get("resourceLocation")+File.separator+"prepos"+File.separator+"standardapplications.tsv");
		load();
	 }

	public HashMap<Integer,String> applicationNames=new HashMap<Integer, String>();
	int customerid;
	CCustomerData customerData;
	
	public Map<Integer, String> getApplicationNames()
	 {
		// Returns a new LinkedHashMap whose iteration order is ascending by application name. The
		// merge function never runs, because the keys come from a HashMap and are already
		// distinct.
		return applicationNames.entrySet().stream().sorted(Map.Entry.comparingByValue()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,(e1, e2) -> e1, LinkedHashMap::new));
	 }
	
	public SortedSet<Integer> getApplicationNameKeys()
	 {
		return new TreeSet<Integer>(applicationNames.keySet());
	 }
	
	/**
	 * The database row is deleted only when the key is present in memory; an unknown key is a
	 * no-op.
	 */
	public void removeStdApplicationName(int portProtocol)
	 {
		if (applicationNames.containsKey(portProtocol))
		 {
			applicationNames.remove(portProtocol);
			CCustomerData.ros.databaseManager.executePrepared("delete from standardapplications where customerid=? and portprotocol=?", new Object[] {customerData.customerid,portProtocol});
		 }
	 }
	
	public void addStdApplicationName(int protocol,int port,String name)
	 {
		// Example: protocol 6 and port 443 give 6*65536 + 443 = 393216 + 443 = 393659.
		add(port+(protocol*65536), name,false);
	 }
	
	/**
	 * The map is written only for a new key or a changed name, and save is skipped while loading.
	 * Re-adding an identical pair therefore causes no database traffic.
	 */
	public void add(int portProtocol,String name,boolean loading)
	 {
    if (applicationNames.containsKey(portProtocol))
     {
      if (!applicationNames.get(portProtocol).equals(name))
       {
        applicationNames.put(portProtocol, name);
        if (!loading)
         {
          save(portProtocol,name);
         }
       }
     }
    else
     {
     applicationNames.put(portProtocol,name);
     if (!loading)
      {
      save(portProtocol,name);
      }
     }
	 }
	
	private void save(int portProtocol,String name)
	 {
		// This is an upsert. Nothing happens if the same row already exists, an existing key for
		// this customer gets its name updated, and otherwise a new row is inserted.
		if (CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from standardapplications where portprotocol=? and customerid=? and name=?", new Object[] {portProtocol,customerData.customerid,name}, 0L)==0) 
			if (CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from standardapplications where portprotocol=? and customerid=? ", new Object[] {portProtocol,customerData.customerid}, 0L)==0)
       		CCustomerData.ros.databaseManager.executePrepared("insert into standardapplications (customerid,portprotocol,name) values (?,?,?)", new Object[] {customerData.customerid,portProtocol,name});
			else
			 CCustomerData.ros.databaseManager.executePrepared("update standardapplications set name=? where portprotocol=? and customerid=? ", new Object[] {name,portProtocol,customerData.customerid});
	 }
		
	public Vector<Object[]> getAllApplicaitons()
	 {
		return CCustomerData.ros.databaseManager.getVectorFromDBKW2("select customerid, portprotocol, name from standardapplications");
	 }
	private void load()
	 {
		// Reads every row of this customer and adds it with loading=true, so nothing is written
		// back.
		Vector<Object[]> v=CCustomerData.ros.databaseManager.getVectorFromDBKW2("select portprotocol,name from standardapplications where customerid="+customerData.customerid);
		for (int i=0;i<v.size();i++)
     {
      Object[] o=v.elementAt(i);
      add(((Number)o[0]).intValue(),(String)o[1],true);
     }
	 }
	
	private void loadAppsFromFile(String file)
	 {
		log.debug("loadAppsFromFile file:"+file);
		try
		 {
      File afile = new File(file);
      if (afile.isDirectory()) return;

			try (FileInputStream fs=new FileInputStream(afile); 
				InputStreamReader reader=new InputStreamReader(fs);
				BufferedReader buf_reader=new BufferedReader(reader))
			 {
			  String s;
			  while ((s=buf_reader.readLine())!=null)
			   {
			    // Comment lines and blank lines are skipped. Every other line needs exactly three
			    // tab-separated fields, or it is ignored.
			    if (s.startsWith("#")) continue;
			    s=s.trim();
			    if (s.equals("")) continue;
			    // protocol(s)<TAB>port<TAB>name, protocols separated by '/'
			    String d[]=s.split("\t");
			    if (d.length==3)
			     {
			      String p[]=d[0].split("/");
			      for (String pr:p)
			       {
			        // A protocol field such as "a/b" produces one entry per protocol, all with the
			        // same port and name. Protocols for which getProtocolNumber returns -1 are
			        // skipped.
			        int proto=CROSUtils.getProtocolNumber(pr);
			        if (proto!=-1)
			         {
               // A non-numeric port throws here. The exception is caught below, which stops
               // reading the rest of the file, but entries added so far stay in the map.
               int port=Integer.parseInt(d[1]);
               String name=d[2];
               add(port+(proto*65536),name,true);
              }
             }
			     }
			   }
			 }
		 }
		catch(Exception e)
		 {
      log.warn(e, e.fillInStackTrace());
		 }
	 }
 }
