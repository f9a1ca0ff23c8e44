/*
 * Turns syslog lines into flow records, user-to-address bindings or events, using an ordered list
 * of user-defined matchers for one customer. The match method tries each matcher in turn, and the
 * first that accepts the line decides the outcome by its type. Type 0 builds a flow record, type 1
 * binds a user to addresses, and type 2 raises a syslog event. The create methods read their
 * values from the groups captured by that successful match, looking up each group through the
 * matcher's syslogFieldMatcher map from field key to group, so they are only called right after
 * match accepts a line. createFlowRecord fills the record in a fixed order: device, counters,
 * interfaces, user, addresses, protocol, application, blacklist posture and reverse counters. It
 * then profiles the record and, when any NAT field is mapped, also hands a translated copy to the
 * device.
 */
package ros;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.servers.CFlowRecord;
import ros.servers.CNetflow;

public class CSyslogParserDefaultRules {
    private static final Logger log = Logger.getLogger(CSyslogParserDefaultRules.class.getSimpleName());
    /**
     * Kept in insertion order, and match stops at the first matcher that accepts a line, so order
     * decides which rule wins. add keeps ids unique.
     */
    Vector<CSyslogMatcherUser> matchers = new Vector<>();
    CCustomerData customerData;
    /**
     * Scratch string reused by createFlowRecord for the captured source and destination interface
     * names, protocol name, event type and exit type. It is overwritten each time it is used and
     * holds nothing between those steps.
     */
    String tempForFlowRecord;

    CSyslogParserDefaultRules(CCustomerData customerData) {
        this.customerData = customerData;
    }

    /**
     * Replaces any matcher with the same id and then appends the new one, so a replaced rule moves
     * to the end of the order. The break is needed: removing from the Vector inside a for-each and
     * then continuing would throw ConcurrentModificationException.
     */
    public void add(CSyslogMatcherUser matcher) {
        for (CSyslogMatcherUser amatcher : matchers) {
            if (matcher.id == amatcher.id) {
                matchers.remove(amatcher);
                break;
            }
        }
        matchers.add(matcher);
    }

    /**
     * True when any configured whitelist entry matches the device and address. An empty whitelist
     * gives false.
     */
    private boolean whiteListHit(CDevice device, BigInteger address) {
        return CCustomerData.ros.whitelist.entrySet().stream().anyMatch(entry -> entry.getValue().match(device, address));
    }

    /**
     * Returns true as soon as one matcher accepts the line, even when no record is built. For
     * example, a type 0 matcher with a single mapped field matches but creates nothing, because
     * records of types 0 and 1 need more than one mapped field. Type 2 raises an event whatever
     * the mapping count. Failures inside the flow and user builders are swallowed so the line
     * still counts as matched. Any other exception is logged and the method returns false.
     */
    boolean match(BigInteger deviceIP, String string) {
        try {
            for (CSyslogMatcherUser amatcher : matchers) {
                if (amatcher.match(string)) {
                    if (amatcher.matcher.syslogFieldMatcher.size() > 1) {
                        if (amatcher.matcher.type == 0) {
                            try {
                                // Each builder gets a single timestamp, so every time stored in
                                // one record comes from the same instant.
                                createFlowRecord(deviceIP, amatcher, System.currentTimeMillis());
                            } catch (Exception e) {
                            }
                        } else if (amatcher.matcher.type == 1) {
                            try {
                                createUserRecord(deviceIP, System.currentTimeMillis(), amatcher);
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (amatcher.matcher.type == 2) {
                        createEventRecord(amatcher);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        return false;
    }

    public Vector<CSyslogMatcherUser> getMatchers() {
        return matchers;
    }

    /**
     * Linear search by id. Returns null when no matcher has that id.
     */
    public CSyslogMatcherUser getMatcher(int id) {

        for (CSyslogMatcherUser matcher : matchers) {
            if (matcher.id == id) {
                return matcher;
            }
        }
        return null;
    }

    /**
     * Iterator.remove is used so entries can be deleted during the walk without
     * ConcurrentModificationException.
     */
    void remove(int id) {
        Iterator<CSyslogMatcherUser> it = matchers.iterator();
        while (it.hasNext()) {
            if (it.next().getId() == id) it.remove();
        }
    }

    /**
     * Builds one forward flow record from the captured fields and hands it to the device. When NAT
     * fields are present, a translated record is handed over as well. A captured value that fails
     * Integer.parseInt or address conversion throws out of this method, and match discards that
     * error.
     */
    private void createFlowRecord(BigInteger deviceIP, CSyslogMatcherUser m, long now) {
        CFlowRecord flowRecordForward;
        CDevice d;
        // A captured device address takes precedence over the address the line came from, so one
        // collector can report for several devices.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_device)) {
            d = customerData.getDevice(CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_device))), 5, now);
        } else {
            d = customerData.getDevice(deviceIP, 5, now);
        }
        //create a record (if rules match)
        d.syslog = true;
        flowRecordForward = new CFlowRecord();
        // Protocol defaults to 6 and is only replaced later if a protocol number or a known
        // protocol name is captured.
        flowRecordForward.proto = 6;
        flowRecordForward.meta = new JSONObject();
        flowRecordForward.now = now;
        // Zero MACs mean none is known. The address lookups below fill them only when a non-zero
        // last-seen MAC exists.
        flowRecordForward.macsrc = 0;
        flowRecordForward.macdst = 0;

        // The start time is derived from the captured duration, in the same unit as now. For
        // example, now = 10000 and duration 250 give starttime 9750. Without a duration the record
        // spans a single unit, now - 1.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_duration)) {

            flowRecordForward.duration = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_duration)));
            flowRecordForward.starttime = now - flowRecordForward.duration;
        } else {
            flowRecordForward.starttime = now - 1;
        }

