/*
 * Uploads a file to a URL in pieces over OkHttp and resumes from what the server reports.
 * preflightCall loads the file, computes its SHA1 hex checksum, and sends a GET with length,
 * checksum, filename and Authorization headers. From the isexists and length response headers it
 * then chunks either the whole file or only its unsent tail. startSending POSTs each chunk in turn
 * as multipart form data and reports through the listener. The two calls share the chunks,
 * fileLength, checkSum and response fields, so preflightCall must run first unless chunks are set
 * another way.
 */
package com.dorravio.mobile.upload;

import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileChunkUploader {


    private int numberOfSlits;

    /**
     * Holds the last response from preflightCall or from a chunk POST; startSending looks at it
     * when no chunks are queued.
     */
    private Response response;

    private FileResource file;

    private OkHttpClient client;

    /**
     * The whole file's contents, loaded by preflightCall and used to cut the resume tail.
     */
    private byte[] fileBytes;

    private String url;

    private byte[] chunkBytes;

    /**
     * Must be at least 25600 bytes; the constructors and setChunkSize enforce this.
     */
    private int chunkSize;

    private String checkSum;

    /**
     * A value of 0 means unknown, so preflightCall takes the file's own length; a value set
     * beforehand is kept.
     */
    private long fileLength = 0;

    /**
     * Rebuilt by getPackets; each entry is a separate copy of one slice of the data.
     */
    private List<byte[]> chunks = new ArrayList<>();

    private ChunkUploadListener listener;

    /**
     * Sent as-is in the Authorization header of every request.
     */
    private String credentials;

    /**
     * Leaves chunkSize 0 and the other fields null. With chunkSize 0, getPackets yields no chunks
     * because reading into an empty buffer returns 0, so setChunkSize and the other setters are
     * needed first.
     */
    public  FileChunkUploader()
    {
    }

    /**
     * 25600 bytes is 25 KiB. A value of 25599 throws before the listener is assigned.
     */
    public FileChunkUploader(FileResource file,String url, OkHttpClient client, int chunkSize, ChunkUploadListener listener, String credentials) throws Exception
    {
       this.file = file;
       this.url = url;
       this.client = client;
       this.credentials = credentials;
       if (chunkSize < 25600 )
       {
           throw new Exception("Chunk Size Must Be Above 25Kb");
       }else{
           this.chunkSize = chunkSize;
       }
        this.listener = listener;
    }

    /**
     * Same checks as the constructor above, and it also keeps chunkBytes.
     */
    public FileChunkUploader(FileResource file,String url, OkHttpClient client, int chunkSize,byte[] chunkBytes, ChunkUploadListener listener, String credentials) throws Exception
    {
       this.file = file;
       this.url = url;
       this.client = client;
        this.credentials = credentials;
       if (chunkSize < 25600 )
       {
           throw new Exception("Chunk Size Must Be Above 25Kb");
       }else{
           this.chunkSize = chunkSize;
       }
       this.chunkBytes = chunkBytes;

       this.listener = listener;

    }
    /**
     * No FileResource is given here; preflightCall and startSending both cast file.getResource()
     * to File, so setFile must be called before either.
     */
    public FileChunkUploader(String url, OkHttpClient client, int chunkSize ,byte[] chunkBytes, ChunkUploadListener listener, String credentials) throws Exception
    {
        this.chunkBytes = chunkBytes;
        this.url = url;
        this.client = client;
        this.credentials = credentials;
        if (chunkSize < 25600 )
        {
            throw new Exception("Chunk Size Must Be Above 25Kb");
        }else{
            this.chunkSize = chunkSize;
        }
        this.listener = listener;

    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public int getNumberOfSlits() {
        return numberOfSlits;
    }

    public void setNumberOfSlits(int numberOfSlits) {
        this.numberOfSlits = numberOfSlits;
    }

    public ChunkUploadListener getListener() {
        return listener;
    }

    public void setListener(ChunkUploadListener listener) {
        this.listener = listener;
    }

    public List<byte[]> getChunks() {
        return chunks;
    }

    public void setChunks(List<byte[]> chunks) {
        this.chunks = chunks;
    }

    public FileResource getFile() {
        return file;
    }

    public void setFile(FileResource file) {
        this.file = file;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public byte[] getChunkBytes() {
        return chunkBytes;
    }

    public void setChunkBytes(byte[] chunkBytes) {
        this.chunkBytes = chunkBytes;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * Same minimum as the constructors; a rejected value leaves the previous size in place.
     */
    public void setChunkSize(int chunkSize) throws Exception
    {
        if (chunkSize < 25600 )
        {
            throw new Exception("Chunk Size Must Be Above 25Kb");
        }else{
            this.chunkSize = chunkSize;
        }
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public Response preflightCall() throws  Exception
    {

        // The resource must be a java.io.File, otherwise the cast throws ClassCastException.
        File uploadFile = (File) file.getResource();
        if(fileLength==0){
            fileLength = uploadFile.length();
        }

        checkSum = getChecksum(Files.toByteArray(uploadFile));

        this.fileBytes = Files.toByteArray((File) file.getResource());

        Request thisRequest  = new Request.Builder()
                .addHeader("length", ""+fileLength)
                .addHeader("checksum",checkSum)
                .addHeader("filename",uploadFile.getName())
                .addHeader("Authorization", credentials)
                .url(url)
                .get()
                .build();
        this.response = null;
        // execute blocks until the server answers, so this cannot run on Android's main thread.
        this.response = client.newCall(thisRequest).execute();
        if(this.response == null){
            throw new Exception("No Response From Server");
        }
        // Chunks are prepared only on 200; any other code returns the response and leaves chunks
        // as they were.
        if(this.response.code() == 200){
            int uploadedLength = 0;
            String serverChecksum = "";
                 // parseBoolean returns false for a missing header, so an absent isexists counts
                 // as no upload on the server.
                 boolean isexist = Boolean.parseBoolean(this.response.header("isexists"));
                 if(isexist){
                     // Reads the byte count already stored on the server; a missing or non-numeric
                     // header throws out of preflightCall.
                     uploadedLength = Integer.parseInt(this.response.header("length"));
                     serverChecksum = this.response.header("checksum");
                 }

                 System.out.println("Checksum File :: "+serverChecksum);
                 System.out.println("Remaining Length :: "+uploadedLength);
                System.out.println("File exist :: "+isexist);


                if(isexist)
                {
                        // Example: for a 100000-byte file with 40000 bytes already uploaded, the
                        // 60000-byte tail is cut and chunked. With chunkSize 25600 this gives
                        // chunks of 25600, 25600 and 8800 bytes. If uploadedLength is at least
                        // fileLength, neither branch runs and chunks keeps its earlier contents,
                        // which are empty on a fresh uploader.
                        if(uploadedLength < (int) this.fileLength && uploadedLength!=0){
                            byte[] remainingB = Arrays.copyOfRange(this.fileBytes, uploadedLength, this.fileBytes.length);
                            System.out.println("remaining size ->" + remainingB.length+ " totalsize -> "+this.fileBytes.length+" sent -> "+uploadedLength);
                            this.getPackets(remainingB);
                        }
                        if(uploadedLength == 0)
                        {
                            // With nothing queued, startSending goes on to report completion using
                            // this 200 response.
                            this.chunks.clear();
                        }
                }
                else {

                    // The server has no record of the file, so the whole file is chunked from
                    // offset 0.
                    this.getPackets(this.fileBytes);
                }


        }

        return this.response;
    }

    /**
     * Feeds the data to SHA1 in 25600-byte blocks and returns the digest as 40 lowercase hex
     * characters.
     */
    public String getChecksum(byte[] data) throws Exception
    {
        //Create MessageDigest object for SHA1
        MessageDigest digest = MessageDigest.getInstance("SHA1");

        //Read the bytes through a stream
        ByteArrayInputStream fis = new ByteArrayInputStream(data);

        byte[] byteArray = new byte[25600];
        int bytesCount = 0;

        //read digest feed from input stream
        while ((bytesCount = fis.read(byteArray)) != -1) {
            digest.update(byteArray, 0, bytesCount);
        }

        //Get the hash's bytes
        byte[] bytes = digest.digest();

        //This bytes[] has bytes in decimal format;
        //Convert it to hexadecimal format
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For byte
            // 0x0a: 10+256=266 becomes "10a" and then "0a", which keeps the leading zero.
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }

        //return complete hash
        System.out.println("Digest(in hex format):: " + sb.toString());
        return sb.toString();
    }
    /**
     * Clears chunks, then splits the given bytes into consecutive pieces of chunkSize, with a
     * shorter last piece. Empty input yields no chunks.
     */
    public  void getPackets(byte[] fileBytes)
    {
        try{
            this.chunks.clear();
            ByteArrayInputStream in = new ByteArrayInputStream(fileBytes);
            int sizeRead=0;
            // read reports how many bytes it consumed, which is chunkSize for every read except
            // the last. The bytes are then copied from fileBytes at chunks.size()*chunkSize, and
            // that offset matches the stream position. Example: 60000 bytes reads as 25600, 25600,
            // 8800, and then -1 ends the loop.
            while((sizeRead = in.read(new byte[this.chunkSize])) > 0){
                ByteArrayOutputStream fragment = new ByteArrayOutputStream();
                fragment.write(fileBytes, this.chunks.size()*this.chunkSize, sizeRead);
                this.chunks.add(fragment.toByteArray());
                fragment.close();
            }
            in.close();
            System.out.println("Packet Size:"+this.chunks.size());
        }catch (Exception e)
        {
            // The exception is only printed, so chunks may hold fewer pieces than expected.
            e.printStackTrace();
        }
    }
    /**
     * mediaType and partname describe the multipart part that carries each chunk.
     */
    public void startSending( MediaType mediaType,String partname)
    {
        File uploadFile = (File) file.getResource();
        try {
            // Recomputes the checksum from the file as it is now; if that fails, the previous
            // checkSum value is used.
            checkSum = getChecksum(Files.toByteArray(uploadFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
     if(!this.chunks.isEmpty() && uploadFile.exists())
     {
         try {
             // Chunks go out one at a time, in order, each as its own POST. The headers match
             // preflightCall plus partname.
             for(int i=0; i<chunks.size(); i++)
             {
                 MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                 bodyBuilder.setType(MultipartBody.FORM);
                 bodyBuilder.addFormDataPart(partname,uploadFile.getName(), RequestBody.create(mediaType, chunks.get(i)));
                 MultipartBody requestBody =null;
                 try{
                     requestBody = bodyBuilder.build();
                 }catch(Exception e)
                 {
                     e.printStackTrace();
                     this.listener.onFailed(e);
                     // Returning here skips the remaining chunks and onComplete.
                     return;
                 }

                 Request thisRequest  = new Request.Builder()
                         .addHeader("length", ""+fileLength)
                         .addHeader("checksum",checkSum)
                         .addHeader("filename",uploadFile.getName())
                         .addHeader("partname",partname)
                         .addHeader("Authorization", credentials)
                         .url(url)
                         .post(requestBody)
                         .build();

                 this.response = null;
                 try {
                     this.response = client.newCall(thisRequest).execute();
                 } catch (Exception e) {
                     e.printStackTrace();
                     this.listener.onFailed(e);
                     return;
                 }
                 if(this.response == null){
                     // Thrown exceptions land in the outer catch, which reports onFailed once and
                     // stops the loop.
                     throw new Exception("No Response From Server");
                 }
                 if(this.response.code() == 200){
                     try{
                         // The server must report a numeric length header
                         Integer.parseInt(this.response.header("length"));
                     }catch(Exception e)
                     {
                         e.printStackTrace();
                         this.response.close();
                         this.listener.onFailed(e);
                         return;
                     }
                     // The response is closed before the progress callback, which receives a
                     // 1-based count, for example 2 of 3.
                     this.response.close();
                     this.listener.onProgress(i+1,chunks.size());
                 }else{
                     this.response.close();
                     throw new Exception("Response Error");
                 }
             }
             // Receives the last chunk's response, which is already closed, so only its status and
             // headers remain readable.
             this.listener.onComplete(this.response);

         } catch (Exception e) {
             e.printStackTrace();
             this.listener.onFailed(e);
         }

     }
        else if(this.chunks.isEmpty() && uploadFile.exists() && this.response != null && this.response.code() == 200){
            // Nothing is queued and the last response was 200, for example when the server already
            // holds the full file.
            this.listener.onComplete(this.response);
        }
        else{
            // Covers a missing file, a non-200 or absent last response with no chunks, and a
            // startSending call made without preflightCall.
            this.listener.onFailed(new Exception("Unknown Error"));
        }

    }

}
