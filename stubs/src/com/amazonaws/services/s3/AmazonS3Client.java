// Stand-in for the AWS SDK's S3 client: S3 can't be reached from here, so putObject stores a copy of the file
// as <root>/<bucket>/<key>, root being the system property s3stub.root (default <java.io.tmpdir>/s3-stub).
// Like the SDK it throws an unchecked exception when the file can't be read or stored.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AmazonS3Client {
    private final CognitoCachingCredentialsProvider credentials;
    private final Region region;

    public AmazonS3Client(CognitoCachingCredentialsProvider credentials, Region region) {
        this.credentials = credentials;
        this.region = region;
    }

    public void putObject(String bucket, String key, File file) {
        File root = new File(System.getProperty("s3stub.root", new File(System.getProperty("java.io.tmpdir"), "s3-stub").getPath()));
        File target = new File(new File(root, bucket), key);
        try {
            if (!file.isFile() || !file.canRead()) {
                throw new IOException("Unable to read file " + file);
            }
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to store " + bucket + "/" + key, e);
        }
    }
}
