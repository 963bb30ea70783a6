/*
 * Prints a transaction-log segment that is stored as a Lucene index of metadata documents plus raw
 * buffer files. main calls readSTLDB, which parses segmentInfo.stl into a SegmentInfo and opens a
 * Segment over the metadata.stl index. It passes each live document to dumpDocument, which formats
 * the columns and resolves every BREF value through extractBufRef and extractBufCont. Those reads
 * go through the static BufferCache, and BufferRef.getContentStr inflates each buffer's compressed
 * meta and data parts. writeDB and readDB are a separate pair that write two sample documents to a
 * plain Lucene index and print them back.
 */
package com.dalvelia.tlog.elastic.dummy;

import com.dalvelia.tlog.Blob;
import com.dalvelia.utils.dbg.HexDumpUtil;
import com.dalvelia.utils.file.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.Inflater;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.Version;

public class TestDummy
{
  protected static final DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

  protected static final String DummyDBPath = "D:\\tmp\\testLucene";

  public static void main(String[] args)
  {
    try
    {
      // main runs only readSTLDB on one fixed segment folder, and it prints any Throwable, errors
      // included, instead of letting it propagate.
      new TestDummy().readSTLDB("D:\\dev\\workspace-dalvelia\\com.dalvelia.test.dicomproxy\\tmp\\tlog\\proxy\\23.02.11_00.00-00.00");
    }
    catch(Throwable th)
    {
      th.printStackTrace();
    }
  }

  /**
   * close() commits the two added documents, so a later readDB on the same path sees them; doc1
   * holds two values under the one field name "title".
   */
  public void writeDB(String dbPath) throws Exception
  {
    File folder = new File(dbPath);

    Directory dir = new NIOFSDirectory(folder);
    // The config and the analyzer use the same Version constant, so text is tokenized consistently
    // with that release's rules.
    IndexWriterConfig cfg = new IndexWriterConfig(Version.LUCENE_43, new StandardAnalyzer(Version.LUCENE_43));
    IndexWriter writer = new IndexWriter(dir, cfg);

    Document doc1 = new Document();
    doc1.add(new TextField("title", "a title", Field.Store.YES));
    doc1.add(new TextField("title", "another", Field.Store.YES));
    writer.addDocument(doc1);

    Document doc2 = new Document();
    doc2.add(new TextField("title", "example", Field.Store.YES));
    doc2.add(new TextField("noop", "hero", Field.Store.YES));
    writer.addDocument(doc2);

    writer.close();
  }
  
  public void readDB(String dbPath) throws Exception
  {
    File folder = new File(dbPath);
    
    try (Directory dir = new NIOFSDirectory(folder);
        IndexReader reader = DirectoryReader.open(dir))
    {
      System.out.println("numDocs:  "+reader.numDocs());
      // A null result means the index has no deletions, so every id below maxDoc is treated as
      // live.
      Bits liveDocs = MultiFields.getLiveDocs(reader);
      // Documents are read by id from 0 to maxDoc-1, skipping deleted ones.
      for(int i=0;i<reader.maxDoc();i++)
      {
        if(liveDocs == null || liveDocs.get(i))
          dumpDocument(reader.document(i));
      }
    }
  }
  protected void dumpDocument(Document doc) throws Exception
  {
    System.out.println(doc);
  }
  
  /**
   * dbPath must be a segment folder holding segmentInfo.stl, metadata.stl and a buffer subfolder.
   */
  public void readSTLDB(String dbPath) throws Exception
  {
    File infoFile = new File(dbPath, "segmentInfo.stl");
    // When the info file is absent, null is passed on and create returns a SegmentInfo whose three
    // times are zero.
    String infoContent = infoFile.exists()?new String(FileUtils.readFile(infoFile)):null;
    System.out.println(infoContent);
    String segmentInfoMetadata[] = infoContent != null ? infoContent.trim().split(";") : null;
    // The segment name is the last path component of dbPath, for example the folder name itself.
    SegmentInfo segInfo = SegmentInfo.create(new File(dbPath).getName(), segmentInfoMetadata);

    File fMetadata = new File(dbPath, "metadata.stl");
    // metadata.stl is opened as a Lucene directory, not as a single file.
    Segment seg = new Segment(fMetadata, segInfo);

    IndexReader reader = seg.getMetadataReader();
    File fBuffers = new File(dbPath, "buffer");

    try
    {
      System.out.println("numDocs:  "+reader.numDocs());
      Bits liveDocs = MultiFields.getLiveDocs(reader);
      for(int i=0;i<reader.maxDoc();i++)
      {
        if(liveDocs == null || liveDocs.get(i))
          dumpDocument(fBuffers, reader.document(i));
      }
    }
    finally
    {
      // The reader is closed first; ensureDir returns the same cached directory that
      // getMetadataReader opened, so that directory is closed too.
      reader.close();
      seg.ensureDir().close();
    }
    System.out.println("here");
  }

  protected static class SegmentInfo
  {
    public String name;
    public long timeCreation;
    public long timeStart;
    public long timeStop;

