/*
 * Pulls one remote file through repeated getFile requests, each for at most 64 KiB, and appends
 * every fragment to a local file. The constructor opens the destination stream. GetData describes
 * the next fragment from the current offset, and ProcessResult writes the decoded bytes, advances
 * offset and marks the command complete once the full size has arrived, so the two calls are
 * expected to alternate. Dispose closes the stream.
 */
package com.lanraria.fenbevio.jobs;

import com.google.gson.annotations.SerializedName;

import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

public class FileDownloadCommand extends ClientCommandBase {
    public static final String MethodName = "getFile";
    private static final int FragmentSize = 64 * 1024;
    private long fileSize;
    private String jobId;
    private FileOutputStream fileStream = null;
    private long offset;
    private File dstFile;

    public FileDownloadCommand(long size, String jobId, File tempFile) {
        super(MethodName, 1);

        if (tempFile == null)
            throw new IllegalArgumentException("dstFile is null");

        this.dstFile = tempFile;
        this.jobId = jobId;
        this.fileSize = size;

        // An open failure is only printed; fileStream stays null and the first ProcessResult then
        // throws FileNotFoundException naming the file.
        try {
            this.fileStream = new FileOutputStream(dstFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Dispose() {
        if (this.fileStream != null) {
            try {
                this.fileStream.close();
            } catch (IOException e) {
                // do nothing
            }
        }

        super.Dispose();
    }

    @Override
    public ClientCommandData GetData() {
        // For size 150000 the requests cover 65536, 65536 and 18928 bytes at offsets 0, 65536 and
        // 131072.
        return new ClientCommandData(MethodName, jobId, offset,
                (int)Math.min((long)FragmentSize, fileSize - offset), fileSize);
    }

    @Override
    public Type GetResultType() {
        return new TypeToken<DownloadResult>() {}.getType();
    }

    @Override
    public void ProcessResult(ClientCommandResult result) throws Exception {
        if (fileStream == null)
            throw new FileNotFoundException(dstFile.getName());

        DownloadResult downloadResult = (DownloadResult)result;
        fileStream.write(downloadResult.getBytes(), 0, downloadResult.getBytes().length);
        // offset advances by the decoded length, not the requested one, so a short fragment is
        // followed by a request for the remainder.
        isCompleted = (offset += downloadResult.getBytes().length) >= this.fileSize;
    }

    private class DownloadResult extends ClientCommandResult {
        @SerializedName("bytes")
        public String bytesAsBase64String;

        public DownloadResult() {
        }

        /**
         * Decodes the base64 text of the "bytes" JSON field anew on every call.
         */
        public byte[] getBytes() {
            return Base64.decode(bytesAsBase64String, Base64.DEFAULT);
        }
    }
}
