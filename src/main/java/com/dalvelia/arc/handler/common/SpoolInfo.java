/*
 * Builds, updates and queries the JSON record kept for a spool entry under the short keys below.
 * Patient ids sit under pat and the study, series and instance tree under dat; the record also
 * holds a status with reason and error code, per-instance reasons under ext, DICOM connection and
 * forwarding data, error counters under err, and a task time. create starts a record with status
 * SPOOL, append and the set methods fill it in, and merge combines records read from several spool
 * files into one. Statuses are stored as SpoolStatus text and read back through
 * SpoolStatus.fromString.
 */
package com.dalvelia.arc.handler.common;

import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.thirdparty.json.JSONUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpoolInfo {

	public static final String Pat = "pat";
	public static final String Dat = "dat";
	public static final String Sta = "sta";
	public static final String Rea = "rea"; // Reason
	public static final String Dcm = "dcm";
	public static final String Ext = "ext";
	public static final String Ret = "ret";
	public static final String Res = "res";
	public static final String Tim = "tim";
	public static final String Err = "err";
	public static final String Ecd = "ecd";
	public static final String Req = "req";
	public static final String Det = "det";
	public static final String Fwd = "fwd";
	public static final String Usr = "usr";
	public static final String Des = "des";
	public static final String Mov = "mov";
	public static final String Act = "act";
	public static final String Use = "use";
	
	// Pat
	public static final String XdsPids = "xdsPids";
	public static final String XdsPid = "xdsPid";
	public static final String XdsDom = "xdsDom";
	public static final String OriPid = "oriPid";
	public static final String OldPids = "oldPids";
	public static final String OriDom = "oriDom";

	// Dcm
	public static final String CalledAET = "calledAET";
	public static final String ServerHost = "srvHost";
	public static final String ServerPort = "srvPort";
	public static final String CallingAET = "callingAET";
	
	// Fwd
	public static final String SourceAET = "srcAET";
	public static final String DestAETs = "dstAETs";
	
	// Act
	public static final String CMove = "C-MOVE";
	public static final String CFind = "C-FIND";
	
	/**
	 * Same pattern as Date.toString() with US names; it has no milliseconds, so a time written by
	 * setTaskTime reads back truncated to the second.
	 */
	protected static final SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

	
	/**
	 * Produces {pat:{xdsPids:[{xdsPid, xdsDom}, ...], oriPid, oriDom}, dat:{}, sta:SPOOL}; the
	 * enum is stored as is and shows as its text name when serialized or read with optString.
	 */
	public static JSONObject create(PixPatientId[] pixPatientIds, String oriPid, String oriDom) {
		JSONArray xdsPids = new JSONArray();
		for(int i=0; i<pixPatientIds.length; i++) {
			JSONObject pid = new JSONObject();
			pid.put(XdsPid, pixPatientIds[i].getId());
			pid.put(XdsDom, pixPatientIds[i].getDomain().getId());
			xdsPids.put(pid);
		}
		
		JSONObject pat = new JSONObject();
		pat.put(XdsPids, xdsPids);
		pat.put(OriPid, oriPid);
		pat.put(OriDom, oriDom);
		
		JSONObject info = new JSONObject();
		info.put(Pat, pat);
		info.put(Dat, new JSONObject());
		info.put(Sta, SpoolStatus.Spool);
		
		return info;
	}
	
	
	public static void setDcm(JSONObject info, String calledAET, String serverHost, int serverPort, String callingAET) {
		JSONObject dcm = new JSONObject();
		dcm.put(CalledAET, calledAET);
		dcm.put(ServerHost, serverHost);
		dcm.put(ServerPort, serverPort);
		dcm.put(CallingAET, callingAET);
		info.put(Dcm, dcm);
	}
	
	
	/**
	 * The first AET is the source and every later one a destination, e.g. [A, B, C] gives srcAET A
	 * and dstAETs [B, C]; an empty list throws IndexOutOfBoundsException.
	 */
	public static void setFwd(JSONObject info, List<String> aets) {
		JSONObject dcm = new JSONObject();
		dcm.put(SourceAET, aets.get(0));
		
		JSONArray dsts = new JSONArray();
		for(int i=1; i<aets.size(); i++)
			dsts.put(aets.get(i));
		dcm.put(DestAETs, dsts);

		info.put(Fwd, dcm);
	}
	
	
	/**
	 * Requires dat to exist, since getJSONObject throws JSONException otherwise. Missing study and
	 * series levels are created, and a repeated instance uid has its class uid replaced.
	 */
	public static void append(JSONObject info, String styUid, String serUid, String insUid, String clsUid) {
		JSONObject dat = info.getJSONObject(Dat);
		
		JSONObject sty = dat.optJSONObject(styUid);
		if(sty == null) {
			sty = new JSONObject();
			dat.put(styUid, sty);
		}
		
		JSONObject ser = sty.optJSONObject(serUid);
		if(ser == null) {
			ser = new JSONObject();
			sty.put(serUid, ser);
		}

		ser.put(insUid, clsUid);
	}
	
	
	public static void setError(JSONObject info, int status, String reason, String insUid) {
		setError(info, status, reason, new String[]{insUid});
	}
	
	
	public static void setError(JSONObject info, int status, String reason, String[] insUids) {
		setStatus(info, SpoolStatus.Error, status, reason, insUids);
	}

	
	public static void setFailed(JSONObject info, int status, String reason, String[] insUids) {
		setStatus(info, SpoolStatus.Failed, status, reason, insUids);
	}

	
	/**
	 * Sets status, error code and reason at the top level and records the reason under ext for
	 * each given instance; ext entries from earlier calls are kept, and only entries with the same
	 * key are replaced.
	 */
	public static void setStatus(JSONObject info, SpoolStatus sta, int status, String reason, String[] insUids) {
		info.put(Sta, sta);
		info.put(Ecd, status);
		info.put(Rea, reason);
		
		JSONObject ext = info.optJSONObject(Ext);
		if(ext == null) {
			ext = new JSONObject();
			info.put(Ext, ext);
		}
		
		for(int i=0; i<insUids.length; i++)
			ext.put(insUids[i], reason);
	}

	
	public static void success(JSONObject info) {
		info.put(Sta, SpoolStatus.Success);
	}

	
	/**
	 * True for Failed and every later status (Severe, Error); a missing sta gives null and so
	 * false, while unknown text makes fromString throw IllegalArgumentException.
	 */
	public static boolean isFailed(JSONObject info) {
		SpoolStatus status = SpoolStatus.fromString(info.optString(Sta, null));
		if(SpoolStatus.Failed.isEqualHigher(status))
			return true;
		return false;
	}
	
	
	/**
	 * True only for Severe and Error.
	 */
	public static boolean isCritical(JSONObject info) {
		SpoolStatus status = SpoolStatus.fromString(info.optString(Sta, null));
		if(SpoolStatus.Severe.isEqualHigher(status))
			return true;
		return false;
	}
	
	
	/**
	 * Merges append into merged in place. pat, dcm and fwd come from the first record that has
	 * them, while dat is joined down to instance level through append, which requires append to
	 * hold a dat object.
	 */
	public static void merge(JSONObject merged, JSONObject append) {
		// Pat
		JSONObject mPat = merged.optJSONObject(Pat);
		if(mPat == null) {
			JSONObject aPat = append.optJSONObject(Pat);
			if(aPat != null)
				merged.put(Pat, aPat);
		}
		
		// Dat
		JSONObject mDat = merged.optJSONObject(Dat);
		if(mDat == null) {
			mDat = new JSONObject();
			merged.put(Dat, mDat);
		}
		
		JSONObject aDat = append.getJSONObject(Dat);
        Iterator<String> styItr = aDat.keys();
        while(styItr.hasNext()) {
        	String styUid = styItr.next();
			JSONObject styObj = aDat.getJSONObject(styUid);

			Iterator<String> serItr = styObj.keys();
			while(serItr.hasNext()) {
				String serUid = serItr.next();
				JSONObject serObj = styObj.getJSONObject(serUid);
				
				Iterator<String> insItr = serObj.keys();
				while(insItr.hasNext()) {
					String insUid = insItr.next();
					String clsUid = serObj.getString(insUid);
			    	append(merged, styUid, serUid, insUid, clsUid);
				}
			}
        }
        
        // Sta / Rea / Ret
        SpoolStatus mSta = SpoolStatus.fromString(merged.optString(Sta, null));
        // With no status yet, the incoming record's status, reason and ret value are taken.
        // Otherwise Error beats Failed, which beats Warning, and ties keep merged: merged WARNING
        // with append FAILED switches to FAILED, merged ERROR never changes, and an incoming
        // status outside those three, such as SEVERE or SUCCESS, never replaces the current one.
        if(mSta == null) {
        	merged.put(Sta, append.optString(Sta));
        	merged.put(Rea, append.optString(Rea));
        	merged.put(Ret, append.optInt(Ret, 0));
        } else {
        	SpoolStatus aSta = SpoolStatus.fromString(append.optString(Sta, null));
            boolean overwrite = false;
            if(SpoolStatus.Error == mSta)
            	overwrite = false;
            else if(SpoolStatus.Error == aSta)
            	overwrite = true;
            else if(SpoolStatus.Failed == mSta)
            	overwrite = false;
            else if(SpoolStatus.Failed == aSta)
            	overwrite = true;
            else if(SpoolStatus.Warning == mSta)
            	overwrite = false;
            else if(SpoolStatus.Warning == aSta)
            	overwrite = true;
            else 
            	overwrite = false;
            
            if(overwrite) {
	        	merged.put(Sta, append.optString(Sta));
	        	merged.put(Rea, append.optString(Rea));
	        	merged.put(Ret, append.optInt(Ret, 0));
            }
        }

        // Ext
        JSONObject mExt = merged.optJSONObject(Ext);
        JSONObject aExt = append.optJSONObject(Ext);
        if(mExt == null) {
        	if(aExt != null)
        		merged.put(Ext, aExt);
        } else {
        	if(aExt != null) {
        		Iterator<String> aItr = aExt.keys();
        		while(aItr.hasNext()) {
        			String key = aItr.next();
        			mExt.put(key, aExt.getString(key));
        		}
        	}
        }
        
        // Dcm
        JSONObject mDcm = merged.optJSONObject(Dcm);
        if(mDcm == null) {
        	JSONObject aDcm = append.optJSONObject(Dcm);
        	if(aDcm != null)
        		merged.put(Dcm, aDcm);
        }
        
        // Fwd
        JSONObject mFwd = merged.optJSONObject(Fwd);
        if(mFwd == null) {
        	JSONObject aFwd = append.optJSONObject(Fwd);
        	if(aFwd != null)
        		merged.put(Fwd, aFwd);
        }

        // Err
        JSONObject mErr = merged.optJSONObject(Err);
        JSONObject aErr = append.optJSONObject(Err);
        if(mErr == null) {
        	if(aErr != null)
        		merged.put(Err, aErr);
        } else {
        	if(aErr != null) {
        		Iterator<String> aItr = aErr.keys();
        		while(aItr.hasNext()) {
        			String key = aItr.next();
        			int aCnt = aErr.getInt(key);
        			int mCnt = mErr.optInt(key, 0);
        			mErr.put(key, mCnt + aCnt);
        		}
        	}
        }
	}

	
	public static String getPacsPatId(JSONObject pat) {
		return pat.getString(OriPid);
	}

	
	/**
	 * Keeps each replaced id in oldPids without duplicates, e.g. A replaced by B and then by A
	 * again leaves oriPid A and oldPids [A, B].
	 */
	public static void replacePacsPatId(JSONObject pat, String newPacsPatId) {
		String oldPacsPatId = pat.getString(OriPid);

		JSONArray oldPids = pat.optJSONArray(OldPids);
		if(oldPids == null) {
			oldPids = new JSONArray();
			pat.put(OldPids, oldPids);
		}
		if(! JSONUtil.contains(oldPids, oldPacsPatId))
			oldPids.put(oldPacsPatId);
		
		pat.put(OriPid, newPacsPatId);
	}
	
	
	/**
	 * Reverses the id list built by create: each xdsPids entry becomes a PixPatientId whose domain
	 * is looked up by its id.
	 */
	public static PixPatientId[] getPixPatIds(JSONObject pat) {
		JSONArray xdsPids = pat.getJSONArray(XdsPids);

		PixPatientId[] patIds = new PixPatientId[xdsPids.length()];
		for(int i=0; i<xdsPids.length(); i++) {
			JSONObject xdsPid = xdsPids.getJSONObject(i);
			PixPatientId patId = new PixPatientId(xdsPid.getString(SpoolInfo.XdsPid), 
					PixDomain.get(xdsPid.getString(SpoolInfo.XdsDom)));
			patIds[i] = patId;
		}
		
		return patIds;
	}
	
	
	/**
	 * dat maps study uids to objects; with several studies this returns whichever key the iterator
	 * yields first, and an empty dat throws NoSuchElementException.
	 */
	public static String getStudyUid(JSONObject dat) {
		return dat.keys().next();
	}

	
	/**
	 * Throws JSONException if tim is missing and ParseException if its text does not fit the df
	 * pattern.
	 */
	public static Date getTaskTime(JSONObject spool) throws ParseException {
		synchronized (df) {
			return df.parse(spool.getString(SpoolInfo.Tim));
		}
	}
	
	
	/**
	 * Stamps the current time and returns it with its milliseconds, although the stored text drops
	 * them.
	 */
	public static Date setTaskTime(JSONObject spool) {
		Date dateNow = new Date();
		setTaskTime(spool, dateNow);
		return dateNow;
	}

	
	public static void setTaskTime(JSONObject spool, Date date) {
		synchronized (df) {
			spool.put(Tim, df.format(date));
		}
	}
}
