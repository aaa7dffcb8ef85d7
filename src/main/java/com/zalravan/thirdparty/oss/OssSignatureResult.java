package com.zalravan.thirdparty.oss;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Returned for a browser POST straight to OSS. dir is a complete object key, and expire is in
 * epoch seconds.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OssSignatureResult implements Serializable {
    private static final long serialVersionUID = 6111809891647914624L;

    private String accessid;
    private String policy;
    private String signature;
    private String dir;
    private String host;
    private String expire;
    /**
     * accessid		Bucket拥有者的Access Key ID
     * policy		    policy规定了请求的表单域的合法性，用于对上传的内容进行更为严格的控制
     * signature	    根据Access Key Secret和policy计算的签名信息，OSS验证该签名信息从而验证该Post 请求的合法性
     * dir			    上传文件的对象名，policy限制上传的key必须以它开头
     * host		    OSS地址
     * expire		    签名的过期时间，单位为秒
     */
}