        flowRecordForward.device = d;

        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_nexthop)) {
            flowRecordForward.nexthop = CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_nexthop)));
        }

        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcas)) {
            flowRecordForward.srcas = Integer.parseInt((m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcas))));
        }
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstas)) {
            flowRecordForward.dstas = Integer.parseInt((m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstas))));
        }
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_fpr)) {
            flowRecordForward.spare = Integer.parseInt((m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_fpr))));
        }

        // Forward bytes come from the source-bytes field first, then the generic bytes field, and
        // otherwise default to 1000.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcbytes)) {
            flowRecordForward.bytes = Integer.parseInt((m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcbytes))));
        } else {
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_bytes)) {
                flowRecordForward.bytes = Integer.parseInt((m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_bytes))));
            } else {

                flowRecordForward.bytes = 1000;
            }
        }
        // The interface and user are read before the addresses below are recorded with them.
        // Interfaces are keyed by the hashCode of the captured name. A name already set by hand is
        // kept and not overwritten from syslog.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcint)) {
            tempForFlowRecord = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcint));
            CInterface inter = d.getInterface(tempForFlowRecord.hashCode());
            if (!inter.manualname) inter.setIfName(tempForFlowRecord, true);
            flowRecordForward.inif = inter.ifindex;
        }

        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_user)) {
            // The user is normalised by trimming, removing tabs and lowercasing, so " Admin\t"
            // becomes "admin". The domain is read only when a user field is mapped.
            flowRecordForward.user = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_user)).trim().replaceAll("\t", "").toLowerCase();
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_userdomain)) {
                flowRecordForward.domain = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_userdomain)).trim().replaceAll("\t", "").toLowerCase();
            }
        }

        // The plain source field takes precedence over the combined source/NAT field. Either one
        // registers the address on this device and interface and records the sighting with the
        // user and domain set above. The source port likewise prefers the plain field over the
        // combined one.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcip)) {
            flowRecordForward.srcadd = (CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcip))));
            CIPAddress aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, flowRecordForward.srcadd, now);
            aip.hasBeenSeenOn(flowRecordForward, flowRecordForward.user, flowRecordForward.domain, flowRecordForward.inif, aip.lastSeen, CCustomerData.ros.databaseManager);
            if (aip.lastSeenL3MAC != 0) {
                flowRecordForward.macsrc = aip.lastSeenL3MAC;
            }
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcport)) {
                flowRecordForward.srcport = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcport)));
            } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcportandnatsrcport)) {
                flowRecordForward.srcport = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcportandnatsrcport)));

            }
        } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcipandnatsrcip)) {
            flowRecordForward.srcadd = (CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcipandnatsrcip))));
            CIPAddress aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, flowRecordForward.srcadd, now);
            aip.hasBeenSeenOn(flowRecordForward, flowRecordForward.user, flowRecordForward.domain, flowRecordForward.inif, aip.lastSeen, CCustomerData.ros.databaseManager);
            if (aip.lastSeenL3MAC != 0) {
                flowRecordForward.macsrc = aip.lastSeenL3MAC;
            }
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcport)) {
                flowRecordForward.srcport = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcport)));
            } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcportandnatsrcport)) {
                flowRecordForward.srcport = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcportandnatsrcport)));

            }

        }

        // The destination mirrors the source handling. Sightings are recorded with an empty user
        // and domain because the captured user belongs to the source side.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstip)) {
            flowRecordForward.dstadd = (CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstip))));
            CIPAddress aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, flowRecordForward.dstadd, now);
            aip.hasBeenSeenOn(flowRecordForward, "", "", flowRecordForward.inif, aip.lastSeen, CCustomerData.ros.databaseManager);
            if (aip.lastSeenL3MAC != 0) {
                flowRecordForward.macdst = aip.lastSeenL3MAC;
            }
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstport)) {
                flowRecordForward.dstport = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstport)));
            } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstportandnatdstport)) {
                flowRecordForward.dstport = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstportandnatdstport)));

            }
        } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstipandnatdstip)) {
            flowRecordForward.dstadd = (CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstipandnatdstip))));
            CIPAddress aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, flowRecordForward.dstadd, now);
            aip.hasBeenSeenOn(flowRecordForward, "", "", flowRecordForward.inif, aip.lastSeen, CCustomerData.ros.databaseManager);
            if (aip.lastSeenL3MAC != 0) {
                flowRecordForward.macdst = aip.lastSeenL3MAC;
            }
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstport)) {
                flowRecordForward.dstport = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstport)));
            } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstportandnatdstport)) {
                flowRecordForward.dstport = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstportandnatdstport)));

            }

        }

        // A numeric protocol wins over a name. The name is upper-cased before lookup, so "udp" is
        // looked up as "UDP". An unknown name leaves the default 6.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_protonum)) {
            flowRecordForward.proto = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_protonum)));
        } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_protoname)) {
            tempForFlowRecord = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_protoname)).toUpperCase();
            if (CROSUtils.protocolNumbers.containsKey(tempForFlowRecord)) {
                flowRecordForward.proto = CROSUtils.protocolNumbers.get(tempForFlowRecord);
            }
        }

        // With no captured application name, the device derives the application id from the
        // record. This runs after the addresses, ports and protocol are set, so it sees them.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_appname)) {
            flowRecordForward.appid = ROS.customerData.addFWEventToAppid(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_appname)));
        } else {
            flowRecordForward.appid = d.getAppID(flowRecordForward);
        }

        // The destination interface is resolved through getInterfaceFromSyslog with the name's
        // hashCode and the name itself. This differs from the source path, which renames the
        // interface unless it was named by hand.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstint)) {
            tempForFlowRecord = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstint));
            CInterface inter = d.getInterfaceFromSyslog(tempForFlowRecord.hashCode(), tempForFlowRecord);
            flowRecordForward.outif = inter.ifindex;
        }
        // Event and exit texts are trimmed and turned into codes by customerData, which the record
        // stores.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_eventtype)) {
            tempForFlowRecord = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_eventtype)).trim();
            flowRecordForward.fwevent = customerData.addFWEvent(tempForFlowRecord);
        }

        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_exittype)) {
            tempForFlowRecord = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_exittype)).trim();
            flowRecordForward.fwextcode = customerData.addFWExit(tempForFlowRecord);
        }

        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_url)) {
            flowRecordForward.url = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_url));
        }


        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_user)) {
            // update record with new user id
            // A user field that captured nothing is treated as if no user field were mapped.
            if (flowRecordForward.user.isEmpty()) {
                customerData.getSeenUser(flowRecordForward);
            } else {
                // A non-empty user is bound to the source address on this device, stamped with
                // now.
                customerData.addUserToIP(flowRecordForward.device, flowRecordForward.srcadd, flowRecordForward.user, flowRecordForward.domain, now, true);
            }

        } else {
            // With no user field mapped, the record is passed to getSeenUser, the same call made
            // for an empty captured user.
            customerData.getSeenUser(flowRecordForward);
        }

        // The source is checked first, and the destination only when the source is not
        // blacklisted. A whitelist hit on either address suppresses the event and only logs. For
        // example, a blacklisted destination with neither address whitelisted gives posture -12
        // and an event with code -12.
        if (CCustomerData.ros.allBlacklists.containsKey(flowRecordForward.srcadd)) {
            if (!whiteListHit(flowRecordForward.device, flowRecordForward.srcadd) && !whiteListHit(flowRecordForward.device, flowRecordForward.dstadd)) {
                flowRecordForward.posture = -11;
                customerData.addEvent(-11, flowRecordForward);
            } else
                log.debug("Whitelist ignored:" + CROSUtils.inet_btoa(flowRecordForward.srcadd));
        } else if (CCustomerData.ros.allBlacklists.containsKey(flowRecordForward.dstadd)) {
            if (!whiteListHit(flowRecordForward.device, flowRecordForward.srcadd) && !whiteListHit(flowRecordForward.device, flowRecordForward.dstadd)) {
                flowRecordForward.posture = -12;
                customerData.addEvent(-12, flowRecordForward);
            } else
                log.debug("Whitelist ignored:" + CROSUtils.inet_btoa(flowRecordForward.dstadd));
        }

        // Forward packets come from the source-packets field, then the generic packets field, and
        // otherwise default to 1.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcpkts)) {
            flowRecordForward.packets = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcpkts)));
        } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_pkts)) {
            flowRecordForward.packets = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_pkts)));
        } else {
            flowRecordForward.packets = 1;
        }
        // Without reverse counters the forward values are copied. A rule that captures only bytes
        // = 500 gives 500 bytes each way.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstbytes)) {
            flowRecordForward.bytes_reverse = Integer.parseInt((m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstbytes))));
        } else {
            flowRecordForward.bytes_reverse = flowRecordForward.bytes;
        }

        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstpkts)) {
            flowRecordForward.packets_reverse = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstpkts)));
        } else {
            flowRecordForward.packets_reverse = flowRecordForward.packets;
        }


        // Profiling runs once, on the fully populated forward record, before any NAT copy exists.
        customerData.profile(flowRecordForward);

        // any NAT field in the rule means the flow is translated
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcip_nat) ||
                m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstip_nat) ||
                m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcport_nat) ||
                m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstport_nat) ||
                m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcipandnatsrcip) ||
                m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstipandnatdstip) ||
                m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcportandnatsrcport) ||
                m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstportandnatdstport)

        ) {

            // The device is flagged as translating before its NAT table is used.
            flowRecordForward.device.setNat();
            // The translated tuple starts as the original one, so any NAT part that is not
            // captured stays untranslated.
            BigInteger sip = flowRecordForward.srcadd;
            BigInteger dip = flowRecordForward.dstadd;
            int sp = flowRecordForward.srcport;
            int dp = flowRecordForward.dstport;
            // The session id comes from the device NAT table keyed by both tuples, the protocol
            // and the device value. At this point the translated tuple still equals the original.
            // BigInteger.longValue keeps only the low 64 bits of each address.
            flowRecordForward.sessionid = flowRecordForward.device.addNatID(flowRecordForward.now, new long[]{flowRecordForward.srcadd.longValue(), flowRecordForward.dstadd.longValue(), flowRecordForward.srcport, flowRecordForward.dstport, flowRecordForward.proto, sip.longValue(), dip.longValue(), sp, dp, flowRecordForward.device.longVal});
            flowRecordForward.reverseSessionID = flowRecordForward.sessionid;
            // The dedicated NAT source field takes precedence over the combined field. When only
            // the combined field is mapped, it also supplied the original source above, so sip
            // ends up equal to srcadd. Each translated address is registered and sighted like the
            // originals.
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcip_nat)) {
                sip = CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcip_nat)));
                CIPAddress aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, sip, now);
                aip.hasBeenSeenOn(flowRecordForward, flowRecordForward.user, flowRecordForward.domain, flowRecordForward.inif, aip.lastSeen, CCustomerData.ros.databaseManager);

            } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcipandnatsrcip)) {
                sip = CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcipandnatsrcip)));
                CIPAddress aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, sip, now);
                aip.hasBeenSeenOn(flowRecordForward, flowRecordForward.user, flowRecordForward.domain, flowRecordForward.inif, aip.lastSeen, CCustomerData.ros.databaseManager);
            }
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstip_nat)) {
                dip = CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstip_nat)));
                CIPAddress aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, dip, now);
                aip.hasBeenSeenOn(flowRecordForward, flowRecordForward.user, flowRecordForward.domain, flowRecordForward.inif, aip.lastSeen, CCustomerData.ros.databaseManager);
            } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstipandnatdstip)) {
                dip = CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstipandnatdstip)));
                CIPAddress aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, dip, now);
                aip.hasBeenSeenOn(flowRecordForward, flowRecordForward.user, flowRecordForward.domain, flowRecordForward.inif, aip.lastSeen, CCustomerData.ros.databaseManager);
            }
            // Translated ports follow the same precedence: the dedicated NAT field first, then the
            // combined field.
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcport_nat)) {
                sp = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcport_nat)));
            } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcportandnatsrcport)) {
                sp = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcportandnatsrcport)));

            }
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstport_nat)) {
                dp = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstport_nat)));
            } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstportandnatdstport)) {
                dp = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstportandnatdstport)));

            }

            // A captured session id replaces the one from the NAT table.
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_session_id))
                flowRecordForward.sessionid = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_session_id));


            // Re-synchronised because the session id may have just been replaced.
            flowRecordForward.reverseSessionID = flowRecordForward.sessionid;
            // doNat may return null, in which case only the forward record is processed. Otherwise
            // the translated record is processed before the forward one, and the flow count grows
            // by 4 instead of 2.
            CFlowRecord n = CNetflow.doNat(flowRecordForward.device, flowRecordForward, sip, dip, sp, dp);
            if (n != null)
                d.process(n);
            d.process(flowRecordForward);
            d.flowCount += 4;
        } else {
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_session_id))
                flowRecordForward.sessionid = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_session_id));
            d.process(flowRecordForward);
            d.flowCount += 2;
        }
        // Set only once, on the first flow for this device.
        if (d.firstFlow == 0)
            d.firstFlow = now;
    }

    /**
     * Binds a captured user to the captured NAT address, the plain address, or both, on the
     * resolved device. Nothing is bound unless a user field is mapped. The user and domain are
     * trimmed and have tabs removed but, unlike in createFlowRecord, are not lowercased. The now
     * argument is used only for the device lookup, and each binding takes its own fresh timestamp.
     */
    private void createUserRecord(BigInteger deviceIP, long now, CSyslogMatcherUser muser) {
        String thisdomain = "";
        String thisuser = "";
        CDevice d;
        if (muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_device)) {
            d = customerData.getDevice(CROSUtils.inet_atob(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_device))), 5, now);
        } else {
            d = customerData.getDevice(deviceIP, 5, now);
        }

        if (muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_user)) {
            thisuser = muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_user)).trim().replaceAll("\t", "");
            if (muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_userdomain)) {
                thisdomain = muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_userdomain)).trim().replaceAll("\t", "");
            }

            if (muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_ipnat)) {
                customerData.addUserToIP(d, CROSUtils.inet_atob(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_ipnat))), thisuser, thisdomain, System.currentTimeMillis(), true);
            }

            if (muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_ip))
                customerData.addUserToIP(d, CROSUtils.inet_atob(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_ip))), thisuser, thisdomain, System.currentTimeMillis(), true);


        }
    }

    /**
     * Raises an event of the trigger type registered under the name "Syslog", passing the matcher
     * that accepted the line.
     */
    private void createEventRecord(CSyslogMatcherUser amatcher) {
        customerData.addEventSyslog(ROS.triggertypesByName.get("Syslog"), amatcher);
    }
}
