/*
 * Turns the aliyun.oss endpoint, access key id and secret properties into one singleton OSSClient
 * bean; each placeholder must resolve, or the Spring context fails to start.
 */
package com.zalravan.thirdparty.oss;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 创建 OssApiClient 所注入的 OSSClient
 */
@Configuration
public class OssClientConfig {
    @Value("${aliyun.oss.endpoint}")
    private String endpoint;
    @Value("${aliyun.oss.accessKeyId}")
    private String accessKeyId;
    @Value("${aliyun.oss.accessKeySecret}")
    private String accessKeySecret;

    @Bean
    public OSSClient ossClient() {
        // A null client configuration makes the SDK fall back to its default settings.
        return new OSSClient(endpoint, new DefaultCredentialProvider(accessKeyId, accessKeySecret), null);
    }
}
