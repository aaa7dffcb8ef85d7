package com.zalravan.thirdparty.oss;

import java.io.File;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Does a caller's part against the OSS stand-in on localhost:9000: uploads the file given as the first argument
 * into the module given as the second, downloads it back and signs a browser upload.
 */
public class OssExample {
    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // -Daliyun.oss.* system properties take precedence over these settings
            context.getEnvironment().getPropertySources().addLast(new MapPropertySource("example", Map.of(
                    "aliyun.oss.endpoint", "http://localhost:9000",
                    "aliyun.oss.accessKeyId", "example-key-id",
                    "aliyun.oss.accessKeySecret", "example-key-secret",
                    "aliyun.oss.bucketName", "example-bucket",
                    "aliyun.oss.projectName", "example")));
            context.register(OssClientConfig.class, OssApiClient.class);
            context.refresh();
            OssApiClient client = context.getBean(OssApiClient.class);

            OssUploadResult result = client.upload(args[0], args[1], false);
            System.out.println("uploaded: " + result);
            File copy = File.createTempFile("oss-example-", "-" + result.getObjectName());
            client.fileDownload(result.getExtensionPath(), result.getObjectName(), copy.getPath());
            System.out.println("downloaded to: " + copy);
            System.out.println("signature: " + client.getSignature(args[1], new File(args[0]).getName()));
        }
    }
}