    /**
     * With three, four or more than five entries, the first three are parsed in order as creation,
     * start and stop times; a non-numeric entry throws NumberFormatException.
     */
    public static SegmentInfo create(String segName, String meta[])
    {
      if(meta == null) return new SegmentInfo(segName, 0, 0, 0);

      if(meta.length == 2)
      {
        System.out.println("TODO len 2");
        return null;
      }
      else if(meta.length == 5)
      {
        System.out.println("TODO len 5");
        return null;
      }
      else if(meta.length > 2)
      {
        return new SegmentInfo(segName, Long.parseLong(meta[0]), Long.parseLong(meta[1]), Long.parseLong(meta[2]));
      }
      return null;
    }
    public SegmentInfo(String name, long timeCreation, long timeStart, long timeStop)
    {
      this.name = name;
      this.timeCreation = timeCreation;
      this.timeStart = timeStart;
      this.timeStop = timeStop;
    }
  }
  /**
   * Both the directory and the reader are opened lazily and cached, so repeated calls return the
   * same instances, and the caller owns closing them.
   */
  protected static class Segment
  {
    protected File fMetadata;
    protected SegmentInfo segInfo;
    private NIOFSDirectory metadataDir;
    private IndexReader metadataReader;

    public Segment(File fMetadata, SegmentInfo segInfo)
    {
      this.fMetadata = fMetadata;
      this.segInfo = segInfo;
    }

    /**
     * Ensure the directory for the lucene database is loaded.
     */
    protected NIOFSDirectory ensureDir() throws Exception
    {
      if(metadataDir == null)
        metadataDir = new NIOFSDirectory(fMetadata);
      return metadataDir;
    }

    /**
     * Ensure the reader for the lucene database is loaded.
     */
    public IndexReader getMetadataReader() throws Exception
    {
      if(metadataReader == null)
      {
        ensureDir();
        // This relies on ensureDir having set metadataDir on the line before.
        metadataReader = DirectoryReader.open(metadataDir);
      }
      return metadataReader;
    }
  }

  /**
   * Prints one fixed-width line of ID, CD, TYP, DEV, ACT, ACI, ACTI, DUR and the buffer labels,
   * then each decoded buffer, then every stored field as name and value.
   */
  protected void dumpDocument(File fBuffers, Document doc) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append(formatSlot(doc.get("ID"), 3)+"  ");
    // CD must hold at least 14 characters; formatDate throws on a shorter value or a null one.
    sb.append(formatDate(doc.get("CD"))+"  ");
    sb.append(formatSlot(doc.get("TYP"), 7)+"  ");

    sb.append(formatSlot(doc.get("DEV"), 17)+"  ");
    sb.append(formatSlot(doc.get("ACT"), 17)+"  ");
    sb.append(formatSlot(doc.get("ACI"), 27)+"  ");
    sb.append(formatSlot(doc.get("ACTI"), 25)+"  ");
    sb.append(formatSlot(doc.get("DUR"), 5)+"  ");
    List<BufferRef> bufs = new ArrayList<BufferRef>();
    // getValues gives an empty array when there is no BREF field, so no labels and no buffers are
    // printed.
    String refs[] = doc.getValues("BREF");
    for(int i=0;i<refs.length;i++)
    {
      BufferRef buf = extractBufRef(fBuffers, refs[i]);
      bufs.add(buf);
      sb.append(buf.ref);
      if(i < refs.length-1)
        sb.append(", ");
    }

    System.out.println(sb.toString());
    // Buffers are printed in the same order as their BREF values.
    for(int i=0;i<bufs.size();i++)
    {
      System.out.println(bufs.get(i).getContentStr());
    }

    sb = new StringBuilder();
    List<IndexableField> fields = doc.getFields();
    for(int i=0;i<fields.size();i++)
    {
      IndexableField field = fields.get(i);
      // Each field prints its own value, so a repeated field name prints each of its values.
      sb.append(field.name()+" -> "+field.stringValue()+"  ");
    }
    System.out.println(sb.toString());
  }


