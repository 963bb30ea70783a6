/*
 * Runs PIX patient-identifier lookups and XDS document queries, and streams retrieved XDS
 * documents into a ZIP archive, using server settings that PortalCfg loads on first use. Each
 * public method calls cfg.init() first, then builds a server object, a query or retrieve object,
 * and a SOAP request. pixQuery and xdsQuery return a JSONObject holding "ok", then either
 * "results" or "error", plus the request XML under "soapReq" and, when a response arrived, its raw
 * text under "soapRsp". All callers share the single instance and its PortalCfg.
 */
package com.dalvelia.ihe.service.portal;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pix.query.PixQuery;
import com.dalvelia.ihe.pix.query.PixQueryServer;
import com.dalvelia.ihe.pix.query.PixQuerySoapReq;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.util.IheXmlUtil;
import com.dalvelia.ihe.util.MimeTypeUtil;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.ihe.xds.query.XdsQuery;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.ihe.xds.query.XdsQuerySoapReq;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieve;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveHandler;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveObject;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveServer;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveSoapReq;
import com.dalvelia.utils.file.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Portal
{
    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own copy instead of
     * sharing one.
     */
    private static final ThreadLocal<SimpleDateFormat> DateFormatShort = ThreadLocal.withInitial( () -> new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ) );
    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static final Portal instance = new Portal();
    /**
     * Shared by every call; its synchronized init() loads settings once, so repeated calls are
     * cheap.
     */
    private PortalCfg cfg = new PortalCfg();

    public static final Portal getInstance()
    {
        return instance;
    }

    private Portal()
    {
    }

    /**
     * Asks the PIX manager for the identifiers linked to patId in domainId, then filters them by
     * domain ids and assigning authority names, each given as a semicolon-separated list.
     * Exceptions never leave this method: they come back as ok=false with an "error" message.
     */
    public JSONObject pixQuery( String patId, String domainId, boolean filterByXdsDomainId, String filterByDomainIds, String filterByAssigningAuthorityNames )
    {
        JSONObject ret = new JSONObject();
        PixQuerySoapReq reqSoap = null;
        RspSoapRef rspSoapRef = new RspSoapRef();

        try
        {
            this.cfg.init();
            String xdsDomain = this.cfg.getXdsDomain();
            IConfig serverCfg = this.cfg.getPixManagerServerCfg();
            PixQueryServer server = new PixQueryServer( serverCfg );
            PixQuery query = new PixQuery( server );
            reqSoap = query.createSoap( patId, domainId );

            // Adds the configured XDS domain to the domain filter, e.g. filterByDomainIds "A;B"
            // with XDS domain "X" becomes "A;B;X", and null becomes just "X".
            if( filterByXdsDomainId )
            {
                if( filterByDomainIds == null )
                    filterByDomainIds = xdsDomain;
                else
                    filterByDomainIds += ";" + xdsDomain;
            }

            // Trimmed, with empty entries and duplicates dropped; a null or empty list gives an
            // empty array.
            String[] filterByDomainIdsArray = toArray( filterByDomainIds, true, true, true );
            String[] filterByAssigningAuthorityNamesArray = toArray( filterByAssigningAuthorityNames, true, true, true );
            // The domain filter goes into the request and is applied again to the results below;
            // the authority name filter is only applied locally.
            reqSoap.filterByDomainIds( filterByDomainIdsArray );

            // Stored before the query runs, so the request XML is in the result even if the query
            // fails.
            ret.put( "soapReq", reqSoap.toXml() );

            PixPdqPatient[] patients = query.query( reqSoap, rspSoapRef );
            // Only the first returned patient's identifiers are used; a null or empty response
            // becomes an empty array so the filters and loop below still get an array.
            PixPatientId[] results = patients != null && patients.length > 0 ? patients[ 0 ].getPatientIds() : null;
            if( results == null ) results = new PixPatientId[ 0 ];

            results = PixPatientId.filterByDomainIds( results, filterByDomainIdsArray );
            results = PixPatientId.filterByAssigningAuthorityNames( results, filterByAssigningAuthorityNamesArray );

            ret.put( "ok", true );
            JSONArray jsonResults = new JSONArray();
            ret.put( "results", jsonResults );

            for( int i=0; i<results.length; i++ )
            {
                PixPatientId result = results[ i ];
                JSONObject jsonResult = new JSONObject();
                jsonResults.put( jsonResult );
                jsonResult.put( "id", result.getId() );
                jsonResult.put( "assigner", result.getAssigningAuthorityName() );
                jsonResult.put( "isXds", xdsDomain.equals( result.getDomain().getId() ) );
                JSONObject jsonDomain = new JSONObject();
                jsonResult.put( "domain", jsonDomain );
                jsonDomain.put( "id", result.getDomain().getId() );
                jsonDomain.put( "name", result.getDomain().getName() );
            }

            return ret;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            ret.put( "ok", false );
            String error = e.getMessage();
            // A message-less exception, such as a bare NullPointerException, falls back to
            // toString(), which yields at least the class name.
            if( error == null || error.length() == 0 ) error = e.toString();
            ret.put( "error", error );
            return ret;
        }
        finally
        {
            // Runs on both the success and failure paths; ret is the same object already being
            // returned, so this addition still reaches the caller.
            if( rspSoapRef.rspSoap != null )
            {
                // The raw response bytes are decoded with the platform default charset.
                ret.put( "soapRsp", new String( rspSoapRef.rspSoap.getRawData() ) );
            }
        }
    }

    /**
     * Queries the XDS registry for the documents of patId in domainId and maps each result to a
     * flat JSON object. As in pixQuery, failures are reported in the JSON instead of being thrown.
     */
    public JSONObject xdsQuery( String patId, String domainId )
    {
        JSONObject ret = new JSONObject();
        XdsQuerySoapReq reqSoap = null;
        RspSoapRef rspSoapRef = new RspSoapRef();

        try
        {
            this.cfg.init();
            IConfig serverCfg = this.cfg.getXdsRegistryServerCfg();
            XdsQueryServer server = new XdsQueryServer( serverCfg );
            XdsQuery query = new XdsQuery( server );
            reqSoap = query.createSoap( patId, domainId, "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d" );
            reqSoap.filterByStatus( true, true );

            ret.put( "soapReq", reqSoap.toXml() );

            XdsQueryResult[] results = query.query( reqSoap, rspSoapRef );
            if( results == null ) results = new XdsQueryResult[ 0 ];

            ret.put( "ok", true );
            ret.put( "soapReq", reqSoap.toXml() );
            JSONArray jsonResults = new JSONArray();
            ret.put( "results", jsonResults );

            for( int i=0; i<results.length; i++ )
            {
                XdsQueryResult result = results[ i ];
                JSONObject jsonResult = new JSONObject();
                jsonResults.put( jsonResult );
                jsonResult.put( "docUid", result.getDocumentUniqueId() );
                jsonResult.put( "repUid", result.getRepositoryUniqueId() );
                jsonResult.put( "type", MimeTypeUtil.getType( result ) );
                jsonResult.put( "title", result.getTitle() );
                jsonResult.put( "description", result.getDescription() );
                // Creation is formatted in local time as "yyyy-MM-dd HH:mm:ss"; submission is
                // added only when present.
                jsonResult.put( "creation", DateFormatShort.get().format( result.getDateOfCreationLocal() ) );
                if( result.getDateOfSubmissionLocal() != null ) jsonResult.put( "submission", DateFormatShort.get().format( result.getDateOfSubmissionLocal() ) );
                jsonResult.put( "version", result.getVersion() );
                jsonResult.put( "mimetype", result.getMimeType() );
                jsonResult.put( "fmtScheme", result.getFormatScheme() );
                jsonResult.put( "fmtCode", result.getFormatCode() );
                jsonResult.put( "fmtName", result.getFormatName() );
                jsonResult.put( "lang", result.getLanguageCode() );
                jsonResult.put( "styInstUid", result.getStudyInstanceUid() );
                // Keeps only the text after the last colon, e.g. "a:b:Approved" gives "Approved";
                // with no colon, lastIndexOf returns -1 and the whole string is kept.
                jsonResult.put( "status", result.getStatus().substring( result.getStatus().lastIndexOf(':') + 1 ) );

                StringBuilder sb = new StringBuilder();
                // The result's XML element is also dumped as text into "soap".
                IheXmlUtil.dump( result.getElement(), sb, true );
                jsonResult.put( "soap", sb.toString() );
            }

            return ret;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            ret.put( "ok", false );
            String error = e.getMessage();
            if( error == null || error.length() == 0 ) error = e.toString();
            ret.put( "error", error );
            return ret;
        }
        finally
        {
            if( rspSoapRef.rspSoap != null )
            {
                ret.put( "soapRsp", new String( rspSoapRef.rspSoap.getRawData() ) );
            }
        }
    }

    /**
     * Retrieves each pair documentIds[i] and repositoryIds[i] from the XDS repository and writes
     * every returned document as one ZIP entry to out. Both arrays are indexed together, so
     * repositoryIds must be at least as long as documentIds. Unlike the query methods, errors
     * propagate to the caller.
     */
    public void xdsDownload( String[] documentIds, String[] repositoryIds, OutputStream out ) throws Exception
    {
        ZipOutputStream zoutToClose = null;
        try
        {
            this.cfg.init();
            IConfig serverCfg = this.cfg.getXdsRepositoryServerCfg();
            XdsRetrieveServer server = new XdsRetrieveServer( serverCfg );
            XdsRetrieve retrieve = new XdsRetrieve( server );
            final ZipOutputStream zout = new ZipOutputStream( out );
            zoutToClose = zout;
            // A holder object is used because the anonymous handler below can only capture
            // effectively final locals, yet the count must change.
            final MutableInt docCounter = new MutableInt();

            XdsRetrieveHandler handler = new XdsRetrieveHandler()
            {
                public boolean retrieve( XdsRetrieveObject obj, InputStream in ) throws IOException
                {
                    // The file extension comes from the MIME type; any other type gets ".bin".
                    String ext = ".bin";
                    if( "application/pdf".equals( obj.getMimeType() ) ) ext = ".pdf";
                    if( "application/dicom".equals( obj.getMimeType() ) ) ext = ".dcm";
                    if( "image/jpeg".equals( obj.getMimeType() ) ) ext = ".jpg";
                    if( "text/xml".equals( obj.getMimeType() ) ) ext = ".xml";
                    // The running counter prefixes each name, e.g. the third document "1.2.3" as a
                    // PDF becomes "002 1.2.3.pdf", which keeps entry names distinct even if a
                    // document id repeats.
                    String entryName = docCounter.toString() + " " + obj.getDocumentUniqueId() + ext;
                    docCounter.val++;
                    ZipEntry zipEntry = new ZipEntry( entryName );
                    zout.putNextEntry( zipEntry );
                    FileUtils.copy( in, zout );

                    return true;
                }
            };

            for( int i=0; i<documentIds.length; i++ )
            {
                XdsRetrieveSoapReq req = retrieve.createSoap( documentIds[ i ], repositoryIds[ i ] );
                retrieve.retrieve( req, handler );
            }
        }
        finally
        {
            // zoutToClose is still null if setup fails before the ZIP stream exists; the empty
            // catch absorbs that and any close error. Closing the ZIP stream also finishes the
            // archive and closes out.
            try { zoutToClose.close(); } catch( Exception e ){}
        }
    }

    /**
     * Splits s on ";" and applies the chosen cleanups in order: trim, skip empties, skip repeats.
     * Example: " a; ;b;a " with all three flags gives ["a", "b"]. Order of first appearance is
     * kept.
     */
    private static final String[] toArray( String s, boolean trim, boolean removeEmpty, boolean unique )
    {
        if( s == null || s.length() == 0 )
            return new String[ 0 ];
        String[] parts = s.split( ";" );
        ArrayList<String> ret = new ArrayList<String>();

        for( int i=0; i<parts.length; i++ )
        {
            if( trim )
                parts[ i ] = parts[ i ].trim();

            if( removeEmpty && parts[ i ].length() == 0 )
                continue;

            if( unique && ret.contains( parts[ i ] ) )
                continue;

            ret.add( parts[ i ] );
        }

        return ret.toArray( new String[ ret.size() ] );
    }

    /**
     * Counter for ZIP entry names; an inner class since Java lambdas and anonymous classes cannot
     * change captured locals.
     */
    class MutableInt
    {
        public int val;

        // value zero-padded to at least three digits
        @Override
        public String toString()
        {
            // Values of 1000 and above keep all their digits, e.g. 1234 stays "1234".
            String s = "" + this.val;
            while( s.length() < 3 ) s = "0" + s;
            return s;
        }
    }
}
