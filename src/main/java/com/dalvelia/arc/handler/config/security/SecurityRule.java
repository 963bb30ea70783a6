/*
 * Decides whether a peer address may use a DIMSE command. It uses an optional address filter plus
 * either a whitelist or a blacklist of DIMSE names. The constructor turns the configured string
 * arrays into sets, expanding short command names such as C-FIND into their request and response
 * forms. isAllowed then checks those sets in a fixed order.
 */
package com.dalvelia.arc.handler.config.security;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.dcm4che3.net.Dimse;

public class SecurityRule implements ISecurityRule{
    protected String name;
    /**
     * A null set means the list was not configured. An empty set comes from a "*" entry or an
     * empty array, and isAllowed treats it as matching everything.
     */
    protected Set<String> ipFilter;
    protected Set<String> whitelistDIMSE;
    protected Set<String> blacklistDIMSE;
    
    
    public SecurityRule(String name, String[] ipFilter, String[] whiteListDimse,
            String[] blackListDimse) {
        this.name = name;
        this.ipFilter = buildSet(ipFilter);
        this.whitelistDIMSE = buildSetDimse(whiteListDimse);
        this.blacklistDIMSE = buildSetDimse(blackListDimse);
    }


    /**
     * Any "*" entry discards the entries already collected and returns an empty set, so ["a", "*"]
     * yields {} rather than {"a"}.
     */
    protected static Set<String> buildSet(String[] array) {
        if (array == null)
            return null;

        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length; i++) {
            if ("*".equals(array[i]))
                return Collections.emptySet();
            
            set.add(array[i]);
        }
        return set;
    }

    protected static Set<String> buildSetDimse(String[] array) {
        if (array == null)
            return null;
        
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length; i++) {
            if ("*".equals(array[i]))
                return Collections.emptySet();
            
            addDimse(set, array[i]);
        }
        return set;
    }


    /**
     * A known name adds the string forms of both its request and response Dimse constants, so
     * C-ECHO adds those of C_ECHO_RQ and C_ECHO_RSP. C-CANCEL adds only its request form. Any
     * other text is stored unchanged and matches only if it equals a Dimse's toString.
     */
    protected static void addDimse(Set<String> set, String d) {
        switch(d){
        case "C-ECHO":
            set.add(Dimse.C_ECHO_RQ.toString());
            set.add(Dimse.C_ECHO_RSP.toString());
            return;
        case "C-FIND":  
            set.add(Dimse.C_FIND_RQ.toString());
            set.add(Dimse.C_FIND_RSP.toString());
        return;
        case "C-MOVE":
            set.add(Dimse.C_MOVE_RQ.toString());
            set.add(Dimse.C_MOVE_RSP.toString());
            return;
        case "C-GET":
            set.add(Dimse.C_GET_RQ.toString());
            set.add(Dimse.C_GET_RSP.toString());
            return;
        case "C-STORE":    
            set.add(Dimse.C_STORE_RQ.toString());
            set.add(Dimse.C_STORE_RSP.toString());
            return;
        case "N-CREATE":
            set.add(Dimse.N_CREATE_RQ.toString());
            set.add(Dimse.N_CREATE_RSP.toString());
            return;
        case "N-DELETE":
            set.add(Dimse.N_DELETE_RQ.toString());
            set.add(Dimse.N_DELETE_RSP.toString());
            return;   
        case "N-SET": 
            set.add(Dimse.N_SET_RQ.toString());
            set.add(Dimse.N_SET_RSP.toString());
            return;        
        case "N-GET":
            set.add(Dimse.N_GET_RQ.toString());
            set.add(Dimse.N_GET_RSP.toString());
            return;   
        case "N-ACTION":
            set.add(Dimse.N_ACTION_RQ.toString());
            set.add(Dimse.N_ACTION_RSP.toString());
            return;   
        case "N-EVENT":
            set.add(Dimse.N_EVENT_REPORT_RQ.toString());
            set.add(Dimse.N_EVENT_REPORT_RSP.toString());
            return;                           
        case "C-CANCEL":
            set.add(Dimse.C_CANCEL_RQ.toString());
            return;            
        default:
            set.add(d);
        }
    }


    @Override
    public boolean isAllowed(String ipAddress, Dimse dimse) {
        // A filter that is set, is non-empty and lacks the peer address means the rule does not
        // apply, so the call is allowed without checking the DIMSE lists. A null or "*" filter
        // applies the rule to every address.
        if ( ipFilter != null && !ipFilter.isEmpty() && !ipFilter.contains(ipAddress)){
            //do not care about dimses
            return true;
        }else if (whitelistDIMSE != null){
            // only whitelist works
           if (whitelistDIMSE.isEmpty()){
               return true;
           }else{
               return whitelistDIMSE.contains(dimse.toString());
           }
        }else if (blacklistDIMSE != null){
            if (blacklistDIMSE.isEmpty()){
                // A "*" blacklist refuses every DIMSE.
                return false;
            }else{
                return !blacklistDIMSE.contains(dimse.toString());
            }
        }
            
        // When neither list is configured, a peer covered by the filter is refused.
        return false;
    }
    
    @Override
    public String toString() {
        return name+": "+ipFilter+" blacklist="+blacklistDIMSE+" whitelist="+whitelistDIMSE;
    }
}