// -- HELPER ------------------------------------------------------------------

  /**
   * Format a date in the internal format of a document of the transaction log.
   */
  protected String formatDate(String date)
  {
    // Characters in the layout yyyyMMddHHmmss become yyyy.MM.dd HH:mm:ss; any characters after the
    // fourteenth are dropped.
    return date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6, 8) + " " +
        date.substring(8, 10) + ":" + date.substring(10, 12) + ":" + date.substring(12, 14);
  }

  /**
   * Format a slot with proper size for nice formatting.
   */
  protected String formatSlot(String content, int minLen)
  {
    // Pads on the right to minLen and never truncates, so formatSlot("ab", 5) gives "ab   "; null
    // content prints as "null".
    return String.format("%-" + minLen + "s", content);
  }

  /**
   * Internal wrapper to represent a buffer content of a document of the transaction log.
   */
  protected static class BufferRef
  {
    /**
     * Selects whether the inflated data is shown as UTF-8 text or as a hex dump.
     */
    public Blob.LogType type;
    public String ref;
    public byte[] cont;

    public BufferRef(Blob.LogType type, String ref, byte[] cont)
    {
      this.type = type;
      this.ref = ref;
      this.cont = cont;
    }

    /**
     * cont begins with an ASCII header ending in ';' and split by ',': a skipped token, then the
     * compressed meta length me, then the data length da. For header "x,12,30;", meta is inflated
     * from bytes 8 to 19 and data from bytes 20 to 49.
     */
    public String getContentStr() throws Exception
    {
      int maxSearch = Math.min(cont.length, 40);
      int idxHeaderEnd=0;
      for(;idxHeaderEnd<maxSearch;idxHeaderEnd++)
      {
        if(cont[idxHeaderEnd] == ';') break;
      }
      // The ';' must appear within the first 40 bytes, or within all of cont if it is shorter.
      if(idxHeaderEnd == maxSearch)
        throw new RuntimeException("Header invalid.");
      // The header keeps its ';', so for an ASCII header header.length() is the offset of the
      // compressed meta.
      String header = new String(cont, 0, idxHeaderEnd+1);
      StringTokenizer tok = new StringTokenizer(header, ",;");
      tok.nextToken(); // skip leading token
      int me = Integer.parseInt(tok.nextToken());
      int da = Integer.parseInt(tok.nextToken());

      byte[] buf = new byte[1024];
      Inflater inflater = new Inflater();
      inflater.setInput(cont, header.length(), me);
      // The capacities are only initial size hints; the streams grow as inflated bytes are
      // written.
      ByteArrayOutputStream bMeta = new ByteArrayOutputStream(me*2);
      while (!inflater.finished())
      {
        int len = inflater.inflate(buf);
        bMeta.write(buf, 0, len);
      }
      // end() releases the Inflater's native resources; a fresh Inflater is needed for the second
      // stream.
      inflater.end();
      byte[] meta = bMeta.toByteArray();

      inflater = new Inflater();
      inflater.setInput(cont, header.length()+me, da);
      ByteArrayOutputStream bData = new ByteArrayOutputStream(da*4);
      while (!inflater.finished())
      {
        int len = inflater.inflate(buf);
        bData.write(buf, 0, len);
      }
      inflater.end();
      byte[] data = bData.toByteArray();

      String metaStr = new String(meta, "UTF-8");
      String dataStr = null;
      // Only LongText and Exception payloads are decoded as UTF-8; every other type is hex dumped.
      switch(type)
      {
        case LongText: dataStr = new String(data, "UTF-8"); break;
        case Exception: dataStr = new String(data, "UTF-8"); break;
        default: dataStr = HexDumpUtil.formatHexDump(data, 0, data.length); break;
      }
      // The result starts with cont's total length and the header on one line, followed by the
      // meta text and the data text on separate lines.
      return "("+cont.length+") "+header+"\n"+metaStr+"\n"+dataStr;
    }
  }

  /**
   * Extract the buffer reference of a document of the transaction log.
   */
  protected BufferRef extractBufRef(File fBuffers, String br) throws Exception
  {
    // br holds fields separated by "|*|": the buffer ref, level, message type, buffer type and an
    // optional description; fewer than four fields throw ArrayIndexOutOfBoundsException.
    String parts[] = br.split("\\|\\*\\|");
    String bref = parts[0];
    String level = parts[1];
    String mType = parts[2];
    String bType = parts[3];
    String descr = parts.length > 4?parts[4]:"NULL";

    byte[] bufContent = extractBufCont(fBuffers, bref);

    // valueOf throws IllegalArgumentException when mType is not a LogType constant name; the label
    // reads as "descr level (mType,bType)".
    return new BufferRef(Blob.LogType.valueOf(mType), descr+" "+level+" ("+mType+","+bType+")", bufContent);
  }

  /**
   * Extract the buffer content.
   */
  protected byte[] extractBufCont(File fBuffers, String bref) throws Exception
  {
    // bref is "file;from;length", so "b1;100;20" copies bytes 100 to 119 of buffer/b1.
    StringTokenizer tok = new StringTokenizer(bref, ";");
    String filename = tok.nextToken();
    int fr = Integer.parseInt(tok.nextToken());
    int le = Integer.parseInt(tok.nextToken());

    byte buffer[] = bufferCache.getBuffer(fBuffers, filename);

    byte buf[] = new byte[le];
    // If from plus length goes past the end of the cached file, arraycopy throws
    // IndexOutOfBoundsException.
    System.arraycopy(buffer, fr, buf, 0, le);

    return buf;
  }

  /**
   * Cache for improve reading performance for buffer files.
   */
  protected static BufferCache bufferCache = new BufferCache();
  /**
   * One static cache is shared by all instances; each entry holds a whole file, is keyed by file
   * name alone and is never removed.
   */
  protected static class BufferCache
  {
    protected Map<String, byte[]> buffers = new HashMap<String, byte[]>();
    public BufferCache()
    {
    }
    public byte[] getBuffer(File fBuffers, String filename) throws Exception
    {
      byte buffer[] = buffers.get(filename);
      if(buffer == null)
      {
        // Only the first request for a name reads the file; later requests return the same array.
        buffers.put(filename, buffer = FileUtils.readFile(new File(fBuffers, filename)));
      }
      return buffer;
    }
  }
}
